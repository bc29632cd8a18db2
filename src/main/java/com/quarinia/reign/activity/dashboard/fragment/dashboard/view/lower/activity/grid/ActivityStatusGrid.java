/*
 * Fills the dashboard's green activity grid. createGridItems builds six labelled items and passes
 * them to the base class, which puts calories, steps and the activity-goal bar in the first row
 * and distance, active time and sedentary time in the second. setSummary then pushes one
 * ActivitySummary, the user's unit choice and a goal percentage into those items. The item fields
 * are set only in createGridItems, which the base class runs from start, so setSummary must not be
 * called before start.
 */
package com.quarinia.reign.activity.dashboard.fragment.dashboard.view.lower.activity.grid;

import android.content.Context;
import android.util.AttributeSet;

import com.quarinia.reign.R;
import com.quarinia.reign.activity.dashboard.fragment.dashboard.view.lower.activity.grid.item.BaseGridItemView;
import com.quarinia.reign.activity.dashboard.fragment.dashboard.view.lower.activity.grid.item.DistanceGridItemView;
import com.quarinia.reign.activity.dashboard.fragment.dashboard.view.lower.activity.grid.item.IntegerGridItemView;
import com.quarinia.reign.activity.dashboard.fragment.dashboard.view.lower.activity.grid.item.PercentGridItemView;
import com.quarinia.reign.activity.dashboard.fragment.dashboard.view.lower.activity.grid.item.TimeGridItemView;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.data.models.ActivitySummary;
import com.quarinia.reign.helpers.DistanceHelper;

import java.text.NumberFormat;
import java.text.ParseException;

public class ActivityStatusGrid extends BaseStatusGridView {

    private IntegerGridItemView calories;
    private IntegerGridItemView steps;
    private PercentGridItemView activityGoal;
    private DistanceGridItemView distance;
    private TimeGridItemView activeTime;
    private TimeGridItemView sedentaryTime;

    public ActivityStatusGrid(final Context context) {
        super(context);
    }

    public ActivityStatusGrid(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ActivityStatusGrid(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void start(final Context context) {
        super.start(context);
    }

    @Override
    protected BaseGridItemView.Color getColor() {
        return BaseGridItemView.Color.GREEN;
    }

    @Override
    protected void createGridItems(final Context context) {
        calories = new IntegerGridItemView(context, R.string.view_lower_dashboard_activity_grid_calories);
        steps = new IntegerGridItemView(context, R.string.view_lower_dashboard_activity_grid_steps);
        activityGoal = new PercentGridItemView(context, R.string.view_lower_dashboard_activity_grid_activity_goal);
        distance = new DistanceGridItemView(context, R.string.view_lower_dashboard_activity_grid_distance);
        activeTime = new TimeGridItemView(context, R.string.view_lower_dashboard_activity_grid_active_time);
        sedentaryTime = new TimeGridItemView(context, R.string.view_lower_dashboard_activity_grid_sedentary_time);
        // Argument order decides placement: the first three items go into row one from left to
        // right, and the last three go into row two.
        setRows(calories, steps, activityGoal, distance, activeTime, sedentaryTime);
    }

    public void setSummary(final ActivitySummary activitySummary, final User user, final float goalPercent) {
        // A null summary leaves every item showing whatever it showed before.
        if (activitySummary == null) {
            return;
        }
        final boolean useMetric = user.isMetric();
        final DistanceHelper distanceHelper = new DistanceHelper();
        calories.setValue(activitySummary.getTotalCalories());
        steps.setValue(activitySummary.getTotalSteps());

        // The distance goes through its display string and is parsed back with the default-locale
        // NumberFormat, so the item gets the same converted, rounded number as the text form. If
        // parsing fails, the stack trace is printed and the previous distance value stays.
        try {
            final Number distanceNumber = NumberFormat.getInstance().parse(
                distanceHelper.getDistanceDisplayString(activitySummary.getTotalDistance(), useMetric));
            distance.setValue(distanceNumber.floatValue());
        } catch (final ParseException e) {
            e.printStackTrace();
        }
        // This runs after the new value is set, so the unit caption is refreshed and the stored
        // value is sent to the text view again.
        distance.updateMetric(useMetric);
        // goalPercent is on a 0–100 scale but the percent item takes a fraction. For example, 75
        // becomes 0.75, which the item shows as 75 and uses for its bar.
        activityGoal.setValue(goalPercent / 100);
        // The value is scaled by 1000; for example, 90 becomes 90000f.
        activeTime.setValue(activitySummary.getActiveTime() * 1000f);
        // Sedentary time is the rest of the total duration. For example, a total of 3600 with 900
        // active gives 2700, which is sent as 2700000f. The result is negative when active time
        // exceeds the total.
        sedentaryTime.setValue((activitySummary.getTotalDuration() - activitySummary.getActiveTime()) * 1000f);
    }
}
