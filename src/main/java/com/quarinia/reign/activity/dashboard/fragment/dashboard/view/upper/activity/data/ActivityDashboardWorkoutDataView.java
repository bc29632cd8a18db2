/*
 * Shows the figures of a single workout: its icon and name, points, calories and duration, plus a
 * distance in the current user's units for runs. start looks up the child views and, in the layout
 * editor, fills them with a sample run so the preview has content. setSummary must come after
 * start because it writes into those views.
 */
package com.quarinia.reign.activity.dashboard.fragment.dashboard.view.upper.activity.data;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarinia.reign.R;
import com.quarinia.reign.data.api.objects.Workout;
import com.quarinia.reign.data.db.DataServiceLayer;
import com.quarinia.reign.data.models.ActivityInfo;
import com.quarinia.reign.enums.ActivityType;
import com.quarinia.reign.helpers.DateHelpers;
import com.quarinia.reign.helpers.DistanceHelper;

import io.explod.android.app.view.group.EasyLinearLayout;

public class ActivityDashboardWorkoutDataView extends EasyLinearLayout {

    private ImageView imageWorkout;
    private TextView labelWorkout;

    private TextView textPoints;

    private TextView labelDistance;
    private TextView textDistance;
    private TextView textCalories;
    private TextView textDuration;
    private View distanceLayout;

    public ActivityDashboardWorkoutDataView(Context context) {
        super(context);
    }

    public ActivityDashboardWorkoutDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActivityDashboardWorkoutDataView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void start(Context context) {
        super.start(context);

        labelWorkout = (TextView) findViewById(R.id.label_workout);
        imageWorkout = (ImageView) findViewById(R.id.image_workout);

        textPoints = (TextView) findViewById(R.id.text_points);

        labelDistance = (TextView) findViewById(R.id.label_distance);
        textCalories = (TextView) findViewById(R.id.text_calories);
        textDistance = (TextView) findViewById(R.id.text_distance);
        textDuration = (TextView) findViewById(R.id.activity_ring_duration_value);
        distanceLayout = findViewById(R.id.layout_distance);

        if(isInEditMode()){
            setSummary(new ActivityInfo(ActivityType.RUN, 3600,1,1,1,1,1));
        }
    }

    /**
     * No fonts are set here, so the texts keep the ones from the layout.
     */
    @Override
    public void setFonts(Context context) {
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_activity_dashboard_workout_data;
    }

    /**
     * Points are truncated and calories rounded to whole numbers; duration is rounded to whole
     * seconds before formatting.
     */
    public void setSummary(ActivityInfo activityInfo) {
        Workout.Type workoutType = activityInfo.getType().getType();
        // Always uses the green icon variant, unlike the workout picker, where green marks only
        // the selection.
        imageWorkout.setImageResource(workoutType.resGreen);
        labelWorkout.setText(workoutType.resWorkoutName);

        textPoints.setText(String.valueOf((int)activityInfo.getPoints()));

        textCalories.setText(String.valueOf(Math.round(activityInfo.getCalories())));
        textDuration.setText(DateHelpers.formatSecondsToTimeString(Math.round(activityInfo.getDuration())));

        // Only running shows a distance; every other type hides the whole distance row.
        if (workoutType.equals(Workout.Type.RUNNING)) {
            // The unit preference is read from the current user on each call, so a changed setting
            // shows up the next time a summary is set.
            boolean useMetric = DataServiceLayer.getCurrentUser(getContext()).isMetric();
            DistanceHelper distanceHelper = new DistanceHelper();
            distanceLayout.setVisibility(VISIBLE);
            textDistance.setText(distanceHelper.getDistanceDisplayString(activityInfo.getDistance(), useMetric));
            // The unit label comes from the same metric flag, so the value and its unit match.
            labelDistance.setText(DistanceHelper.getUnitResId(useMetric));
        } else {
            distanceLayout.setVisibility(GONE);
        }
    }
}
