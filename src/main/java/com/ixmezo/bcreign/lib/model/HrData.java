package com.ixmezo.bcreign.lib.model;

/**
 * Structure that contain the Heart Rate Data - provided by an external device
 */
@SuppressWarnings("unused")
public class HrData {
    /**
     * The heart beat per minute rate provided by the external HR sensor
     */
    public int heartRate;

    /**
     * RR interval as provided by the external HR sensor
     */
    public int rrInterval;

    /**
     * No unit conversion or range check is done. Both values are stored as given.
     */
    public HrData(int heartRate, int rrInterval) {
        this.heartRate = heartRate;
        this.rrInterval = rrInterval;
    }
}
