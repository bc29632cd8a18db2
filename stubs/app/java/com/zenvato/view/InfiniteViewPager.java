// Stand-in for an infinite view pager library (com.zenvato.view) that no registry serves.
// Written from its callers in the app (HistoryDay/Week/Month/YearPagerFragment).
package com.zenvato.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A ViewPager over an {@link InfinitePagerAdapter} that pages without end: it shows the middle of
 * the adapter's three pages, and when a swipe settles on the first or last page the adapter
 * moves its indicator and the pager returns to the middle page without scrolling.
 */
public class InfiniteViewPager extends ViewPager {

    public InfiniteViewPager(final Context context) {
        this(context, null);
    }

    public InfiniteViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(final int state) {
                final PagerAdapter adapter = getAdapter();
                if (state == SCROLL_STATE_IDLE && adapter instanceof InfinitePagerAdapter
                        && getCurrentItem() != InfinitePagerAdapter.PAGE_CURRENT) {
                    // The adapter's change makes the pager put the shown page back at item 1.
                    ((InfinitePagerAdapter<?>) adapter).moveTo(getCurrentItem());
                }
            }
        });
    }

    @Override
    public void setAdapter(final PagerAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof InfinitePagerAdapter) {
            setCurrentItem(InfinitePagerAdapter.PAGE_CURRENT, false);
        }
    }
}
