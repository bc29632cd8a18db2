/*
 * Holds one recorded epoch of activity data: a raw activity code, a timestamp, intensity, flag
 * bits and the measured calories, distance, steps and points, plus a sleep category that starts as
 * AWAKE. The flag bits are tested with masks to report charging, heart-rate and non-use states.
 * getType maps the raw code to an ActivityType. toCloudEpoch copies every value into a
 * ReignCloudEpoch, shifting the timestamp back by a given number of days.
 */
package com.quarinia.reign.data.models;

import com.ixmezo.bcreign.lib.service.HardwareBcReignService;
import com.quarinia.reign.api.objects.ReignCloudEpoch;
import com.quarinia.reign.enums.ActivityType;
import com.quarinia.reign.enums.SleepCategory;

import org.joda.time.DateTime;

public class Progress {
    private static String TAG = "Progress";

    // Flag bit marking non-use
    private static int FLAG_NON_USE = 0x4;
    /**
     * Ten seconds is also the fallback that getDuration returns when the stored duration is zero.
     */
    public static int SECONDS_PER_EPOCH = 10;

    private int activity;
    private DateTime date;
    private int intensity;
    private float duration;
    private int flags;
    private float calories;
    private float distance;
    private float steps;
    private float points;

    private SleepCategory sleepCategory = SleepCategory.AWAKE;
    /**
     * Public and mutable, so callers can set it directly without a setter; it starts as false.
     */
    public boolean isSleepPeriod = false;

 
    /**
     * Any bit shared with the charging mask counts, because the masked value only has to be
     * nonzero.
     */
    public boolean isCharging() {
        return (flags & HardwareBcReignService.ERA_FLAG_CHARGING) != 0;
    }
    
    /**
     * Each mask must match in full, since the masked value is compared with the mask itself. The
     * result is true when either the charging test or the non-use test passes. toCloudEpoch sends
     * this combined value as the epoch's non-use state, so a charging epoch is also reported as
     * non-use.
     */
    public boolean chargingOrNonuse() {
        return ((getFlags() & HardwareBcReignService.ERA_FLAG_CHARGING) == HardwareBcReignService.ERA_FLAG_CHARGING) || ((getFlags() & FLAG_NON_USE) == FLAG_NON_USE);
    }
    
    public boolean isHeartRate() {
        return (flags & HardwareBcReignService.ERA_FLAG_HEART_RATE) != 0;
    }

    public boolean isNonUse() {
        return (flags & FLAG_NON_USE) != 0;
    }

    @Override
    public String toString() {
        // The label "Strides" is followed by the steps value.
        return String.format("[Activity %d, Date %s, Intensity %d, Strides %f, Flags %d]",
                activity, date.toString(), intensity, steps, flags);
    }

    public int getActivity() {
        return activity;
    }

    public void setActivity(int activity) {
        this.activity = activity;
    }

    public DateTime getDate() {
        return date;
    }

    public void setDate(DateTime date) {
        this.date = date;
    }

    public int getIntensity() {
        return intensity;
    }

    public void setIntensity(int intensity) {
        this.intensity = intensity;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }
    
    public int getFlags() {
        return this.flags;
    }
    
    public void setFlags(int flags) {
        this.flags = flags;
    }
    
    public void setCalories(float calories) {
        this.calories = calories;
    }
    
    public float getCalories() {
        return this.calories;
    }
    
    public void setDistance(float distance) {
        this.distance = distance;
    }
    
    public float getDistance() {
        return this.distance;
    }

    /**
     * The activity code is matched against each type's raw value. A code with no match gives
     * UNKNOWN.
     */
    public ActivityType getType() {
        return ActivityType.getTypeFromValue(getActivity());
    }
    
    public float getSteps() {
        return this.steps;
    }
    
    public void setSteps(float steps) {
        this.steps = steps;
    }

    public float getPoints() {
        return this.points;
    }

    public void setPoints(float points) {
        this.points = points;
    }

    /**
     * A duration of exactly 0, including the unset default, is reported as 10 seconds. Any other
     * value, negative ones included, is returned unchanged.
     */
    public float getDuration() {
        return this.duration != 0 ? this.duration : 10f;
    }

    public SleepCategory getSleepCategory() {
        return sleepCategory;
    }

    public void setSleepCategory(SleepCategory sleepCategory) {
        this.sleepCategory = sleepCategory;
    }

    /**
     * Duration is read through getDuration, so a zero duration is sent as 10.
     */
    public ReignCloudEpoch toCloudEpoch (int minusDays) {
        ReignCloudEpoch epoch = new ReignCloudEpoch();
        epoch.setCalories(this.getCalories());
        epoch.setCharging(this.isCharging());
        epoch.setDemicycles(this.getSteps());
        epoch.setDistance(this.getDistance());
        epoch.setDuration(this.getDuration());
        epoch.setIntensity(this.getIntensity());
        epoch.setNonUse(this.chargingOrNonuse());
        epoch.setScore(this.getPoints());
        epoch.setType(this.getActivity());
        // The date is moved back minusDays days, and its milliseconds are then divided down to
        // whole Unix seconds, with the remainder dropped. For example, a UTC date 86,400,500 ms
        // after the epoch with minusDays 1 becomes 500 ms, which gives time 0.
        epoch.setTime((int)(this.getDate().minusDays(minusDays).getMillis()/1000L));

        return epoch;
    }

}
