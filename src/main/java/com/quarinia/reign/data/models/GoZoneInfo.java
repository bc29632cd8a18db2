package com.quarinia.reign.data.models;

import org.joda.time.DateTime;

/**
 * Data holder for dailyGoZone times with a recording date
 */
public class GoZoneInfo {

    private DateTime date;
    private int goZoneScore;
    
    /**
     * A score paired with its recording date. Neither can change afterwards.
     */
    public GoZoneInfo(DateTime scoreDate, int score) {
        date = scoreDate;
        goZoneScore = score;
    }

    public int getGoZoneScore() {
        return goZoneScore;
    }
    
    public DateTime getDate() {
        return date;
    }

}
