package com.quarinia.reign.activity.user.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The set-up wizard's pager. It pages only through setCurrentItem, from the button bar, so a
 * swipe can't skip a page's validation.
 */
public class UserSetUpViewPager extends ViewPager {

    public UserSetUpViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
