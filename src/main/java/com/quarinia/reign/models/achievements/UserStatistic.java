/*
 * Holds sum, average and average-quantile figures for four metrics (score, distance, demicycles
 * and calories), twelve doubles in all. Each is bound through @SerializedName to a JSON key made
 * of the metric name, two underscores and the aggregate. Getters and setters pass values straight
 * through with no checks or derived values. Any agreement between a sum and its average therefore
 * depends entirely on whoever fills the object.
 */
package com.quarinia.reign.models.achievements;

import com.google.gson.annotations.SerializedName;

public class UserStatistic {

    /**
     * Each field is set to 0 explicitly, which is also Java's default for a double, so a statistic
     * that is never filled in reads as 0.
     */
    @SerializedName("totalScore__sum")
    private double totalScoreSum = 0;

    /**
     * Stored independently of the sum; nothing here recomputes one from the other.
     */
    @SerializedName("totalScore__avg")
    private double totalScoreAverage = 0;

    /**
     * Its key extends the average key with __quantile; no range is enforced, and any double is
     * kept as given.
     */
    @SerializedName("totalScore__avg__quantile")
    private double totalScoreQuantile = 0;

    /**
     * Distance follows the same sum, average and quantile pattern as score.
     */
    @SerializedName("totalDistance__sum")
    private double totalDistanceSum = 0;

    @SerializedName("totalDistance__avg")
    private double totalDistanceAverage = 0;

    @SerializedName("totalDistance__avg__quantile")
    private double totalDistanceQuantile = 0;

    /**
     * Demicycle figures repeat the pattern.
     */
    @SerializedName("totalDemicycles__sum")
    private double totalDemicyclesSum = 0;

    @SerializedName("totalDemicycles__avg")
    private double totalDemicyclesAverage = 0;

    @SerializedName("totalDemicycles__avg__quantile")
    private double totalDemicyclesQuantile = 0;

    /**
     * Calories complete the set of four metrics, again as sum, average and quantile.
     */
    @SerializedName("totalCalories__sum")
    private double totalCaloriesSum = 0;

    @SerializedName("totalCalories__avg")
    private double totalCaloriesAverage = 0;

    @SerializedName("totalCalories__avg__quantile")
    private double totalCaloriesQuantile = 0;

    public double getTotalScoreSum() {
        return totalScoreSum;
    }

    public void setTotalScoreSum(double totalScoreSum) {
        this.totalScoreSum = totalScoreSum;
    }

    public double getTotalScoreAverage() {
        return totalScoreAverage;
    }

    public void setTotalScoreAverage(double totalScoreAverage) {
        this.totalScoreAverage = totalScoreAverage;
    }

    public double getTotalScoreQuantile() {
        return totalScoreQuantile;
    }

    public void setTotalScoreQuantile(double totalScoreQuantile) {
        this.totalScoreQuantile = totalScoreQuantile;
    }

    public double getTotalDistanceSum() {
        return totalDistanceSum;
    }

    public void setTotalDistanceSum(double totalDistanceSum) {
        this.totalDistanceSum = totalDistanceSum;
    }

    public double getTotalDistanceAverage() {
        return totalDistanceAverage;
    }

    /**
     * Writes totalDistanceAverage even though the parameter name drops the total prefix.
     */
    public void setTotalDistanceAverage(double distanceAverage) {
        this.totalDistanceAverage = distanceAverage;
    }

    public double getTotalDistanceQuantile() {
        return totalDistanceQuantile;
    }

    public void setTotalDistanceQuantile(double totalDistanceQuantile) {
        this.totalDistanceQuantile = totalDistanceQuantile;
    }

    public double getTotalDemicyclesSum() {
        return totalDemicyclesSum;
    }

    public void setTotalDemicyclesSum(double totalDemicyclesSum) {
        this.totalDemicyclesSum = totalDemicyclesSum;
    }

    public double getTotalDemicyclesAverage() {
        return totalDemicyclesAverage;
    }

    public void setTotalDemicyclesAverage(double totalDemicyclesAverage) {
        this.totalDemicyclesAverage = totalDemicyclesAverage;
    }

    public double getTotalDemicyclesQuantile() {
        return totalDemicyclesQuantile;
    }

    public void setTotalDemicyclesQuantile(double totalDemicyclesQuantile) {
        this.totalDemicyclesQuantile = totalDemicyclesQuantile;
    }

    public double getTotalCaloriesSum() {
        return totalCaloriesSum;
    }

    public void setTotalCaloriesSum(double totalCaloriesSum) {
        this.totalCaloriesSum = totalCaloriesSum;
    }

    public double getTotalCaloriesAverage() {
        return totalCaloriesAverage;
    }

    public void setTotalCaloriesAverage(double totalCaloriesAverage) {
        this.totalCaloriesAverage = totalCaloriesAverage;
    }

    public double getTotalCaloriesQuantile() {
        return totalCaloriesQuantile;
    }

    public void setTotalCaloriesQuantile(double totalCaloriesQuantile) {
        this.totalCaloriesQuantile = totalCaloriesQuantile;
    }
}
