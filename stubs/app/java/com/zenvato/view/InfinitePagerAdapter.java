// Stand-in for an infinite view pager library (com.zenvato.view) that no registry serves.
// Written from its callers in the app (HistoryDay/Week/Month/YearPagerFragment).
package com.zenvato.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.zenvato.internal.PageModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps three pages of fragments around a current indicator: 0 is the previous page, 1 the
 * current page and 2 the next page. An {@link InfiniteViewPager} moves the indicator when a swipe
 * settles on page 0 or 2 and then shows page 1 again.
 *
 * @param <T> the type of the indicator that identifies a page
 */
public abstract class InfinitePagerAdapter<T> extends PagerAdapter {

    public static final int PAGE_PREVIOUS = 0;
    public static final int PAGE_CURRENT = 1;
    public static final int PAGE_NEXT = 2;

    private static final int PAGE_COUNT = 3;

    private final FragmentManager mFragmentManager;

    private final List<PageModel<T>> mPageModels = new ArrayList<>(PAGE_COUNT);

    private T mCurrentIndicator;

    private FragmentTransaction mCurTransaction;

    private Fragment mCurrentPrimaryItem;

    public InfinitePagerAdapter(final FragmentManager fragmentManager, final T initialIndicator) {
        mFragmentManager = fragmentManager;
        mCurrentIndicator = initialIndicator;
    }

    public abstract T getNextIndicator();

    public abstract T getPreviousIndicator();

    public abstract PageModel<T> createPageModel(T indicator);

    public T getCurrentIndicator() {
        return mCurrentIndicator;
    }

    /**
     * Makes indicator the current one and builds all three pages anew around it.
     */
    public void jumpToIndicator(final T indicator) {
        mCurrentIndicator = indicator;
        mPageModels.clear();
        notifyDataSetChanged();
    }

    /**
     * Called by the pager once a swipe has settled on position. Page 0 makes the previous
     * indicator current and page 2 the next one; the page that was shown keeps its fragment, the
     * page that fell off is dropped and a new page is built on the other side.
     */
    void moveTo(final int position) {
        getPageModels();
        if (position == PAGE_PREVIOUS) {
            mCurrentIndicator = getPreviousIndicator();
            mPageModels.remove(PAGE_NEXT);
            mPageModels.add(PAGE_PREVIOUS, createPageModel(getPreviousIndicator()));
        } else if (position == PAGE_NEXT) {
            mCurrentIndicator = getNextIndicator();
            mPageModels.remove(PAGE_PREVIOUS);
            mPageModels.add(createPageModel(getNextIndicator()));
        } else {
            return;
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the fragment of the page model at position, the same one the pager shows there.
     */
    public Fragment getItem(final int position) {
        return getPageModels().get(position).getFragment();
    }

    private List<PageModel<T>> getPageModels() {
        if (mPageModels.isEmpty()) {
            mPageModels.add(createPageModel(getPreviousIndicator()));
            mPageModels.add(createPageModel(mCurrentIndicator));
            mPageModels.add(createPageModel(getNextIndicator()));
        }
        return mPageModels;
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public int getItemPosition(final Object object) {
        final List<PageModel<T>> pageModels = getPageModels();
        for (int i = 0; i < pageModels.size(); i++) {
            if (pageModels.get(i).getFragment() == object) {
                return i;
            }
        }
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        final Fragment fragment = getItem(position);
        if (!fragment.isAdded()) {
            mCurTransaction.add(container.getId(), fragment);
        }
        if (fragment != mCurrentPrimaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        mCurTransaction.remove((Fragment) object);
    }

    @Override
    public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
        final Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(final ViewGroup container) {
        if (mCurTransaction != null) {
            mCurTransaction.commitNowAllowingStateLoss();
            mCurTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        return ((Fragment) object).getView() == view;
    }
}
