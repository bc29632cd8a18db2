/*
 * Supplies the four top-level history pages in fixed order: day, week, month and year. The
 * fragments are created once in the constructor and handed out by position from one list. Titles
 * come from string resources by position, and any unknown position gets the day title.
 */
package com.quarinia.reign.activity.history;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.quarinia.reign.R;

import java.util.ArrayList;
import java.util.List;

public class HistoryDayWeekMonthYearPagerAdapter extends FragmentPagerAdapter{

    /**
     * List order is page order, so getCount is always 4.
     */
    List<Fragment> mFragments = new ArrayList<>();
    private Context mContext;

    public HistoryDayWeekMonthYearPagerAdapter(FragmentActivity activity, ViewPager restrictedToScrollViewPager) {
        super(activity.getSupportFragmentManager());
        mContext = activity;

        mFragments.add(new HistoryDayPagerFragment());
        mFragments.add(new HistoryWeekPagerFragment());
        mFragments.add(new HistoryMonthPagerFragment());
        mFragments.add(new HistoryYearPagerFragment());
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    /**
     * Positions 1–3 map to week, month and year titles. Position 0 and any other value give the
     * day title.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        String title;
        switch (position) {
            case (1):
                title = mContext.getString(R.string.week_day_title);
                break;
            case (2):
                title = mContext.getString(R.string.history_month_title);
                break;
            case (3):
                title = mContext.getString(R.string.history_year_title);
                break;
            case (0):
            default:
                title = mContext.getString(R.string.history_day_title);
                break;
        }
        return title;
    }
}
