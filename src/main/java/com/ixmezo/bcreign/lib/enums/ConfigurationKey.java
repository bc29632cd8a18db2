/*
 * Lists the pod's configuration parameters, each paired with the default int that getDefaultValue
 * returns, grouped by use: epoch and era lengths, activity thresholds, per-activity classification
 * limits for walking, running, swimming and cycling, a ladder of sixteen level thresholds,
 * tap-detection settings and three offsets.
 */
package com.ixmezo.bcreign.lib.enums;

/**
 * Keys used to set the pod configuration parameters - MODIFY WITH CAUTION!
 */
@SuppressWarnings("unused")
public enum ConfigurationKey {
    EPOCH_LENGTH(250),
    ERA_LENGTH(15),

    AC_HIGH_ACTIVITY_LEVEL(90),
    AC_LOW_ACTIVITY_LEVEL(20),
    AC_POS_THRESH(35),
    AC_NEG_THRESH(29),

    MOVEMENT_THRESH(10),
    TIME_LOCKOUT_VERTICAL(12),
    TIME_LOCKOUT_FORWARD(12),

    WALKING_EPOCH_MEAN_MIN(10),
    WALKING_EPOCH_MEAN_MAX(50),
    WALKING_EPOCH_MAX_MAX(165),
    WALKING_INTENSITY_DIFF_FWD_MAX(590),
    WALKING_INTENSITY_DIFF_LAT_MAX(1100),
    WALKING_INTENSITY_DIFF_DIFF_MAX(500),

    RUNNING_EPOCH_MEAN_MIN(35),
    RUNNING_EPOCH_MAX_MIN(90),
    RUNNING_LAT_INTENSITY_MIN(2000),
    RUNNING_CYCLE_COUNT_X_MIN(10),

    SWIM_EPOCH_MEAN_MIN(35),
    SWIM_EPOCH_MEAN_MAX(90),
    SWIM_EPOCH_MAX_MIN(110),
    SWIM_INTENSITY_DIFF_FWD_MIN(1400),
    SWIM_INTENSITY_DIFF_LAT_MIN(1800),
    SWIM_INTENSITY_DIFF_DIFF_MIN(70),
    SWIM_CYCLE_COUNT_X_MAX(11),

    BIKE_EPOCH_MEAN_MIN(25),
    BIKE_EPOCH_MEAN_MAX(58),
    BIKE_EPOCH_MAX_MIN(50),
    BIKE_LAT_INTENSITY_MAX(1500),
    /**
     * These three defaults are negative, so any encoding of the values must handle signed ints.
     */
    BIKE_INTENSITY_DIFF_FWD_MIN(-200),
    BIKE_INTENSITY_DIFF_LAT_MIN(-400),
    BIKE_INTENSITY_DIFF_DIFF_MIN(200),

    /**
     * The sixteen level thresholds rise with index: from 28 they step by 11 up to 160 (28, 39,
     * ..., 160), then by 20 to 180 and 200; THRESH00 is 0.
     */
    AC_LEVEL_THRESH00(0),
    AC_LEVEL_THRESH01(28),
    AC_LEVEL_THRESH02(39),
    AC_LEVEL_THRESH03(50),
    AC_LEVEL_THRESH04(61),
    AC_LEVEL_THRESH05(72),
    AC_LEVEL_THRESH06(83),
    AC_LEVEL_THRESH07(94),
    AC_LEVEL_THRESH08(105),
    AC_LEVEL_THRESH09(116),
    AC_LEVEL_THRESH10(127),
    AC_LEVEL_THRESH11(138),
    AC_LEVEL_THRESH12(149),
    AC_LEVEL_THRESH13(160),
    AC_LEVEL_THRESH14(180),
    AC_LEVEL_THRESH15(200),

    THRESH_TAP(24),
    DURATION(80),
    LATENCY(80),
    WINDOW(255),
    TAP_AXIS(1),

    OFFSET_X(0),
    OFFSET_Y(0),
    OFFSET_Z(0);

    /**
     * Set once by the constructor from the value in each constant's declaration.
     */
    private final int defaultValue;

    ConfigurationKey(int defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Returns the declared default, for example EPOCH_LENGTH gives 250 and
     * BIKE_INTENSITY_DIFF_FWD_MIN gives -200.
     */
    public int getDefaultValue(){return defaultValue;}
}
