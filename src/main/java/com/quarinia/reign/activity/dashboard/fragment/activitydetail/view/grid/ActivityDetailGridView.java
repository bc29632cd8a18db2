/*
 * Shows one status grid with two layouts over a single set of cells. Time mode shows points,
 * active time and sedentary time in the first row, plus a second row of calories, distance and
 * actions. Day mode instead shows top-row calories, workout time and, for running, distance, and
 * hides the second row. createGridItems builds all nine cells once, places them in two rows and
 * starts in time mode, so switching modes only relabels cells and toggles their visibility. mode
 * records which layout is current.
 */
package com.quarinia.reign.activity.dashboard.fragment.activitydetail.view.grid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.quarinia.reign.R;
import com.quarinia.reign.activity.dashboard.fragment.dashboard.view.lower.activity.grid.BaseStatusGridView;
import com.quarinia.reign.activity.dashboard.fragment.dashboard.view.lower.activity.grid.item.BaseGridItemView;
import com.quarinia.reign.activity.dashboard.fragment.dashboard.view.lower.activity.grid.item.DistanceGridItemView;
import com.quarinia.reign.activity.dashboard.fragment.dashboard.view.lower.activity.grid.item.IntegerGridItemView;
import com.quarinia.reign.activity.dashboard.fragment.dashboard.view.lower.activity.grid.item.ScoreGridItemView;
import com.quarinia.reign.activity.dashboard.fragment.dashboard.view.lower.activity.grid.item.TimeGridItemView;
import com.quarinia.reign.data.api.objects.Workout;

import org.joda.time.DateTime;

public class ActivityDetailGridView extends BaseStatusGridView {

    public static final int MODE_TIME = 0;
    public static final int MODE_DAY = 1;

    /**
     * Stays -1 until createGridItems selects a mode.
     */
    private int mode = -1;

    // time mode
    private ScoreGridItemView points;
    private TimeGridItemView activeTime;
    private TimeGridItemView sedentary;
    private IntegerGridItemView calories;
    private DistanceGridItemView distanceBottom;
    private IntegerGridItemView actions;

    // day mode
    private IntegerGridItemView caloriesTop;
    private TimeGridItemView activeWorkout;
    private DistanceGridItemView distanceTop;

    public ActivityDetailGridView(final Context context) {
        super(context);
    }

    public ActivityDetailGridView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ActivityDetailGridView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void start(final Context context) {
        super.start(context);

        final DateTime bogusTime = new DateTime();
    }

    @Override
    protected BaseGridItemView.Color getColor() {
        // Cells in this grid use the base grid's black color scheme.
        return BaseGridItemView.Color.BLACK;
    }

    @Override
    public int getLayoutId() {
        // This layout must contain the view with id row_two, which the mode setters toggle.
        return R.layout.view_grid_activity_detail;
    }

    @Override
    protected void createGridItems(final Context context) {
        // Cells for both modes are created up front, so the two layouts share these instances.
        points = new ScoreGridItemView(context, R.string.view_activity_detail_grid_time_points);
        activeTime = new TimeGridItemView(context, R.string.view_activity_detail_grid_time_active);
        sedentary = new TimeGridItemView(context, R.string.view_activity_detail_grid_time_sedentary);
        caloriesTop = new IntegerGridItemView(context, R.string.view_activity_detail_grid_day_calories);
        activeWorkout = new TimeGridItemView(context, R.string.view_activity_detail_grid_day_time);
        distanceTop = new DistanceGridItemView(context, R.string.view_activity_detail_grid_day_distance);
        calories = new IntegerGridItemView(context, R.string.view_activity_detail_grid_time_calories);
        distanceBottom = new DistanceGridItemView(context, R.string.view_activity_detail_grid_time_distance);
        actions = new IntegerGridItemView(context, R.string.view_activity_detail_grid_time_actions);
        // Row one holds the cells of both modes, and about half of them are hidden at any time.
        setRowOne(points, activeTime, sedentary, caloriesTop, activeWorkout, distanceTop);
        setRowTwo(calories, distanceBottom, actions);
        // Must come after the cells are created, because it dereferences them.
        setTimeMode();
    }

    private void setTimeMode() {
        mode = MODE_TIME;
        points.setLabel(R.string.view_activity_detail_grid_time_points);
        activeTime.setVisibility(View.VISIBLE);
        sedentary.setVisibility(View.VISIBLE);
        caloriesTop.setVisibility(View.GONE);
        activeWorkout.setVisibility(View.GONE);
        distanceTop.setVisibility(View.GONE);
        findViewById(R.id.row_two).setVisibility(View.VISIBLE);
    }

    private void setDayMode(final Workout.Type activityType) {
        mode = MODE_DAY;
        // Labels the actions cell in row two even though day mode hides that row.
        setActionLabel(activityType);
        points.setLabel(R.string.view_activity_detail_grid_day_points);
        activeTime.setVisibility(View.GONE);
        sedentary.setVisibility(View.GONE);
        caloriesTop.setVisibility(View.VISIBLE);
        activeWorkout.setVisibility(View.VISIBLE);
        // Distance appears in the day layout only for running.
        if (activityType == Workout.Type.RUNNING) {
            distanceTop.setVisibility(View.VISIBLE);
        } else {
            distanceTop.setVisibility(View.GONE);
        }
        findViewById(R.id.row_two).setVisibility(View.GONE);
    }

    private void setActionLabel(final Workout.Type activityType) {
        int resId;
        // A missing type gets the same steps label as running.
        if (activityType == null) {
            resId = R.string.view_activity_detail_grid_day_actions_steps;
        } else {
            switch (activityType) {
                // Default falls through to RUNNING, so any type other than BIKING or SWIMMING is
                // labelled with steps.
                default:
                case RUNNING:
                    resId = R.string.view_activity_detail_grid_day_actions_steps;
                    break;
                case BIKING:
                    resId = R.string.view_activity_detail_grid_day_actions_cranks;
                    break;
                case SWIMMING:
                    resId = R.string.view_activity_detail_grid_day_actions_strokes;
                    break;
            }
        }
        actions.setLabel(resId);
    }

    public void setDaySummary() {
    }
}
