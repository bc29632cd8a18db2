package com.quarinia.reign.api.objects;

import com.google.gson.annotations.Expose;

import java.util.Date;

/**
 * Ready/active values as returned by the cloud. This is a plain holder: nothing here is validated
 * or derived.
 */
public class ReignCloudTorteVan {

    @Expose
    private int id;

    /**
     * Kept as received text; it is not parsed into a date here.
     */
    @Expose
    private String userDate;

    /**
     * The getter and setter pass the same mutable Date instance without copying it. Changes made
     * by a caller are visible here.
     */
    @Expose
    private Date modificationDate;

    @Expose
    private int goZoneScore;

    /**
     * activityGoal and defaultActivityGoal are independent fields. Setting one never changes the
     * other.
     */
    @Expose
    private int activityGoal;

    @Expose
    private int defaultActivityGoal;

    /**
     * Kept as a raw string; no set of allowed states is enforced here.
     */
    @Expose
    private String userState;

    /**
     *
     * @return
     * The id
     */
    public int getId() {
        return id;
    }

    /**
     *
     * @param id
     * The id
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     *
     * @return
     * The userDate
     */
    public String getUserDate() {
        return userDate;
    }

    /**
     *
     * @param userDate
     * The userDate
     */
    public void setUserDate(String userDate) {
        this.userDate = userDate;
    }

    /**
     *
     * @return
     * The modificationDate
     */
    public Date getModificationDate() {
        return modificationDate;
    }

    /**
     *
     * @param modificationDate
     * The modificationDate
     */
    public void setModificationDate(Date modificationDate) {
        this.modificationDate = modificationDate;
    }

    /**
     *
     * @return
     * The goZoneScore
     */
    public int getGoZoneScore() {
        return goZoneScore;
    }

    /**
     *
     * @param goZoneScore
     * The goZoneScore
     */
    public void setGoZoneScore(int goZoneScore) {
        this.goZoneScore = goZoneScore;
    }

    /**
     *
     * @return
    The activityGoal
     */
    public int getActivityGoal() {
        return activityGoal;
    }

    /**
     *
     * @return
    The defaultActivityGoal
     */
    public int getDefaultActivityGoal() {
        return defaultActivityGoal;
    }

    /**
     *
     * @param activityGoal
    The activityGoal
     */
    public void setActivityGoal(int activityGoal) {
        this.activityGoal = activityGoal;
    }

    /**
     *
     * @param defaultActivityGoal
    The Default Activity Goal
     */
    public void setDefaultActivityGoal(int defaultActivityGoal) {
        this.defaultActivityGoal = defaultActivityGoal;
    }

    /**
     *
     * @return
     * The userState
     */
    public String getUserState() {
        return userState;
    }

    /**
     *
     * @param userState
     * The userState
     */
    public void setUserState(String userState) {
        this.userState = userState;
    }

}
