/*
 * Estimates the calories burned in each 10-second progress point for one user. The constructor
 * works out a basal metabolic rate from gender, weight, height and age, using separate
 * coefficients for men and women, and scales it down to a per-epoch factor.
 * calculateCaloriesInProgressPoint then picks an activity calorie value from threshold tables for
 * the point's activity type and intensity, and multiplies it by that factor. Build one instance
 * per user and call it for each point.
 */
package com.quarinia.reign.data.analysis;

import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.data.api.objects.WorkoutCalculationConstants;
import com.quarinia.reign.data.models.Progress;
import com.quarinia.reign.enums.Gender;

public class CalorieCalculator {

    public static final float FEMALE_AGE_MODIFIER = 4.68f;
    public static final float MALE_AGE_MODIFIER = 6.76f;
    public static final float FEMALE_HEIGHT_MODIFIER = 1.85f;
    public static final float MALE_HEIGHT_MODIFIER = 5f;
    public static final float FEMALE_WEIGHT_MODIFIER = 9.56f;
    public static final float MALE_WEIGHT_MODIFIER = 13.75f;
    public static final float FEMALE_OFFSET = 655f;
    public static final float MALE_OFFSET = 66f;
    /**
     * 24 × 60 × 60 / 10 = 8640 epochs in a day, used to spread the daily BMR over single epochs.
     */
    public static final float BMR_PER_EPOCH_CONSTANT = 24f * 60 * 60 / 10; // 10 seconds per epoch

    private User mUser;
    private WorkoutCalculationConstants mConstants;

    private float caloriePerEpochModifier;
    private float mBmr;

    public CalorieCalculator(User user) {
        mUser = user;
        mConstants = new WorkoutCalculationConstants(mUser.getGender() == Gender.MALE, Math.round(mUser.getHeight()), Math.round(user.getWeight()), Math.round(user.getAge()));

        // If the gender is neither MALE nor FEMALE, mBmr stays 0, so every point later gets 0
        // calories.
        switch (mUser.getGender()) {
            case MALE:
                // Height is multiplied by 100 before its coefficient is applied, so 1.8 becomes
                // 180.
                mBmr = MALE_WEIGHT_MODIFIER * mUser.getWeight() +
                        MALE_HEIGHT_MODIFIER * mUser.getHeight() * 100 -
                        MALE_AGE_MODIFIER * mUser.getAge() +
                        MALE_OFFSET;
                break;
            case FEMALE:
                mBmr = FEMALE_WEIGHT_MODIFIER * mUser.getWeight() +
                        FEMALE_HEIGHT_MODIFIER * mUser.getHeight() * 100 -
                        FEMALE_AGE_MODIFIER * mUser.getAge() +
                        FEMALE_OFFSET;
                break;
        }

        // Per-epoch share of the daily BMR; for example, an mBmr of 1728 gives 1728 / 8640 = 0.2.
        caloriePerEpochModifier = mBmr / BMR_PER_EPOCH_CONSTANT * 1;
    }

    public float calculateCaloriesInProgressPoint(Progress progress) {
        float activityCalories = 0.0f;

        WorkoutCalculationConstants.ActivityConstants constants = mConstants.getActivityScoreData(progress.getType().getType());

        // Thresholds are scanned in order and the first one above the intensity picks the calorie
        // value. If the intensity is at or above every threshold, activityCalories stays 0.
        for (int i = 0; i < constants.thresholds.length; ++i) {
            if (progress.getIntensity() < constants.thresholds[i]) {
                activityCalories = constants.calories[i];
                break;
            }
        }

        return caloriePerEpochModifier * activityCalories;
    }

    public float getBmr() {
        return mBmr;
    }
}
