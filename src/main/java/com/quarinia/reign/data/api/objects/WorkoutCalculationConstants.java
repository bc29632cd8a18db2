/*
 * Builds per-activity lookup tables of thresholds, scores and calories for each of the eight
 * Workout types. WALKING, RUNNING, SPORTS and GENERAL also get distance tables, chosen by sex. The
 * tables are built once in the constructor, stored in an EnumMap, and read through
 * getActivityScoreData. The public constructor also stores age, height and weight alongside the
 * sex flag.
 */
package com.quarinia.reign.data.api.objects;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class WorkoutCalculationConstants {
    public static final int EPOCHS_PER_ERA = 15;
    /**
     * Length of every thresholds, scores and calories array. toString loops over it, so each of
     * those arrays must have at least this many entries. Distance arrays have two or three entries
     * and are not covered by it.
     */
    public static final int NLEVELS = 3;
    private static final String TAG = WorkoutCalculationConstants.class.getSimpleName();
    /**
     * Filled once in the private constructor with one entry per Workout type.
     */
    private Map<Workout.Type, ActivityConstants> activityData = null;
    private int mAge;
    private int mHeight;
    private int mWeight;
    private boolean mIsMale;

    /**
     * A non-static inner class with a private constructor, so instances exist only as created by
     * the outer class.
     */
    public class ActivityConstants {
        /**
         * In every type the last threshold is Integer.MAX_VALUE, so the top band has no upper
         * limit. The same holds for distanceThresholds.
         */
        public int[] thresholds;
        public float[] scores;
        /**
         * Left null for BIKING, SWIMMING, SLEEP and SEDENTARY, so readers must check for null.
         * When set, distances has as many entries as distanceThresholds.
         */
        public float[] distances = null;
        public int[] distanceThresholds = null;
        public float[] calories;

        /**
         * All fields are first reset to null; each case then fills its arrays and returns. The
         * default branch leaves everything null, but every Type constant has its own case.
         */
        private ActivityConstants(Workout.Type activity, boolean male) {
            this.thresholds = null;
            this.scores = null;
            this.distances = null;
            this.distanceThresholds = null;
            this.calories = null;
            switch (activity) {
                case WALKING:
                    this.thresholds = new int[]{1, 3, Integer.MAX_VALUE};
                    this.scores = new float[]{0.83f, 1.11f, 1.38f};
                    this.calories = new float[]{3.0f, 4.0f, 5.0f};
                    this.distanceThresholds = new int[]{2, Integer.MAX_VALUE};
                    // male picks the first array. WALKING, SPORTS and GENERAL share these same two
                    // pairs of values.
                    this.distances = male ? new float[]{0.375f, 0.434f} : new float[]{0.372f, 0.425f};
                    return;
                case RUNNING:
                    this.thresholds = new int[]{8, 10, Integer.MAX_VALUE};
                    this.scores = new float[]{2.27f, 2.55f, 2.96f};
                    this.calories = new float[]{9.8f, 11.0f, 12.8f};
                    this.distanceThresholds = new int[]{8, 10, Integer.MAX_VALUE};
                    this.distances = male ? new float[]{0.5f, 0.62f, 0.7f} : new float[]{0.51f, 0.63f, 0.71f};
                    return;
                case BIKING:
                    this.thresholds = new int[]{3, 6, Integer.MAX_VALUE};
                    this.scores = new float[]{1.33f, 1.85f, 2.3f};
                    this.calories = new float[]{5.5f, 8.0f, 10.0f};
                    return;
                case SWIMMING:
                    this.thresholds = new int[]{4, 7, Integer.MAX_VALUE};
                    this.scores = new float[]{1.11f, 1.33f, 1.91f};
                    this.calories = new float[]{5.5f, 7.5f, 9.8f};
                    return;
                case SPORTS:
                    this.thresholds = new int[]{2, 4, Integer.MAX_VALUE};
                    this.scores = new float[]{0.91f, 1.38f, 1.8f};
                    this.calories = new float[]{3.3f, 5.0f, 6.5f};
                    this.distanceThresholds = new int[]{2, Integer.MAX_VALUE};
                    this.distances = male ? new float[]{0.375f, 0.434f} : new float[]{0.372f, 0.425f};
                    return;
                case SLEEP:
                    // SLEEP and SEDENTARY score zero at every level, and their calories are the
                    // same across all three levels: 0.95 for SLEEP and 1.2 for SEDENTARY.
                    this.thresholds = new int[]{0, 0, Integer.MAX_VALUE};
                    this.scores = new float[]{0.0f, 0.0f, 0.0f};
                    this.calories = new float[]{0.95f, 0.95f, 0.95f};
                    return;
                case SEDENTARY:
                    this.thresholds = new int[]{0, 0, Integer.MAX_VALUE};
                    this.scores = new float[]{0.0f, 0.0f, 0.0f};
                    this.calories = new float[]{1.2f, 1.2f, 1.2f};
                    return;
                case GENERAL:
                    this.thresholds = new int[]{1, 2, Integer.MAX_VALUE};
                    this.scores = new float[]{0.42f, 0.5f, 0.69f};
                    this.calories = new float[]{1.5f, 1.8f, 2.5f};
                    this.distanceThresholds = new int[]{2, Integer.MAX_VALUE};
                    this.distances = male ? new float[]{0.375f, 0.434f} : new float[]{0.372f, 0.425f};
                    return;
                default:
                    return;
            }
        }

        /**
         * Prints only thresholds and scores, NLEVELS entries each.
         */
        @Override
        public String toString() {
            String result = "Thresholds: ";
            for (int i = 0; i < NLEVELS; i++) {
                result = result + this.thresholds[i] + " ";
            }
            result = result + "\nPoints: ";
            for (int i2 = 0; i2 < NLEVELS; i2++) {
                result = result + this.scores[i2] + " ";
            }
            return result + "\n";
        }
    }

    /**
     * Builds a HashMap with all eight types and copies it into an EnumMap. The EnumMap copy
     * constructor needs a non-empty map when given a non-EnumMap, and these eight entries satisfy
     * that.
     */
    private WorkoutCalculationConstants(boolean isMale) {
        Map<Workout.Type, ActivityConstants> hash = new HashMap<>();
        hash.put(Workout.Type.WALKING, new ActivityConstants(Workout.Type.WALKING, isMale));
        hash.put(Workout.Type.RUNNING, new ActivityConstants(Workout.Type.RUNNING, isMale));
        hash.put(Workout.Type.BIKING, new ActivityConstants(Workout.Type.BIKING, isMale));
        hash.put(Workout.Type.SWIMMING, new ActivityConstants(Workout.Type.SWIMMING, isMale));
        hash.put(Workout.Type.SPORTS, new ActivityConstants(Workout.Type.SPORTS, isMale));
        hash.put(Workout.Type.SLEEP, new ActivityConstants(Workout.Type.SLEEP, isMale));
        hash.put(Workout.Type.SEDENTARY, new ActivityConstants(Workout.Type.SEDENTARY, isMale));
        hash.put(Workout.Type.GENERAL, new ActivityConstants(Workout.Type.GENERAL, isMale));
        this.activityData = new EnumMap<>(hash);
    }

    /**
     * Chains to the private constructor first, so the tables exist before the profile fields are
     * assigned.
     */
    public WorkoutCalculationConstants(boolean male, int height, int weight, int age) {
        this(male);
        this.mAge = age;
        this.mHeight = height;
        this.mWeight = weight;
        this.mIsMale = male;
    }

    /**
     * Non-null for any of the eight types, since all are inserted. A null key returns null from
     * the EnumMap.
     */
    public ActivityConstants getActivityScoreData(Workout.Type ws) {
        return this.activityData.get(ws);
    }
}
