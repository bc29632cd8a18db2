/*
 * Holds one activity epoch as exchanged with the cloud API and converts between it and the local
 * Progress model. toProgress maps the fields across and packs the charging and non-use booleans
 * into one flag int through getFlags. progressToEpochs goes the other way for a whole list. Time
 * is stored as whole seconds and turned into milliseconds for DateTime.
 */
package com.quarinia.reign.api.objects;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.quarinia.reign.data.models.Progress;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class ReignCloudEpoch {
    /**
     * Bit values ORed together by getFlags: charging is 1 and non-use is 4.
     */
    public static int ERA_FLAG_CHARGING = 1;
    private static int FLAG_NON_USE = 4;


    @Expose
    private long id;
    /**
     * Whole seconds; toProgress and the uploader multiply by 1000 to get milliseconds.
     */
    @Expose
    private int time;
    @Expose
    private double duration;
    @Expose
    private int type;
    @Expose
    private int intensity;
    @Expose
    private double score;
    @Expose
    private double calories;
    @Expose
    private double demicycles;
    @Expose
    private double distance;
    @Expose
    private boolean charging;
    @Expose
    private boolean nonUse;


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIntensity() {
        return intensity;
    }

    public void setIntensity(int intensity) {
        this.intensity = intensity;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public double getCalories() {
        return calories;
    }

    public void setCalories(double calories) {
        this.calories = calories;
    }

    public double getDemicycles() {
        return demicycles;
    }

    public void setDemicycles(double demicycles) {
        this.demicycles = demicycles;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public boolean isCharging() {
        return charging;
    }

    public void setCharging(boolean charging) {
        this.charging = charging;
    }

    public boolean isNonUse() {
        return nonUse;
    }

    public void setNonUse(boolean nonUse) {
        this.nonUse = nonUse;
    }

    /**
     * Both flags set gives 4 | 1 = 5; only non-use gives 4; neither gives 0.
     */
    public int getFlags() {
        int flags = 0;
        int flagVal;
        flagVal = (isNonUse()) ? FLAG_NON_USE: 0;
        flags = flags | flagVal;
        flagVal = (isCharging()) ? ERA_FLAG_CHARGING: 0;
        flags = flags | flagVal;
        return flags;

    }

    /**
     * Doubles are narrowed to float; demicycles become steps, score becomes points and type
     * becomes activity.
     */
    public Progress toProgress() {
        Progress epoch = new Progress();
        epoch.setCalories((float) getCalories());
        epoch.setFlags(getFlags());
        epoch.setSteps((float) getDemicycles());
        epoch.setDistance((float) getDistance());
        epoch.setIntensity(getIntensity());
        epoch.setPoints((float) getScore());
        epoch.setActivity(getType());
        // Casting to long before multiplying avoids int overflow: 1,600,000,000 seconds times 1000
        // exceeds the int range.
        epoch.setDate(new DateTime((long) getTime() * 1000));
        return epoch;
    }

    /**
     * Builds a new list in input order with one epoch per Progress; an empty input gives an empty
     * list.
     */
    public static List<ReignCloudEpoch> progressToEpochs(List<Progress> progressList) {
        List<ReignCloudEpoch> epochList = new ArrayList<>();
        for (Progress progress : progressList) {
            epochList.add(progress.toCloudEpoch(0));
        }
        return epochList;
    }

    @Override
    public String toString() {
        // A plain Gson instance ignores @Expose and skips static fields, so the JSON holds every
        // instance field and neither flag constant.
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
