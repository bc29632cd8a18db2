package com.quarinia.reign.data.models;

import com.quarinia.reign.data.api.objects.Workout.Type;
import com.quarinia.reign.enums.MomentType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * A representation of a "moment" (activity event in a day)
 */
public class Moment {
    /**
     * The secondary activity must fill more than 10% of the moment's length.
     */
    public static final float PERCENT_NEEDED_FOR_SECONDARY_ACTIVITY = 0.1f;

    /**
     * An active moment lists up to 2 types beyond primary and secondary. An inactive moment lists
     * up to 3, with no exclusions.
     */
    public static final int MAX_ACTIVE_MOMENT_ADDITIONAL_TYPES = 2;
    public static final int MAX_INACTIVE_MOMENT_ADDITIONAL_TYPES = 3;

    private DateTime start;
    private DateTime end;
    private ActivitySummary activitySummary;
    private MomentType momentType;

    /**
     * Constructs a moment with the provided timings, activitySummary and its momentType
     * @param start The {@link DateTime} to start the moment
     * @param end The {@link DateTime} to end the moment
     * @param activitySummary The {@link ActivitySummary} holding all movements that make up the moment
     * @param momentType The {@link MomentType} of the moment
     */
    public Moment(DateTime start, DateTime end, ActivitySummary activitySummary, MomentType momentType) {
        this.start = start;
        this.end = end;
        this.activitySummary = activitySummary;
        this.momentType = momentType;

        // Sorts the summary's list in place, longest first, so the caller's ActivitySummary is
        // reordered. The primary and secondary choice depends on this order. Activities added to
        // the summary later are not re-sorted.
        if (activitySummary != null) {
            Collections.sort(activitySummary.getActivitiesInfo(), new ActivityInfo.DurationComparatorDesc());
        }
    }

    /**
     * Get the start DateTime of the moment
     * @return The starting dateTime
     */
    public DateTime getStart() {
        return this.start;
    }

    /**
     * Get the end DateTime of the moment
     * @return The ending dateTime
     */
    public DateTime getEnd() {
        return this.end;
    }

    /**
     * Get the duration of the moment
     * @return Int time of the moment in seconds
     */
    public int getDuration() {
        // Whole seconds only, because getStandardSeconds drops any fractional second.
        Duration duration = new Duration(this.start, this.end);
        return Math.round(duration.getStandardSeconds());
    }

    /**
     * Get the activity summary
     * @return The {@link ActivitySummary}
     */
    public ActivitySummary getActivitySummary() {
        return this.activitySummary;
    }

    /**
     * Get primary activity type that represents the moment
     * @return The {@link com.quarinia.reign.data.api.objects.Workout.Type} of primary activity
     */
    public Type getPrimaryActivityType() {
        Type primaryType = null;
        // Minimum 0 admits any activity with positive duration, but sleep, sedentary and swims
        // under 600 s are still excluded. A null summary throws NullPointerException here and in
        // the other summary getters.
        if (this.activitySummary.getWorkoutActivitiesInfo(0).size() > 0) {
            ActivityInfo primaryActivity = this.activitySummary.getWorkoutActivitiesInfo(0).get(0);
            primaryType = primaryActivity.getType().getType();
        }

        return primaryType;
    }

    /**
     * Gets the secondary activity type that represents the moment
     * @return The {@link com.quarinia.reign.data.api.objects.Workout.Type} of the secondary activity
     */
    public Type getSecondaryActivityType() {
        Type secondaryType = null;
        if (this.activitySummary.getWorkoutActivitiesInfo(0).size() > 1) {
            ActivityInfo secondaryActivity = this.activitySummary.getWorkoutActivitiesInfo(0).get(1);
            // The share is measured against the whole moment. For example, 120 s in a 900 s moment
            // is about 0.133 and qualifies, while 90 s is exactly 0.1 and does not. In a
            // zero-length moment any positive duration gives Infinity and passes.
            float secondaryPercentage = this.getActivitySummary().getWorkoutActivitiesInfo(0).get(1).getDuration() / (float)this.getDuration();
            if (secondaryPercentage > PERCENT_NEEDED_FOR_SECONDARY_ACTIVITY &&
                secondaryActivity.getType().getType() != Type.GENERAL) {
                secondaryType = secondaryActivity.getType().getType();
            }
        }

        return secondaryType;
    }

    /**
     * Gets the additional activity types for the moment
     * @return List of {@link com.quarinia.reign.data.api.objects.Workout.Type}
     */
    public List<Type> getAdditionalActivityTypes() {
        List<Type> additionalActivityTypes = new ArrayList<>();

        // A null primary or secondary type rules out nothing, so every listed type passes those
        // two checks. Entries beyond the cap are skipped, not an error.
        if (this.momentType == MomentType.ACTIVE) {
            List<ActivityInfo> activityInfos = this.activitySummary.getWorkoutActivitiesInfo(ActivitySummary.MINIMUM_ACTVIITY_DURATION_FOR_ADDITIONAL);
            for (ActivityInfo activityInfo : activityInfos) {
                if (activityInfo.getType().getType() != this.getPrimaryActivityType() &&
                    activityInfo.getType().getType() != this.getSecondaryActivityType() &&
                    additionalActivityTypes.size() < MAX_ACTIVE_MOMENT_ADDITIONAL_TYPES) {
                    additionalActivityTypes.add(activityInfo.getType().getType());
                }
            }
        } else {
            // Takes the first three types by duration, including whatever getPrimaryActivityType
            // and getSecondaryActivityType would return.
            List<ActivityInfo> activityInfos = this.activitySummary.getWorkoutActivitiesInfo(0);
            for (ActivityInfo activityInfo : activityInfos) {
                if(additionalActivityTypes.size() < MAX_INACTIVE_MOMENT_ADDITIONAL_TYPES) {
                    additionalActivityTypes.add(activityInfo.getType().getType());
                }
            }
        }

        return additionalActivityTypes;
    }

    /**
     * Returns calories for total moment
     * @return calories
     */
    public int getCalories() {
        return this.activitySummary.getTotalCalories();
    }

    /**
     * Returns distance for the total moment
     * @return distance
     */
    public float getDistance() {
        return this.activitySummary.getTotalDistance();
    }

    /**
     * Returns steps for the total moment
     * @return steps
     */
    public int getSteps() {
        return this.activitySummary.getTotalSteps();
    }

    /**
     * Get the MomentType of the moment
     * @return The {@link MomentType} of the moment
     */
    public MomentType getMomentType() {
        return this.momentType;
    }

    /**
     * Sets the moment type of the moment
     * @param momentType The {@link MomentType}
     */
    public void setMomentType(MomentType momentType) {
        this.momentType = momentType;
    }
}
