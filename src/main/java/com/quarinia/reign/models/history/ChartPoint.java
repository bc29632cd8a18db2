/*
 * Holds one timestamped chart point as a map from activity type to accumulated ActivityInfo.
 * addProgressValues folds Progress readings into the map, merging a reading into any entry of the
 * same type. createTotal then rebuilds a TOTAL entry from the entries present. Progress added
 * after createTotal leaves TOTAL out of date until createTotal runs again.
 */
package com.quarinia.reign.models.history;

import com.quarinia.reign.data.models.ActivityInfo;
import com.quarinia.reign.data.models.Progress;
import com.quarinia.reign.enums.ActivityType;

import java.util.HashMap;
import java.util.Iterator;

import org.joda.time.DateTime;

public class ChartPoint {
    private DateTime time;
    /**
     * Starts empty so both methods below work on a new point; a null passed to setActivities would
     * make them throw NullPointerException.
     */
    private HashMap<ActivityType, ActivityInfo> activities = new HashMap<>();

    public ChartPoint() {

    }

    public DateTime getTime() {
        return time;
    }

    public void setTime(DateTime time) {
        this.time = time;
    }

    public HashMap<ActivityType, ActivityInfo> getActivities() {
        return activities;
    }

    public void setActivities(HashMap<ActivityType, ActivityInfo> activities) {
        this.activities = activities;
    }

    /**
     * Creates a new activity entry for the given point containing the summed values of all its activities
     */
    public void createTotal(){
        float stepsSum = 0;
        float distanceSum = 0;
        float caloriesSum = 0;
        float pointsSum = 0;
        float intensitySum = 0;
        float durationSum = 0;

        // If map contains total value, remove it
        if (this.activities.containsKey(ActivityType.TOTAL)){
            this.activities.remove(ActivityType.TOTAL);
        }
        // Add up all activities
        for (Iterator<ActivityInfo> iterator = this.activities.values().iterator(); iterator.hasNext(); ) {
            ActivityInfo info = iterator.next();
            durationSum+=info.getDuration();
            caloriesSum+=info.getCalories();
            distanceSum+=info.getDistance();
            pointsSum+=info.getPoints();
            stepsSum+=info.getSteps();
            intensitySum+=info.getIntensity();
        }
        ActivityInfo info = new ActivityInfo(ActivityType.TOTAL, durationSum, caloriesSum, distanceSum, stepsSum, pointsSum, intensitySum);
        this.activities.put(ActivityType.TOTAL, info);
    }

    public void addProgressValues(Progress activity){
        ActivityInfo info = new ActivityInfo(activity.getType(), activity.getDuration(), activity.getCalories(),activity.getDistance(), activity.getSteps(), activity.getPoints(), activity.getIntensity());
        // The stored value becomes whatever addActivityInfo returns for the existing entry and the
        // new reading.
        if (this.activities.containsKey(activity.getType())){
            this.activities.put( activity.getType(), this.activities.get(activity.getType()).addActivityInfo(info));
        } else {
            this.activities.put(activity.getType(), info);
        }
    }
}
