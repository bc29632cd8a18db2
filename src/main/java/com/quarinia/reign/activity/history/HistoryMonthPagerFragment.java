/*
 * Hosts the endless month-by-month history pager. An adapter keyed by YearMonth starts at the
 * current month, steps one month forward or back, and creates a HistoryMonthFragment for each
 * month it needs. Tapping the title strip opens a date picker targeted at this fragment. The month
 * it returns through onActivityResult makes the adapter jump there.
 */
package com.quarinia.reign.activity.history;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerTabStrip;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.quarinia.reign.R;
import com.zenvato.internal.PageModel;
import com.zenvato.view.InfinitePagerAdapter;
import com.zenvato.view.InfiniteViewPager;

import org.joda.time.DateTime;
import org.joda.time.YearMonth;

public class HistoryMonthPagerFragment extends Fragment {

    public static final String TAG = HistoryMonthPagerFragment.class.getSimpleName();
    private static final String DAY_PICKER = "dayPicker";
    private InfinitePagerAdapter<YearMonth> mPagerAdapter;
    private View mView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_history_pager, container, false);
        InfiniteViewPager viewPager = (InfiniteViewPager) mView.findViewById(R.id.history_view_pager);

        // The child fragment manager is used because the month pages live inside this fragment;
        // the current month is the starting indicator.
        mPagerAdapter = new InfinitePagerAdapter<YearMonth>(
                getChildFragmentManager(), YearMonth.now()) {

            @Override
            public YearMonth getNextIndicator() {
                // Neighbours are derived from the current month: from March, the next page is
                // April and the previous one is February, and year boundaries roll over.
                return getCurrentIndicator().plusMonths(1);
            }

            @Override
            public YearMonth getPreviousIndicator() {
                return getCurrentIndicator().minusMonths(1);
            }

            @Override
            public PageModel<YearMonth> createPageModel(YearMonth yearMonth) {
                // Each page gets a new fragment that carries its month in the arguments.
                Fragment fragment = HistoryMonthFragment.newInstance(yearMonth);
                Log.d(TAG, "Creating new fragment for: "
                        + yearMonth.toString(HistoryMonthFragment.DATE_FORMAT));
                return new PageModel<>(fragment, yearMonth);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                String title;
                // 0 is the previous page, 2 the next page
                switch (position) {
                    case 0:
                        title = getPreviousIndicator()
                                .toString(HistoryMonthFragment.DATE_FORMAT);
                        break;
                    case 2:
                        title = getNextIndicator()
                                .toString(HistoryMonthFragment.DATE_FORMAT);
                        break;
                    default:
                        title = getCurrentIndicator()
                                .toString(HistoryMonthFragment.DATE_FORMAT);
                        break;
                }

                return title;
            }
        };

        viewPager.setAdapter(mPagerAdapter);

        PagerTabStrip tabStrip = (PagerTabStrip) mView.findViewById(R.id.history_pager_tab_strip);
        tabStrip.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    // Acts only when the finger is lifted, opening the picker at the month being
                    // shown.
                    case MotionEvent.ACTION_UP:
                        HistoryDatePickerFragment datePickerFragment =
                                HistoryDatePickerFragment.createInstance(
                                        mPagerAdapter.getCurrentIndicator().toDateTime(DateTime.now()));
                        // Request code 1 sends the picker's result back to onActivityResult below,
                        // which checks for the same code.
                        datePickerFragment.setTargetFragment(HistoryMonthPagerFragment.this, 1);
                        datePickerFragment.show(getActivity().getSupportFragmentManager(), DAY_PICKER);
                        break;
                }
                // Returning false leaves the event unconsumed, so the strip still handles it as
                // usual.
                return false;
            }
        });

        return mView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // Reads the date extra and keeps only its year and month for the jump.
            YearMonth date = new YearMonth(data.getExtras().getSerializable("date"));
            mPagerAdapter.jumpToIndicator(date);
        }

        // The super call runs for every result, whether it matched or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

}
