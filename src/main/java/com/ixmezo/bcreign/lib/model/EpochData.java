package com.ixmezo.bcreign.lib.model;

import com.ixmezo.bcreign.lib.enums.ActivityType;

/**
 * Structure that contain the epoch intensity and activity value
 */
@SuppressWarnings("WeakerAccess")
public class EpochData {

    /**
     * The interpreted activity from the signal processing
     */
    final public ActivityType activity;


    /**
     * The epoch intensity
     */
    final public int intensity;

    @Override
    public String toString() {
        // Prints the enum name, for example "WALK: 42". A null activity prints "null".
        return String.format("%s: %d", activity, intensity);
    }

    /**
     * Both fields are final and set only here.
     */
    public EpochData(ActivityType activity, int intensity) {
        this.activity = activity;
        this.intensity = intensity;
    }
}
