/*
 * Gathers one day's history: a chart, a go-zone score, an activity goal, sleeps and per-type
 * activity totals, with the date bound to the JSON key userDate.
 */
package com.quarinia.reign.models.history;

import com.google.gson.annotations.SerializedName;
import com.quarinia.reign.data.models.ActivityInfo;
import com.quarinia.reign.data.models.Sleep;
import com.quarinia.reign.enums.ActivityType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.LocalDate;

public class Summary {

    private Chart chart;
    private int goZoneScore;
    /**
     * Kept as an int here, whereas Goal holds its activity goal as a double.
     */
    private int activityGoal;
    private List<Sleep> sleeps;
    /**
     * Unlike ChartPoint's map, this one has no initial value, so getActivities returns null until
     * setActivities is called.
     */
    private HashMap<ActivityType, ActivityInfo> activities;
    @SerializedName("userDate")
    private LocalDate date;

    /**
     * Default constructor used for parsing
     */
    public Summary () {
        // Both constructors create the sleep list, so getSleeps returns an empty list rather than
        // null until setSleeps replaces it.
        sleeps = new ArrayList<>();
    }


    public Summary(LocalDate date) {
        sleeps = new ArrayList<>();
        this.date = date;
    }

    public Chart getChart() {
        return chart;
    }

    public void setChart(Chart chart) {
        this.chart = chart;
    }

    public int getGoZoneScore() {
        return goZoneScore;
    }

    public void setGoZoneScore(int goZoneScore) {
        this.goZoneScore = goZoneScore;
    }

    public HashMap<ActivityType, ActivityInfo> getActivities() {
        return activities;
    }

    public void setActivities(HashMap<ActivityType, ActivityInfo> activities) {
        this.activities = activities;
    }

    public List<Sleep> getSleeps() {
        return sleeps;
    }

    public void setSleeps(List<Sleep> sleeps) {
        this.sleeps = sleeps;
    }

    public int getActivityGoal() {
        return activityGoal;
    }

    public void setActivityGoal(int activityGoal) {
        this.activityGoal = activityGoal;
    }

    public void setDate(LocalDate date) {
        this.date = date;
    }

    public LocalDate getDate() {
        return date;
    }
}
