/*
 * Groups four lists of per-day totals, for score, distance, demicycles and active time, and each
 * entry pairs one double with a date. The four nested entry types share one shape. Each stores its
 * date under the JSON key userDate, so code handling one type carries over to the others. Getters
 * hand out the live lists, and setters swap in whatever list is passed, null included.
 */
package com.quarinia.reign.models.achievements;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;

public class UserRecords {

    /**
     * Starts empty so that reading it before any setter call gives an empty list rather than null;
     * the other three lists do the same.
     */
    @Expose
    private List<TotalScore> totalScore = new ArrayList<>();
    @Expose
    private List<TotalDistance> totalDistance = new ArrayList<>();
    @Expose
    private List<TotalDemicycles> totalDemicycles = new ArrayList<>();
    @Expose
    private List<TotalActiveTime> totalActiveTime = new ArrayList<>();

    /**
     * Returns the live list, so a caller's additions or removals change this object.
     */
    public List<TotalScore> getTotalScore() {
        return totalScore;
    }

    /**
     * Replaces the list outright; passing null makes getTotalScore return null.
     */
    public void setTotalScore(List<TotalScore> totalScore) {
        this.totalScore = totalScore;
    }

    public List<TotalDistance> getTotalDistance() {
        return totalDistance;
    }

    public void setTotalDistance(List<TotalDistance> totalDistance) {
        this.totalDistance = totalDistance;
    }

    public List<TotalDemicycles> getTotalDemicycles() {
        return totalDemicycles;
    }

    public void setTotalDemicycles(List<TotalDemicycles> totalDemicycles) {
        this.totalDemicycles = totalDemicycles;
    }

    public List<TotalActiveTime> getTotalActiveTime() {
        return totalActiveTime;
    }

    public void setTotalActiveTime(List<TotalActiveTime> totalActiveTime) {
        this.totalActiveTime = totalActiveTime;
    }

    /**
     * One day's total score, a double paired with a date.
     */
    public static class TotalScore {

        @Expose
        private double totalScore;

        /**
         * The date travels under the JSON key userDate, as it does in the other three entry types.
         */
        @SerializedName("userDate")
        private LocalDate date;

        public double getTotalScore() {
            return totalScore;
        }

        public void setTotalScore(double totalScore) {
            this.totalScore = totalScore;
        }

        public void setDate( LocalDate date) {
            this.date = date;
        }

        public LocalDate getDate() {
            return date;
        }
    }

    /**
     * Same shape as TotalScore, holding a distance total.
     */
    public static class TotalDistance {

        @Expose
        private double totalDistance;

        @SerializedName("userDate")
        private LocalDate date;

        public double getTotalDistance() {
            return totalDistance;
        }

        public void setTotalDistance(double totalDistance) {
            this.totalDistance = totalDistance;
        }

        public void setDate( LocalDate date) {
            this.date = date;
        }

        public LocalDate getDate() {
            return date;
        }
    }

    /**
     * Same shape again, for demicycles, which are stored as a double.
     */
    public static class TotalDemicycles {

        @Expose
        private double totalDemicycles;

        @SerializedName("userDate")
        private LocalDate date;

        public double getTotalDemicycles() {
            return totalDemicycles;
        }

        public void setTotalDemicycles(double totalDemicycles) {
            this.totalDemicycles = totalDemicycles;
        }

        public void setDate(LocalDate date) {
            this.date = date;
        }

        public LocalDate getDate() {
            return date;
        }
    }

    /**
     * Same shape, for active time; no unit is fixed here, and the double is stored as given.
     */
    public static class TotalActiveTime {

        @Expose
        private double totalActiveTime;

        @SerializedName("userDate")
        private LocalDate date;

        public void setDate( LocalDate date) {
            this.date = date;
        }

        public LocalDate getDate() {
            return date;
        }

        public double getTotalActiveTime() {
            return totalActiveTime;
        }

        public void setTotalActiveTime(double totalActiveTime) {
            this.totalActiveTime = totalActiveTime;
        }

    }

}
