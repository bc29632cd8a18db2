/*
 * Hosts an endless swipeable pager of week pages, each a HistoryWeekFragment keyed by the Monday
 * that starts it. The adapter begins at the current week and moves its indicator seven days in
 * either direction. It creates fragments on demand and titles each tab with the week's first and
 * last day. Releasing a touch on the tab strip opens a date picker aimed back at this fragment.
 * The chosen date returns through onActivityResult, is snapped to its Monday, and the pager jumps
 * there.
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

import static com.quarinia.reign.activity.history.HistoryWeekFragment.DATE;
import static com.quarinia.reign.activity.history.HistoryWeekFragment.DATE_FORMAT;
import static com.quarinia.reign.activity.history.HistoryWeekFragment.WEEK_LENGTH;
import static com.quarinia.reign.activity.history.HistoryWeekFragment.WEEK_STARTS_ON;

public class HistoryWeekPagerFragment extends Fragment {

    public static final String TAG = HistoryWeekPagerFragment.class.getSimpleName();
    /**
     * Fragment-manager tag under which the date picker dialog is shown.
     */
    private static final String DAY_PICKER = "dayPicker";

    @Nullable private View mView;
    private InfinitePagerAdapter<DateTime> mPagerAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_history_pager, container, false);
        DateTime now = DateTime.now();
        // Snaps today back to its Monday, so every indicator the adapter derives by adding or
        // subtracting seven days is also a Monday.
        DateTime startOfWeek = findFirstDayOfWeek(now);

        InfiniteViewPager view = (InfiniteViewPager) mView.findViewById(R.id.history_view_pager);
        mPagerAdapter = new InfinitePagerAdapter<DateTime>(getChildFragmentManager(), startOfWeek) {
            @Override
            public DateTime getNextIndicator() {
                return getCurrentIndicator().plusDays(WEEK_LENGTH);
            }

            @Override
            public DateTime getPreviousIndicator() {
                return getCurrentIndicator().minusDays(WEEK_LENGTH);
            }

            @Override
            public PageModel<DateTime> createPageModel(DateTime indicator) {
                Fragment fragment = HistoryWeekFragment.newInstance(indicator);
                Log.d(TAG, "Creating new fragment for: " + indicator.toString(DATE_FORMAT));
                PageModel<DateTime> pm = new PageModel<>(fragment, indicator);

                return pm;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                final String title;
                switch (position) {
                    case 0:
                        title = getWeekTitle(getPreviousIndicator());
                        break;
                    case 2:
                        title = getWeekTitle(getNextIndicator());
                        break;
                    case 1:
                    default:
                        title = getWeekTitle(getCurrentIndicator());
                }

                return title;
            }
        };
        view.setAdapter(mPagerAdapter);

        PagerTabStrip tabStrip = (PagerTabStrip) mView.findViewById(R.id.history_pager_tab_strip);
        tabStrip.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Only the release of a touch opens the picker. Request code 1 set here must
                    // match the check in onActivityResult.
                    case MotionEvent.ACTION_UP:
                        HistoryDatePickerFragment datePicker = HistoryDatePickerFragment.createInstance(mPagerAdapter.getCurrentIndicator());
                        datePicker.setTargetFragment(HistoryWeekPagerFragment.this, 1);
                        datePicker.show(getActivity().getSupportFragmentManager(), DAY_PICKER);
                        break;
                }
                // Returning false leaves the event unconsumed, so the tab strip still handles the
                // touch itself.
                return false;
            }
        });

        return mView;
    }

    /**
     * Steps back from the given day until it lands on WEEK_STARTS_ON, so a Thursday (4) returns at
     * i = 3 with the Monday before it. Any seven consecutive days contain a Monday, so the loop
     * always returns before the last line.
     */
    private DateTime findFirstDayOfWeek(DateTime current) {
        for (int i = 0; i < WEEK_LENGTH; i++) {
            if (current.minusDays(i).getDayOfWeek() == WEEK_STARTS_ON) {
                return current.minusDays(i);
            }
        }
        return current;
    }

    private String getWeekTitle(DateTime indicator) {
        // The end is six days after the start, so a Monday start gives a "MMM dd - MMM dd" title
        // ending on the following Sunday.
        return indicator.toString(DATE_FORMAT) + " - " + indicator.plusDays(WEEK_LENGTH - 1).toString(DATE_FORMAT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 1 is the one given to the date picker through setTargetFragment.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                DateTime resultDate = (DateTime) intent.getExtras().getSerializable(DATE);
                // The picker can return any day of the week, so the date is snapped back to its
                // Monday to match the indicators the adapter produces.
                resultDate = findFirstDayOfWeek(resultDate);
                mPagerAdapter.jumpToIndicator(resultDate);
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }
}
