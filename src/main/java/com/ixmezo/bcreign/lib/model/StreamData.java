package com.ixmezo.bcreign.lib.model;

import com.ixmezo.bcreign.lib.enums.ActivityType;

/**
 * Structure given to the streaming callback
 */
public class StreamData {
    /**
     * The most recent epoch number for the stream data
     */
    public int epochNumber;

    /**
     * Flags of the streaming data
     */
    public int flags;

    /**
     * The epoch intensity
     */
    public int intensity;

    /**
     * The activity predicted by the pod
     */
    public ActivityType activity;

    /**
     * Like the other fields, it has no constructor value and stays null until assigned.
     */
    public StrideData strideData;
}
