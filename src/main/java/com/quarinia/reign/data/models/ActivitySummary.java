package com.quarinia.reign.data.models;

import com.quarinia.reign.data.api.objects.Workout;
import com.quarinia.reign.enums.ActivityType;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * An ActivitySummary holds a list of {@link ActivityInfo} object for a day or activity
 */
public class ActivitySummary {
    /**
     * All three minimums are in seconds: 180 s is 3 minutes, 600 s is 10 minutes and 60 s is 1
     * minute.
     */
    public static final int MINIMUM_ACTIVITY_DURATION = 180;
    public static final int MINIMUM_SWIMMING_DURATION = 600;
    public static final int MINIMUM_ACTVIITY_DURATION_FOR_ADDITIONAL = 60;

    /**
     * Starts empty so that totals and merging work on a fresh summary. The three-argument
     * constructor and the setter keep the caller's own list, so later adds here and sorting in
     * Moment change that list.
     */
    List<ActivityInfo> activitiesInfo = new ArrayList<>();
    DateTime startTime;
    DateTime endTime;

    /**
     * Creates an empty ActivitySummary object
     */
    public ActivitySummary() {}

    /**
     * Creates an ActivitySummary object with provided range
     * @param startTime DateTime represented as the starting time
     * @param endTime DateTime represented as the ending time
     */
    public ActivitySummary(DateTime startTime, DateTime endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Creates an ActivitySummary object with provided range and activities
     * @param startTime DateTime represented as the starting time
     * @param endTime DateTime represented as the ending time
     * @param activitiesInfo List of {@link ActivityInfo} to include with the object
     */
    public ActivitySummary(DateTime startTime, DateTime endTime, List<ActivityInfo> activitiesInfo) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.activitiesInfo = activitiesInfo;
    }

    /**
     * Sets the ActivityInfo for the summary
     * @param activitiesInfo List of {@link ActivityInfo}
     */
    public void setActivitiesInfo(List<ActivityInfo> activitiesInfo) {
        this.activitiesInfo = activitiesInfo;
    }

    /**
     * Sets the starting time for the ActivitySummary
     * @param startTime DateTime represented for start time
     */
    public void setStartTime(DateTime startTime) {
        this.startTime = startTime;
    }

    /**
     * Sets the ending time for the ActivitySummary
     * @param endTime DateTime represented for end time
     */
    public void setEndTime(DateTime endTime) {
        this.endTime = endTime;
    }

    /**
     * Get start time of ActivitySummary
     * @return DateTime represented at start time
     */
    public DateTime getStartTime() {
        return startTime;
    }

    /**
     * Get end time of ActivitySummary
     * @return DateTime represented at end time
     */
    public DateTime getEndTime() {
        return endTime;
    }

    /**
     * Get all activitiesInfo from the ActivitySummary
     * @return List of {@link ActivityInfo} objects
     */
    public List<ActivityInfo> getActivitiesInfo() {
        return activitiesInfo;
    }

    /**
     * Get all activities that are labeled as workouts
     * This is filtered to remove any activities that last no longer than 180 seconds
     * @return List of {@link ActivityInfo}
     */
    public List<ActivityInfo> getWorkoutActivitiesInfo() {
        return getWorkoutActivitiesInfo(MINIMUM_ACTIVITY_DURATION, false);
    }

    /**
     * Get all activities that are labeled as workouts
     * This is filtered to remove any activities that last no longer than the given minimum duration
     * @param minimumDurationInSeconds The minimum duration to use for filtering for the workout
     * @return List of {@link ActivityInfo}
     */
    public List<ActivityInfo> getWorkoutActivitiesInfo(int minimumDurationInSeconds){
        return getWorkoutActivitiesInfo(minimumDurationInSeconds, false);
    }

    /**
     * Get all activities that are labeled as options that can be used by the Reigner to create an activity
     * This is filtered to remove any activities that last no longer than 180 seconds, and general activities
     * @return List of {@link ActivityInfo}
     */
    public List<ActivityInfo> getWorkoutActivitiesInfoForRecommendation() {
        return getWorkoutActivitiesInfo(MINIMUM_ACTIVITY_DURATION, true);
    }

    /**
     * Get all activities that are labeled s workouts or recommendations. Sleep and sedentary activities are always
     * filtered out; for recommendations general activities are filtered out as well.
     * @param minimumDurationInSeconds The minimum duration to use for filtering for the workout
     * @param filterForRecommendations Indicate whether to also filter out general activities
     * @return List of {@link ActivityInfo}
     */
    private List<ActivityInfo> getWorkoutActivitiesInfo(int minimumDurationInSeconds, boolean filterForRecommendations) {
        List<ActivityInfo> workoutActivities = new ArrayList<>();
        boolean isMinimumType, excludedTypes;
        for (ActivityInfo activityInfo : activitiesInfo) {
            // Swimming shorter than the 10 minute requirement is not counted
            isMinimumType = activityInfo.getType().getType().equals(Workout.Type.SWIMMING) && activityInfo.getDuration() < MINIMUM_SWIMMING_DURATION;
            excludedTypes = activityInfo.getType() == ActivityType.SEDENTARY || activityInfo.getType() == ActivityType.SLEEP;

            if (filterForRecommendations) {
                excludedTypes = excludedTypes || activityInfo.getType() == ActivityType.GENERAL_ACTIVITY;
            }

            // The comparison is strictly greater, so an activity of exactly 180 s is excluded.
            // With minimum 0, zero-length activities are still dropped.
            if (activityInfo.getDuration() > minimumDurationInSeconds && !isMinimumType && !excludedTypes) {
                workoutActivities.add(activityInfo);
            }
        }
        return workoutActivities;
    }

    /**
     * Calculate the total score from all associated activities in the ActivitySummary
     * @return sum of all Reign Scores
     */
    public int getTotalScore() {
        // Sums in float and rounds once at the end, so 10.4 + 10.4 gives 21, not 20. An empty list
        // gives 0.
        float total = 0f;
        for (ActivityInfo activityInfo : activitiesInfo) {
            total += activityInfo.getPoints();
        }
        return Math.round(total);
    }

    /**
     * Calculate the total calories from all associated activities in the ActivitySummary
     * @return sum of all calories
     */
    public int getTotalCalories() {
        float total = 0f;
        for (ActivityInfo activityInfo : activitiesInfo) {
            total += activityInfo.getCalories();
        }
        return Math.round(total);
    }

    /**
     * Calculate the total distance from all associated activities in the ActivitySummary
     * @return sum of all distance
     */
    public float getTotalDistance() {
        // Unlike the other totals, distance is returned unrounded.
        float total = 0f;
        for (ActivityInfo activityInfo : activitiesInfo) {
            total += activityInfo.getDistance();
        }
        return total;
    }

    /**
     * Calculate the total steps from all associated activities in the ActivitySummary
     * @return sum of all steps
     */
    public int getTotalSteps() {
        float total = 0f;
        for (ActivityInfo activityInfo : activitiesInfo) {
            total += activityInfo.getSteps();
        }
        return Math.round(total);
    }

    /**
     * Calculate the total duration from all associated activities in the ActivitySummary
     * @return sum of all duration
     */
    public int getTotalDuration() {
        float total = 0f;
        for (ActivityInfo activityInfo : activitiesInfo) {
            total += activityInfo.getDuration();
        }
        return Math.round(total);
    }

    /**
     * Get the activity time from all associated activities in the ActivitySummary
     * @return sum of all active time
     */
    public int getActiveTime() {
        // Counts only workout entries longer than 180 s. Sleep, sedentary and short swims add
        // nothing.
        float total = 0f;
        for (ActivityInfo activityInfo : getWorkoutActivitiesInfo()) {
            total += activityInfo.getDuration();
        }
        return Math.round(total);
    }

    /**
     * Add all activity information from another ActivitySummary
     * @param otherSummary The other summary to add
     */
    public void addActivitySummary(ActivitySummary otherSummary){
        // Keeps the earlier start and, below, the later end. On a tie the other summary's value is
        // taken.
        if (this.startTime == null || !this.startTime.isBefore(otherSummary.getStartTime())) {
            this.startTime = otherSummary.getStartTime();
        }

        if (otherSummary.getEndTime() != null
                && (this.endTime == null || !this.endTime.isAfter(otherSummary.getEndTime()))) {
            this.endTime = otherSummary.getEndTime();
        }

        // Merges by ActivityType, adding into the first entry of the same type. An unmatched entry
        // is appended as the same object, not a copy. Later merges into it therefore also change
        // the other summary. Two same-typed entries in otherSummary end up summed into one.
        for (ActivityInfo activityInfo : otherSummary.getActivitiesInfo()) {
            boolean contains = false;
            for (ActivityInfo currentInfo : this.activitiesInfo) {
                if (activityInfo.getType() == currentInfo.getType()) {
                    currentInfo.addActivityInfo(activityInfo);
                    contains = true;
                    break;
                }
            }

            if (!contains) {
                this.activitiesInfo.add(activityInfo);

            }
        }
    }
}
