/*
 * Records one sleep session as a start and end time with deep, restless and awake durations.
 * append grows a session with a later one by taking that session's end and adding its three
 * durations. Under Gson only deepDuration is written, under the key "duration". The restless and
 * awake values are transient, so Gson skips them.
 */
package com.quarinia.reign.data.models;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

/**
 * Duration of sleep session (Deep and Restless)
 */
public class Sleep {
    private boolean primary;

    private DateTime start;
    private DateTime end;
    /**
     * The serialized "duration" holds only the deep value, not the total.
     */
    @SerializedName("duration") private float deepDuration;
    transient private float restlessDuration;
    transient private float awakeDuration;
    
    public Sleep(){}
    
    public Sleep(DateTime start, DateTime end) {
        this.start = start;
        this.end = end;
    }

    public Sleep(DateTime start, DateTime end, float deep, float restless, float awake) {
        this.start = start;
        this.end = end;
        this.deepDuration = deep;
        this.restlessDuration = restless;
        this.awakeDuration = awake;
    }

    public DateTime getStart() {
        return start;
    }

    public DateTime getEnd() {
        return end;
    }

    /**
     * This session keeps its own start and takes the other session's end, so the other session is
     * expected to come later. Durations add: deep 1200 plus 600 gives 1800. The primary flag of
     * the appended session is not copied.
     */
    public void append(Sleep sleep) {
        end = sleep.getEnd();
        deepDuration = deepDuration + sleep.getDeepDuration();
        restlessDuration = restlessDuration + sleep.getRestlessDuration();
        awakeDuration = awakeDuration + sleep.getAwakeDuration();
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public float getDeepDuration() {
        return deepDuration;
    }

    public void setDeepDuration(float deepDuration) {
        this.deepDuration = deepDuration;
    }

    public float getRestlessDuration() {
        return restlessDuration;
    }

    public void setRestlessDuration(float restlessDuration) {
        this.restlessDuration = restlessDuration;
    }

    public float getAwakeDuration() {
        return awakeDuration;
    }

    public void setAwakeDuration(float awakeDuration) {
        this.awakeDuration = awakeDuration;
    }

    /**
     * Awake time is left out. For example, deep 1200, restless 300 and awake 100 give 1500 here,
     * and 1600 from getTotalSleepAndAwakeDuration.
     */
    public float getTotalSleepDuration() {
        return deepDuration + restlessDuration;
    }

    public float getTotalSleepAndAwakeDuration() {
        return deepDuration + restlessDuration + awakeDuration;
    }
}
