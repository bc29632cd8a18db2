/*
 * Turns the step count of one progress epoch into a distance: the user's height times a stride
 * factor times the steps. The factor comes from WorkoutCalculationConstants, which the constructor
 * builds from the user's gender and rounded height, weight and age. Within that, the factor is
 * chosen by activity type and by the epoch's intensity band.
 */
package com.quarinia.reign.data.analysis;

import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.data.api.objects.WorkoutCalculationConstants;
import com.quarinia.reign.data.models.Progress;
import com.quarinia.reign.enums.ActivityType;
import com.quarinia.reign.enums.Gender;

public class DistanceCalculator {


    // Fields
    private float mHeight;
    private WorkoutCalculationConstants mConstants;



    // Init

    public
    DistanceCalculator(User user) {
        mHeight = user.getHeight();
        mConstants = new WorkoutCalculationConstants(user.getGender() == Gender.MALE, Math.round(user.getHeight()),
                Math.round(user.getWeight()), Math.round(user.getAge()));
    }



    



    // Public

    public float
    calculateDistanceInProgressPoint(Progress progress) {
        float stepScaler = 0;
        ActivityType type = progress.getType();
        if (type == ActivityType.WALK || type == ActivityType.RUN || type == ActivityType.GENERAL_SPORT
                || type == ActivityType.GENERAL_ACTIVITY) {
            WorkoutCalculationConstants.ActivityConstants s = mConstants.getActivityScoreData(type.getType());
            // Takes the factor of the first threshold the intensity is below, so thresholds {0.3,
            // 0.6} with intensity 0.45 pick distances[1]. An intensity at or above every
            // threshold, or any other activity type, leaves the factor at 0, and the distance is
            // then 0.
            for (int i = 0; i < s.distanceThresholds.length; i++) {
                if (progress.getIntensity() < s.distanceThresholds[i]) {
                    stepScaler = s.distances[i];
                    break;
                }
            }
        }
        return mHeight * stepScaler * progress.getSteps();
    }
    
   
}
