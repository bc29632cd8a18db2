package com.ixmezo.bcreign.lib.enums;

/**
 * Enumeration of possible activities
 */
public enum ActivityType {
    UNKNOWN, // This one should not happen
    WALK,
    RUN,
    SWIM,
    CYCLE,
    GENERAL_SPORT,
    GENERAL_ACTIVITY,
    SEDENTARY,
    SLEEP;

    /**
     * Get the enum constant based on its ordinal.
     *
     * @param ordinal
     *            The ordinal for which to return the enum type
     */
    public static ActivityType get(int ordinal) {
        // Throws ArrayIndexOutOfBoundsException for an ordinal below 0 or above 8.
        return ActivityType.values()[ordinal];
    }
}
