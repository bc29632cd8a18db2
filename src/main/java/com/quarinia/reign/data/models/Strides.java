/*
 * Holds walk and run stride counts for one date. The constructor takes walk before run, which is
 * the reverse of the field order.
 */
package com.quarinia.reign.data.models;

import org.joda.time.DateTime;

/**
 * Data holder for strides
 */
public class Strides {

    private DateTime date;
    private int run;
    private int walk;
    
    public Strides(DateTime date, int walk, int run) {
        this.date = date;
        this.walk = walk;
        this.run = run;
    }

    public DateTime getDate() {
        return date;
    }

    public int getWalk() {
        return walk;
    }

    public int getRun() {
        return run;
    }
}
