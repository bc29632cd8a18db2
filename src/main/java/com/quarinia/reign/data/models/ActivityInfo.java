package com.quarinia.reign.data.models;

import com.google.gson.annotations.SerializedName;
import com.quarinia.reign.enums.ActivityType;

import java.util.Comparator;

/**
 * An object that holds summary context for a provided activity and the data associated
 * to the activity so that it can be presented to the user in an understandable way
 */
public class ActivityInfo implements Comparable<ActivityInfo> {

    ActivityType type;
    float duration;
    @SerializedName("score") float points;
    float calories;
    float distance;
    @SerializedName("demicycles") float steps;
    float intensity;

    /**
     * Creates an ActivityInfo object with provided params
     * @param type The type of activity
     * @param duration The total number of seconds associated to the activity
     * @param calories The total calories associated to the activity
     * @param distance The total distance traveled with the activity
     * @param steps The total number of steps taken with the activity
     * @param points The Reign points associated to the activity
     * @param intensity The intensity associated to the activity
     */
    public ActivityInfo(ActivityType type, float duration, float calories, float distance, float steps, float points, float intensity) {
        this.type = type;
        this.duration = duration;
        this.calories = calories;
        this.distance = distance;
        this.steps = steps;
        this.points = points;
        this.intensity = intensity;
    }

    /**
     * Get the activity type associated to this ActivityInfo
     * @return The {@link ActivityType}
     */
    public ActivityType getType() {
        return type;
    }

    /**
     * Set the activity type associated to this ActivityInfo
     * @param type The {@link ActivityType}
     */
    public void setType(ActivityType type) {
        this.type = type;
    }

    /**
     * Get the total duration associated to the ActivityInfo
     * @return A float of total seconds
     */
    public float getDuration() {
        return duration;
    }

    /**
     * Set the total duration associated to the ActivityInfo
     * @param duration The total seconds
     */
    public void setDuration(float duration) {
        this.duration = duration;
    }

    /**
     * Add to currently represented duration associated to the ActivityInfo
     * @param duration The total seconds to add
     */
    public void addDuration(float duration) {
        this.duration += duration;
    }

    /**
     * Get the total points associated to the ActivityInfo
     * @return float of total scores
     */
    public float getPoints() {
        return points;
    }

    /**
     * Get the total calories associated to the ActivityInfo
     * @return float of total calories
     */
    public float getCalories() {
        return calories;
    }

    /**
     * Add to the total calories associated to the ActivityInfo
     * @param calories Total calories to add
     */
    public void addCalories(float calories) {
        this.calories += calories;
    }

    /**
     * Get the total distance associated to the ActivityInfo
     * @return float of total distance
     */
    public float getDistance() {
        return distance;
    }

    /**
     * Add to the total distance associated to the ActivityInfo
     * @param distance Total distance to add
     */
    public void addDistance(float distance) {
        this.distance += distance;
    }

    /**
     * Get the total number of steps associated to the ActivityInfo
     * @return float of total steps
     */
    public float getSteps() {
        return steps;
    }

    /**
     * Add to the total steps associated to the ActivityInfo
     * @param steps Total steps to add
     */
    public void addSteps(float steps) {
        this.steps += steps;
    }

    /**
     * Add to the total points associated to the ActivityInfo
     * @param points Total points to add
     */
    public void addPoints(float points) {
        this.points += points;
    }

    /**
     * Get the total intensity associated to the ActivityInfo
     * @return float of total intensity
     */
    public float getIntensity() {
        return intensity;
    }

    /**
     * Set the total intensity associated to the ActivityInfo
     * @param intensity Total intensity to set
     */
    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    /**
     * Add to the total intensity associated to the ActivityInfo
     * @param intensity Total intensity to add
     */
    public void addIntensity(float intensity) {
        this.intensity += intensity;
    }

    /**
     * Add the provided ActivityInfo object to the currently represented ActivityInfo
     * @param newInfo ActivityInfo Object to add
     * @return The added total ActivityInfo
     */
    public ActivityInfo addActivityInfo(ActivityInfo newInfo) {
        this.addPoints(newInfo.getPoints());
        this.addDuration(newInfo.getDuration());
        this.addSteps(newInfo.getSteps());
        this.addCalories(newInfo.getCalories());
        this.addDistance(newInfo.getDistance());
        this.addIntensity(newInfo.getIntensity());
        return this;
    }

    /**
     * Average all properties associated withthe ActivityInfo
     * @param value The number to divide by
     */
    public void average(int value) {
        this.duration = this.duration / (float)value;
        this.calories = this.calories / (float)value;
        this.distance = this.distance / (float)value;
        this.steps = this.steps / (float)value;
        this.points = this.points / (float)value;
        this.intensity = this.intensity / (float)value;
    }

    /**
     * Orders by points in descending order, so a sort puts the highest score first. Equal points
     * return 0 even when the types differ. A NaN score also compares as 0 against everything.
     */
    @Override
    public int compareTo(ActivityInfo activityInfo) {
        if (this.getPoints() > activityInfo.getPoints()) {
            return -1;
        } else if (this.getPoints() < activityInfo.getPoints()) {
            return 1;
        }

        return 0;
    }

    /**
     * Clones the ActivityInfo by creating a new ActivityInfo object with the same parameters
     * @return ActivityInfo object with populated params from the cloned ActivityInfo
     */
    @Override
    public ActivityInfo clone() {
        // Copies every field through the constructor, so the copy can be summed or averaged
        // without touching this one. The ActivityType enum value is shared.
        return new ActivityInfo(this.type, this.duration, this.calories, this.distance, this.steps, this.points, this.intensity);
    }

    /**
     * Sorts the longest duration first. Moment relies on this order to choose its primary and
     * secondary activities.
     */
    public static class DurationComparatorDesc implements Comparator<ActivityInfo> {
        @Override
        public int compare(ActivityInfo activityInfo, ActivityInfo activityInfo2) {
            if (activityInfo.getDuration() > activityInfo2.getDuration()) {
                return -1;
            } else if (activityInfo.getDuration() < activityInfo2.getDuration()) {
                return 1;
            }

            return 0;
        }
    }
}
