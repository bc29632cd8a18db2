/*
 * Records one day's activity score against a target. didAchieveGoal compares the two numbers,
 * while equals and hashCode use only the date. In a HashSet or HashMap, two goals for the same day
 * therefore count as one whatever their scores.
 */
package com.quarinia.reign.models.achievements;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

public class Goal {
    private static final String TAG = Goal.class.getSimpleName();

    @Expose
    private double totalScore;
    @Expose
    private double activityGoal;
    /**
     * Bound to the JSON key userDate.
     */
    @SerializedName("userDate")
    private LocalDate date;

    public Goal(){
    }
    public Goal(LocalDate date) {
        this.date = date;
    }

    public double getTotalScore() {
        return totalScore;
    }

    public void setTotalScore(double totalScore) {
        this.totalScore = totalScore;
    }

    public double getActivityGoal() {
        return activityGoal;
    }

    public void setActivityGoal(double activityGoal) {
        this.activityGoal = activityGoal;
    }

    public void setDate(LocalDate date) {
        this.date = date;
    }

    public LocalDate getDate() {
        return date;
    }

    /**
     * Returns whether the user achieved their activity goal
     * @return boolean - true if goal was reached
     */
    public boolean didAchieveGoal(){
        boolean achievedGoal = false;
        // A target of zero or below never counts as achieved: target 0 with score 50 gives false,
        // while target 100 with score 100 gives true.
        if(activityGoal > 0){
            achievedGoal = totalScore >= activityGoal;
        }
        return achievedGoal;
    }

    /**
     * Two goals are equal when they fall on the same date
     * @param object
     * @return
     */
    @Override
    public boolean equals(Object object){
        boolean isSame = false;
        if (object != null && object instanceof Goal){
            LocalDate otherDate = ((Goal)object).date;
            // With a null on either side, goals match only when both dates are null.
            if (this.date == null || otherDate == null) {
                isSame = this.date == otherDate;
            } else {
                // Dates are compared as medium-style formatted text, ignoring case.
                isSame = this.date.toString(DateTimeFormat.mediumDate()).equalsIgnoreCase(otherDate.toString(DateTimeFormat.mediumDate()));
            }
        }
        return isSame;
    }

    @Override
    public int hashCode(){
        // Lowercasing matches the case-insensitive test in equals, and returning 0 for a null date
        // keeps two null-dated goals hashing alike.
        return date == null ? 0 : date.toString(DateTimeFormat.mediumDate()).toLowerCase().hashCode();
    }
}
