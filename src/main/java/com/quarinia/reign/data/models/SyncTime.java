/*
 * Wraps one sync timestamp, which the constructor sets and getTime returns.
 */
package com.quarinia.reign.data.models;

import org.joda.time.DateTime;

/**
 * Simple holder of sync time
 */
public class SyncTime {
    private DateTime time;


    public SyncTime(DateTime time) {
        this.time = time;
    }

    public DateTime getTime() {
        return time;
    }

}
