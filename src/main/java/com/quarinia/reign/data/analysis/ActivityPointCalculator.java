package com.quarinia.reign.data.analysis;

import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.data.api.objects.WorkoutCalculationConstants;
import com.quarinia.reign.data.models.Progress;
import com.quarinia.reign.enums.Gender;

public class ActivityPointCalculator {

    // Multiplier applied to the points of every epoch.
    public static final float EPOCH_MULTIPLIER = 1;

    private WorkoutCalculationConstants mConstants;

    /**
     * Height, weight and age are rounded to whole numbers before the constants are built.
     */
    public ActivityPointCalculator(User user) {
        mConstants = new WorkoutCalculationConstants(user.getGender() == Gender.MALE, Math.round(user.getHeight()), Math.round(user.getWeight()), Math.round(user.getAge()));
    }

    /**
     * The score is taken from the first threshold that is greater than the intensity. The result
     * is 0 for charging or non-use epochs, or when the intensity reaches every threshold.
     */
    public float calculateActivityPointsForProgressPoint(Progress progress) {
        float activityScore = 0;
        if(!progress.chargingOrNonuse()) { // Don't give points for non-active epochs.
            WorkoutCalculationConstants.ActivityConstants constants = mConstants.getActivityScoreData(progress.getType().getType());
            for(int i = 0; i < constants.thresholds.length; i++) {
                int threshold = constants.thresholds[i];
                if(progress.getIntensity() < threshold) {
                    activityScore = constants.scores[i];
                    break;
                }
            }
        }
        return EPOCH_MULTIPLIER * activityScore;
    }
}
