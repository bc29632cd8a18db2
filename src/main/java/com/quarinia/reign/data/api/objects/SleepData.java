/*
 * Holds one set of sleep results: nine int metrics plus a DateTime wake time, filled through
 * setters by TorteVanDataSource. It is Serializable, and Joda DateTime is serializable too, so
 * whole objects can be serialized. blank and blankData give the same content, with every int 0 and
 * a null wakeTime. random gives placeholder values from Randomizer.
 */
package com.quarinia.reign.data.api.objects;

import com.quarinia.reign.helpers.Randomizer;

import java.io.Serializable;

import org.joda.time.DateTime;

public class SleepData implements Serializable {
    public static final int DURATION_CUTOFF = 500;
    private int sleepScore;
    private int durationScore;
    private int bedtimeScore;
    private int sleepDebt;
    private int idealSleepDuration;
    private int recommendedSleepDuration;
    private int bedtimeReminderFlag;
    private int idealBedtime;
    private int meanSleep;
    /**
     * The only non-int field. It is left out of toString and is set only through setWakeTime.
     */
    private DateTime wakeTime;

    /**
     * The explicit zeros match Java's int defaults, and bedtimeReminderFlag, idealBedtime and
     * wakeTime are left at their defaults. The result is therefore equal in content to blankData.
     */
    public static SleepData blank() {
        SleepData newSleepData = new SleepData();
        newSleepData.durationScore = 0;
        newSleepData.bedtimeScore = 0;
        newSleepData.sleepScore = 0;
        newSleepData.sleepDebt = 0;
        newSleepData.idealSleepDuration = 0;
        newSleepData.recommendedSleepDuration = 0;
        newSleepData.meanSleep = 0;
        return newSleepData;
    }
    /**
     * sleepScore is the sum of the two random part scores; for example, a durationScore of 40 and
     * a bedtimeScore of 35 give 75. bedtimeReminderFlag, idealBedtime and wakeTime stay at their
     * defaults.
     */
    public static SleepData random() {
        SleepData newSleepData = new SleepData();
        newSleepData.durationScore = Randomizer.rand(100);
        newSleepData.bedtimeScore = Randomizer.rand(100);
        newSleepData.sleepScore = newSleepData.durationScore + newSleepData.bedtimeScore;
        // Whether these bounds are inclusive depends on Randomizer.rand.
        newSleepData.sleepDebt = Randomizer.rand(60, 120);
        newSleepData.idealSleepDuration = Randomizer.rand(420, 540);
        newSleepData.recommendedSleepDuration = Randomizer.rand(420, 540);
        newSleepData.meanSleep = Randomizer.rand(420, 540);
        return newSleepData;
    }

    public static SleepData blankData() {
        return new SleepData();
    }

    public int getSleepScore() {
        return sleepScore;
    }

    public void setSleepScore(int sleepScore) {
        this.sleepScore = sleepScore;
    }

    public int getDurationScore() {
        return durationScore;
    }

    public void setDurationScore(int durationScore) {
        this.durationScore = durationScore;
    }

    public int getBedtimeScore() {
        return bedtimeScore;
    }

    public void setBedtimeScore(int bedtimeScore) {
        this.bedtimeScore = bedtimeScore;
    }

    public int getSleepDebt() {
        return sleepDebt;
    }

    public void setSleepDebt(int sleepDebt) {
        this.sleepDebt = sleepDebt;
    }

    public int getIdealSleepDuration() {
        return idealSleepDuration;
    }

    public void setIdealSleepDuration(int idealSleepDuration) {
        this.idealSleepDuration = idealSleepDuration;
    }

    public int getRecommendedSleepDuration() {
        return recommendedSleepDuration;
    }

    public void setRecommendedSleepDuration(int recommendedSleepDuration) {
        this.recommendedSleepDuration = recommendedSleepDuration;
    }

    public int getBedtimeReminderFlag() {
        return bedtimeReminderFlag;
    }

    public void setBedtimeReminderFlag(int bedtimeReminderFlag) {
        this.bedtimeReminderFlag = bedtimeReminderFlag;
    }

    public int getIdealBedtime() {
        return idealBedtime;
    }

    public void setIdealBedtime(int idealBedtime) {
        this.idealBedtime = idealBedtime;
    }

    public int getMeanSleep() {
        return meanSleep;
    }

    public void setMeanSleep(int meanSleep) {
        this.meanSleep = meanSleep;
    }

    /**
     * Puts each value on its own indented line starting with a newline. bedtimeReminderFlag and
     * wakeTime are not printed.
     */
    @Override
    public String toString() {
        return "\n       sleep score: " + getSleepScore() + "\n       duration score: " + getDurationScore()
                + "\n       bedtime score: " + getBedtimeScore() + "\n       sleep debt: " + getSleepDebt()
                + "\n       ideal sleep duration: " + getIdealSleepDuration() + "\n       rec. sleep duration: " + getRecommendedSleepDuration()
                + "\n       ideal bed time: " + getIdealBedtime() + "\n       mean sleep: " + getMeanSleep();
    }

    public DateTime getWakeTime() {
        return wakeTime;
    }

    public void setWakeTime(DateTime wakeTime) {
        this.wakeTime = wakeTime;
    }
}
