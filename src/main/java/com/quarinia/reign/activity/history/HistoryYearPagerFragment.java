/*
 * Hosts an endless swipeable pager of year pages, each a HistoryYearFragment for one YearMonth.
 * The adapter starts at the current YearMonth and moves its indicator one year forward or back. It
 * creates page fragments on demand. Each tab is titled with the four-digit year of the previous,
 * current or next indicator.
 */
package com.quarinia.reign.activity.history;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarinia.reign.R;
import com.zenvato.internal.PageModel;
import com.zenvato.view.InfinitePagerAdapter;
import com.zenvato.view.InfiniteViewPager;

import org.joda.time.YearMonth;

public class HistoryYearPagerFragment extends Fragment {

    public static final String TAG = HistoryYearPagerFragment.class.getSimpleName();

    @Nullable private View mView;
    private InfinitePagerAdapter<YearMonth> mPagerAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "Creating view of Year Pager.");
        mView = inflater.inflate(R.layout.fragment_history_pager, container, false);

        InfiniteViewPager view = (InfiniteViewPager) mView.findViewById(R.id.history_view_pager);
        // Starts at the current year-month. The month part travels with the indicator, but titles
        // and the page's data range use only the year.
        mPagerAdapter = new InfinitePagerAdapter<YearMonth>(getChildFragmentManager(), YearMonth.now()) {
            @Override
            public YearMonth getNextIndicator() {
                // Steps by whole years, keeping the month the pager started with.
                return getCurrentIndicator().plusYears(1);
            }

            @Override
            public YearMonth getPreviousIndicator() {
                return getCurrentIndicator().minusYears(1);
            }

            @Override
            public PageModel<YearMonth> createPageModel(YearMonth indicator) {
                // Each page receives its indicator as the argument that HistoryYearFragment loads
                // its year from.
                Fragment fragment = HistoryYearFragment.newInstance(indicator);
                Log.d(TAG, "Creating new fragment for: " + indicator.toString("yyyy"));
                PageModel<YearMonth> pm = new PageModel<>(fragment, indicator);

                return pm;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Position 0 takes the previous year and 2 the next year. Position 1, or any other
                // position, takes the current year.
                Log.d(TAG, "Getting PAGE TITLE");
                final String title;
                switch (position) {
                    case 0:
                        title = getPreviousIndicator().toString("yyyy");
                        break;
                    case 2:
                        title = getNextIndicator().toString("yyyy");
                        break;
                    case 1:
                    default:
                        title = getCurrentIndicator().toString("yyyy");
                }

                return title;
            }
        };

        view.setAdapter(mPagerAdapter);

        return mView;
    }
}
