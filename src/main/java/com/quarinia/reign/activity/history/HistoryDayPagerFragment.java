/*
 * Hosts an endless day-by-day pager whose pages are keyed by DateTime, starting from the current
 * moment. Neighbouring pages are one day before and after the current indicator, and each page is
 * a new HistoryDayFragment for that date. Lifting a finger on the tab strip opens a date picker
 * aimed back at this fragment with request code 1. onActivityResult then jumps the pager to the
 * picked date.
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

public class HistoryDayPagerFragment extends Fragment {

	public static final String TAG = HistoryDayPagerFragment.class.getSimpleName();

    /**
     * Tag under which the date picker dialog is shown.
     */
    private static final String DAY_PICKER = "dayPicker";

	private InfinitePagerAdapter<DateTime> mPagerAdapter;

    private View mView;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_history_pager, container, false);

		InfiniteViewPager viewPager = (InfiniteViewPager) mView.findViewById(R.id.history_view_pager);

		mPagerAdapter = new InfinitePagerAdapter<DateTime>(getChildFragmentManager(), DateTime.now()) {
			@Override public DateTime getNextIndicator() {
				return getCurrentIndicator().plusDays(1);
			}

			@Override public DateTime getPreviousIndicator() {
				return getCurrentIndicator().minusDays(1);
			}

			@Override public PageModel<DateTime> createPageModel(DateTime dateTime) {
				Fragment historyDayFragment = HistoryDayFragment.newInstance(dateTime);

				Log.d(TAG, "Creating new fragment for: " + dateTime.toString(HistoryDayFragment.DATE_FORMAT));
				return new PageModel<>(historyDayFragment, dateTime);
			}

			// Titles use HistoryDayFragment.DATE_FORMAT. Position 0 is the previous day, 2 the
			// next day, and any other position the current day.
			@Override public CharSequence getPageTitle(int position) {
            String pageTitle;
				switch (position){
					case 0:
                    pageTitle = getPreviousIndicator().toString(HistoryDayFragment.DATE_FORMAT);
						break;
					case 2:
                    pageTitle = getNextIndicator().toString(HistoryDayFragment.DATE_FORMAT);
						break;
					case 1:
					default:
                    pageTitle = getCurrentIndicator().toString(HistoryDayFragment.DATE_FORMAT);
						break;
				}
            return pageTitle;
			}
		};
		viewPager.setAdapter(mPagerAdapter);

		PagerTabStrip pagerTabStrip = (PagerTabStrip) mView.findViewById(R.id.history_pager_tab_strip);

		pagerTabStrip.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View view, MotionEvent motionEvent) {
				// Only ACTION_UP opens the picker, seeded with the current page's date. Returning
				// false leaves the touch unconsumed.
				switch(motionEvent.getAction()){
					case (MotionEvent.ACTION_UP):
                    HistoryDatePickerFragment datePicker = HistoryDatePickerFragment.createInstance(mPagerAdapter.getCurrentIndicator());
                    datePicker.setTargetFragment(HistoryDayPagerFragment.this, 1);
                    datePicker.show(getActivity().getSupportFragmentManager(), DAY_PICKER);
						break;
					case(MotionEvent.ACTION_DOWN):
					default:
						break;
				}
				return false;
			}
		});

        // Mark the current page's fragment as visible
        HistoryFragment fragment = (HistoryFragment)mPagerAdapter.getItem(1);
        fragment.setUserVisibleHint(true);

		return mView;
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the one given to the date picker in setTargetFragment. The chosen
        // date arrives under the "date" extra.
        switch (requestCode) {
            case (1):
                if (resultCode == Activity.RESULT_OK) {
                    DateTime selectedDate = (DateTime) data.getExtras().getSerializable("date");
                    mPagerAdapter.jumpToIndicator(selectedDate);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
