package com.zenvato.internal;

import android.support.v4.app.Fragment;

/**
 * A class that represents the model for a page.
 *
 * @param <T>
 */
public final class PageModel<T> {
    /**
     * Nothing here enforces that the indicator is unique or non-null.
     */
    private T mIndicator;

    private Fragment mFragment;

    /**
     * @param fragment
     *            The fragment that corresponds to the page.
     * @param indicator
     *            The unique identifier for the page.
     */
    public PageModel(final Fragment fragment, final T indicator) {
        // Both values are stored as given without checks, and each can be replaced later through
        // its setter.
        mFragment = fragment;
        mIndicator = indicator;
    }

    /**
     * Returns the page's indicator.
     * 
     * @return The page's indicator
     */
    public T getIndicator() {
        return mIndicator;
    }

    /**
     * Sets the page's indicator.
     * 
     * @param indicator
     *            A new indicator.
     */
    public void setIndicator(final T indicator) {
        mIndicator = indicator;
    }

    /**
     * Returns the page's fragment.
     * 
     * @return A Fragment.
     */
    public Fragment getFragment() {
        return mFragment;
    }

    /**
     * Sets the page's fragment.
     * 
     * @param fragment
     *            A new fragment.
     */
    public void setFragment(final Fragment fragment) {
        mFragment = fragment;
    }
}
