/*
 * Rotates a divider arrow and switches the action bar, the tabs and the activity's panel-open
 * state as a sliding-up panel is dragged. onPanelSlide compares each new offset with the previous
 * one to learn the drag direction. Moving up past 0.8 hides the bar and tabs, and moving back
 * below 0.8 shows them. The collapse and expand callbacks settle the bar and the divider, then
 * reset the stored offset so the next drag starts from a new baseline.
 */
package com.quarinia.reign.activity.dashboard.listeners;

import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.quarinia.reign.activity.dashboard.DashboardActivity;
import com.quarinia.reign.view.SlidingUpPanelDividerView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class SlidingPanelListener implements SlidingUpPanelLayout.PanelSlideListener
{
    /**
     * A value of -1 means no offset has been seen since the last settle, so the next slide
     * callback only records a baseline and toggles nothing.
     */
    private float lastOffset = -1;
    private DashboardActivity mDashboardActivity;
    private SlidingUpPanelDividerView dividerView;
    private ActionBar actionBar;

    public SlidingPanelListener(Fragment fragment, SlidingUpPanelDividerView dividerView, ActionBar actionBar)
    {
        this.actionBar = actionBar;
        this.dividerView = dividerView;
        // This throws ClassCastException if the fragment's host activity is not a
        // DashboardActivity.
        mDashboardActivity = (DashboardActivity) fragment.getActivity();
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset)
    {
        // An offset from 0 to 1 maps to 0 to 180 degrees; for example, 0.5 gives 90.
        dividerView.setArrowRotation(slideOffset * 180);

        if ( lastOffset == -1 )
        {
            lastOffset = slideOffset;
        }
        else
        {
            if ( lastOffset > slideOffset )
            {
                // The isShowing checks make each toggle fire once per crossing of the threshold
                // rather than on every callback.
                if ( slideOffset < .8f && !actionBar.isShowing() )
                {
                    mDashboardActivity.setTabVisibility(View.VISIBLE);
                    actionBar.show();
                    mDashboardActivity.setPanelOpen(false);
                }
            }
            else if (lastOffset < slideOffset)
            {
                if ( slideOffset >= .8f && actionBar.isShowing() )
                {
                    mDashboardActivity.setTabVisibility(View.INVISIBLE);
                    actionBar.hide();
                    mDashboardActivity.setPanelOpen(true);
                }
            }
            // An equal offset changes direction in neither branch but is still stored.
            lastOffset = slideOffset;
        }
    }

    @Override
    public void onPanelCollapsed(View panel)
    {
        if (!actionBar.isShowing())
        {
            actionBar.show();
        }

        dividerView.setOpened(false);
        lastOffset = -1;
    }

    @Override
    public void onPanelExpanded(View panel)
    {
        if (actionBar.isShowing())
        {
            actionBar.hide();
        }

        dividerView.setOpened(true);
        lastOffset = -1;
    }

    @Override
    public void onPanelAnchored(View panel)
    {

    }

    @Override
    public void onPanelHidden(View panel)
    {

    }
}
