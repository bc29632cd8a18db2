/*
 * Groups a list of progress epochs by activity type and totals each type's duration, calories,
 * distance, steps, points and intensity, then wraps those totals in a summary. The summary spans
 * the first to the last epoch's date. getActivitySummary is the entry point and hands the grouping
 * to getActivityInfo. getActivityInfo fills six maps keyed by the same type in one pass, then
 * reads them back together. The start and end dates come from list positions, not from the
 * earliest and latest dates.
 */
package com.quarinia.reign.data.analysis;

import com.quarinia.reign.data.models.ActivityInfo;
import com.quarinia.reign.data.models.ActivitySummary;
import com.quarinia.reign.data.models.Progress;
import com.quarinia.reign.enums.ActivityType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityAnalyzer {

    public static final String TAG = ActivityAnalyzer.class.getSimpleName();

    public ActivityAnalyzer() {

    }

    /**
     * The start date is taken from the first element and the end date from the last, so the
     * caller's ordering sets the range.
     */
    public ActivitySummary getActivitySummary(List<Progress> progressPoints) {

        ActivitySummary summary = null;

        // A null or empty list yields null rather than an empty summary, so callers must handle
        // null.
        if(progressPoints != null && progressPoints.size() > 0) {
            summary = new ActivitySummary(progressPoints.get(0).getDate(), progressPoints.get(progressPoints.size() - 1).getDate(), getActivityInfo(progressPoints));
        }

        return summary;
    }

    private List<ActivityInfo> getActivityInfo(List<Progress> progressPoints) {

        Map<ActivityType, Float> activityScoreMap = new HashMap<>();
        Map<ActivityType, Float> caloriesMap = new HashMap<>();
        Map<ActivityType, Float> distanceMap = new HashMap<>();
        Map<ActivityType, Float> stepsMap = new HashMap<>();
        Map<ActivityType, Float> pointsMap = new HashMap<>();
        Map<ActivityType, Float> intensityMap = new HashMap<>();

        for(int i = 0; i < progressPoints.size(); i++) {
            ActivityType type = progressPoints.get(i).getType();

            // Low-intensity sport is counted as general activity, so intensity 3 goes to
            // GENERAL_ACTIVITY while 4 stays GENERAL_SPORT. This is decided before any map update
            // so all six totals share one key.
            if (type == ActivityType.GENERAL_SPORT) {
                if (progressPoints.get(i).getIntensity() < 4) {
                    type = ActivityType.GENERAL_ACTIVITY;
                }
            }

            // Calculate activity score
            if (activityScoreMap.containsKey(type)) {
                // This map sums durations, and its key set alone decides which types appear in the
                // result.
                float duration = activityScoreMap.get(type);
                activityScoreMap.put(type, duration + progressPoints.get(i).getDuration());
            } else {
                activityScoreMap.put(type, progressPoints.get(i).getDuration());
            }

            // Calculate calories
            if (caloriesMap.containsKey(type)) {
                float cals = caloriesMap.get(type);
                caloriesMap.put(type, cals + progressPoints.get(i).getCalories());
            } else {
                caloriesMap.put(type, progressPoints.get(i).getCalories());
            }

            // Calculate distance
            if (distanceMap.containsKey(type)) {
                float dist = distanceMap.get(type);
                distanceMap.put(type, dist + progressPoints.get(i).getDistance());
            } else {
                distanceMap.put(type, progressPoints.get(i).getDistance());
            }

            // Calculate steps
            if (stepsMap.containsKey(type)) {
                float steps = stepsMap.get(type);
                stepsMap.put(type, steps + progressPoints.get(i).getSteps());
            } else {
                stepsMap.put(type, progressPoints.get(i).getSteps());
            }

            // Calculate activity points
            if (pointsMap.containsKey(type)) {
                float points = pointsMap.get(type);
                pointsMap.put(type, points + progressPoints.get(i).getPoints());
            } else {
                pointsMap.put(type, progressPoints.get(i).getPoints());
            }

            // Calculate intensity
            if(intensityMap.containsKey(type)) {
                float intensity = intensityMap.get(type);
                // Intensity is summed rather than averaged, so two epochs at intensity 5 give 10.
                intensityMap.put(type, intensity + (float) progressPoints.get(i).getIntensity());
            } else {
                intensityMap.put(type, (float) progressPoints.get(i).getIntensity());
            }
        }

        // There is one entry per distinct type, and their order follows HashMap iteration rather
        // than input order.
        List<ActivityInfo> info = new ArrayList<>();

        for(Map.Entry<ActivityType, Float> activity : activityScoreMap.entrySet()) {
            // Every map receives each key in the same loop pass, so these lookups always find a
            // value to unbox.
            float calories = caloriesMap.get(activity.getKey());
            float distance = distanceMap.get(activity.getKey());
            float steps = stepsMap.get(activity.getKey());
            float points = pointsMap.get(activity.getKey());
            float intensity = intensityMap.get(activity.getKey());
            info.add(new ActivityInfo(activity.getKey(), activity.getValue(), calories, distance, steps, points, intensity));
        }

        return info;
    }
}
