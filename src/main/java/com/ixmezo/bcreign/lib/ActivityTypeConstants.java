/*
 * Gives each ActivityType its ordinal as an int constant, so these values follow the enum's
 * declaration order: UNKNOWN, declared first at 0, has no constant here, WALK is 1 and SLEEP is 8.
 */
package com.ixmezo.bcreign.lib;

import com.ixmezo.bcreign.lib.enums.ActivityType;

/**
 * Utility class to be able to access quickly the ordinals of the ActivityType
 */
public class ActivityTypeConstants {
    /**
     * The initializer calls ordinal(), so these are not compile-time constants and cannot serve as
     * switch case labels; reordering ActivityType silently changes every value.
     */
    public static final int SLEEP = ActivityType.SLEEP.ordinal();
    public static final int WALK = ActivityType.WALK.ordinal();
    public static final int RUN = ActivityType.RUN.ordinal();
    public static final int SWIM = ActivityType.SWIM.ordinal();
    public static final int CYCLE = ActivityType.CYCLE.ordinal();
    public static final int GENERAL_SPORT = ActivityType.GENERAL_SPORT.ordinal();
    public static final int GENERAL_ACTIVITY = ActivityType.GENERAL_ACTIVITY.ordinal();
    public static final int SEDENTARY = ActivityType.SEDENTARY.ordinal();
}
