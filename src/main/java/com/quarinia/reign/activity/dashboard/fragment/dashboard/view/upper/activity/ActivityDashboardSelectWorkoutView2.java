/*
 * Shows one equal-width image button per workout in an activity summary and lets the user pick at
 * most one of them. setActivityData rebuilds the buttons, tags each with its ActivityInfo, and
 * draws the current selection green and the rest black. Clicks go to onClick, which toggles the
 * selection, recolors the buttons and reports the new selection to the registered listener, or
 * null after a deselect.
 */
package com.quarinia.reign.activity.dashboard.fragment.dashboard.view.upper.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quarinia.reign.R;
import com.quarinia.reign.data.models.ActivityInfo;
import com.quarinia.reign.data.models.ActivitySummary;

public class ActivityDashboardSelectWorkoutView2 extends LinearLayout implements View.OnClickListener {
    /**
     * Receives the workout chosen by a click, or null when the user clicks the already selected
     * one to clear it.
     */
    public interface ActivityDashboardSelectWorkoutListener {
        void onActivitySelected(ActivityInfo activityInfo);
    }

    private Context context;

    /**
     * Currently highlighted workout, or null when none is selected; it is compared by reference,
     * not with equals.
     */
    private ActivityInfo selectedActivityInfo;
    private ActivityDashboardSelectWorkoutListener selectWorkoutListener;


    public ActivityDashboardSelectWorkoutView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ActivityDashboardSelectWorkoutView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ActivityDashboardSelectWorkoutView2(Context context) {
        super(context);
        init(context);
    }


    private void init(Context context) {
        this.context = context;

        if (isInEditMode()) {

        }
    }

    /**
     * Drops all existing buttons and builds new ones, so a null summary leaves the row empty. The
     * green highlight survives a rebuild only if the new summary holds the very same ActivityInfo
     * instance as the selection.
     */
    public void setActivityData(ActivitySummary activitySummary) {
        this.removeAllViews();
        if (activitySummary != null) {

            for (ActivityInfo activityInfo : activitySummary.getWorkoutActivitiesInfo()) {
                ImageButton b = new ImageButton(context, null, R.style.BareButton);
                b.setTag(activityInfo);
                if (selectedActivityInfo == activityInfo) {
                    b.setImageResource(activityInfo.getType().getType().resGreen);
                } else {
                    b.setImageResource(activityInfo.getType().getType().resBlack);
                }
                b.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                b.setAdjustViewBounds(true);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                // Zero width with weight 1 gives every button an equal share of the row.
                layoutParams.width = 0;
                layoutParams.weight = 1;
                layoutParams.gravity = Gravity.CENTER;
                b.setLayoutParams(layoutParams);

                b.setOnClickListener(this);

                this.addView(b);
            }
        }

    }

    public void setSelectWorkoutListener(ActivityDashboardSelectWorkoutListener selectWorkoutListener) {
        this.selectWorkoutListener = selectWorkoutListener;

    }

    @Override
    public void onClick(View view) {

        // Each button built by setActivityData carries its ActivityInfo as the tag, which is how a
        // click is traced back to its workout.
        ActivityInfo clickedActivityInfo = null;
        if (view.getTag() instanceof ActivityInfo) {
            clickedActivityInfo = (ActivityInfo) view.getTag();
        }

        // if they clicked the selectedActivity, unselect it.
        if (selectedActivityInfo == clickedActivityInfo) {

            ImageButton b = (ImageButton) view;
            b.setImageResource(clickedActivityInfo.getType().getType().resBlack);

            clickedActivityInfo = null;

        } else {

            // Repaints every child, so the previous selection turns black and the clicked one
            // green in one pass; the casts rely on each child being a button built by
            // setActivityData.
            int count = this.getChildCount();
            for (int i = 0; i < count; i++) {
                ImageButton b = (ImageButton) this.getChildAt(i);
                if (b.getTag() == clickedActivityInfo) {
                    b.setImageResource(clickedActivityInfo.getType().getType().resGreen);
                } else {
                    b.setImageResource(((ActivityInfo) b.getTag()).getType().getType().resBlack);
                }
            }

        }


        selectedActivityInfo = clickedActivityInfo;

        if (selectWorkoutListener != null) {
            selectWorkoutListener.onActivitySelected(clickedActivityInfo);
        }

    }
}
