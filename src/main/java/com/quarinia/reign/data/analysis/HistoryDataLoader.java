/*
 * Gathers the stored data behind one history day relative to mTime: sleep periods, progress epochs
 * in a given range, the go-zone score and the activity goal. The day runs from wake time (bedtime
 * plus optimal sleep, modulo a day) to the next bedtime, computed the same way as in
 * GoalDataLoader. getEndOfDay recomputes and stores mEndOfDay on each call, and getGoZone calls it
 * only while that field is still null. Every other getter queries the database again on each call.
 */
package com.quarinia.reign.data.analysis;

import android.content.Context;

import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.data.db.DataServiceLayer;
import com.quarinia.reign.data.models.ActivityGoalRecommendation;
import com.quarinia.reign.data.models.GoZoneInfo;
import com.quarinia.reign.data.models.Progress;
import com.quarinia.reign.data.models.Sleep;
import com.quarinia.reign.helpers.DateHelpers;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class HistoryDataLoader {
    
    
    
    // Fields
    
    private Context mContext;
    private User mUser;
    private DateTime mTime;
    private DateTime mEndOfDay;
    private Sleep mPrimarySleep;
    
    

    // Init

    public
    HistoryDataLoader(Context context, DateTime time) {
        mContext = context;
        mUser = DataServiceLayer.getCurrentUser(context);
        mTime = time;
    }


    

    // Public
    
    public List<Sleep>
    loadSleeps() {
        // The search window covers the 30 hours before mTime, and the primary sleep is picked from
        // the result by the user's main sleep window.
        List<Sleep> sleeps =  DataServiceLayer.loadSleepPeriods(mContext, mTime.minusDays(1).minusHours(6), mTime);
        mPrimarySleep = new SleepAnalyzer().getPrimarySleepPeriod(sleeps, mUser);
        // Walks backwards so that removing index i does not shift entries not yet visited. It
        // drops every sleep that starts before the primary one and keeps all of them when no
        // primary sleep is found. The list returned by loadSleepPeriods must therefore be
        // modifiable.
        for (int i = sleeps.size() - 1; i >= 0; i--) {
            Sleep sleep = sleeps.get(i);
            if (mPrimarySleep != null && sleep.getStart().isBefore(mPrimarySleep.getStart())) {
                sleeps.remove(i);
            }
        }
        return sleeps;
    }
    
    public DateTime
    getEndOfDay() {
        // Same rule as the start-of-day calculation: if bedtime on this day's date precedes the
        // start of day, the next day's bedtime is used.
        mEndOfDay = DateHelpers.convertSecondsOfDayToDateTime(mTime, mUser.getBedTime());
        if (mEndOfDay.isBefore(getStartOfDay())) {
            mEndOfDay = DateHelpers.convertSecondsOfDayToDateTime(mTime.plusDays(1), mUser.getBedTime());
        }
        return mEndOfDay;
    }
    
    public int
    getGoZone() {
        int goZoneScore = 0;
        GoZoneInfo info = DataServiceLayer.loadLatestGoZoneInfo(mContext);
        if (info != null) {
            DateTime beginning = new DataAnalyzer(mContext, mTime).getStartOfDay();
            DateTime date = info.getDate();
            // Both bounds are exclusive, so an info dated exactly at the start or the end of the
            // day gives 0, the same as when no info is stored.
            if (mEndOfDay == null) {
                getEndOfDay();
            }
            if (date.isAfter(beginning) && date.isBefore(mEndOfDay)) {
                goZoneScore = info.getGoZoneScore();
            }
        }
        return goZoneScore;
    }
    
    public List<Progress>
    loadProgressEpochs(DateTime startTime, DateTime endTime) {
        return DataServiceLayer.loadProgress(mContext, startTime, endTime);
    }
    
    public DateTime
    getStartOfDay() {
         int wakeTime = (mUser.getBedTime() + mUser.getOptimalSleepAmount()) % Days.ONE.toStandardSeconds().getSeconds();
         return DateHelpers.convertSecondsOfDayToDateTime(mTime, wakeTime);
     }
    
    public int
    getActivityGoal() {
        int activityGoal = 0;
        ActivityGoalRecommendation recommendation = DataServiceLayer.loadLastActivityGoalRecommendation(mContext);
        if (recommendation != null) {
            DateTime beginning = new DataAnalyzer(mContext, mTime).getStartOfDay();
            // A recommendation dated after the start of day gives its current goal, an older one
            // gives its default goal, and no recommendation gives 0.
            if (recommendation.getDate().isAfter(beginning)) {
                activityGoal = recommendation.getCurrentActivityGoal();
            } else {
                activityGoal = recommendation.getDefaultActivityGoal();
            }
        }
        return activityGoal;
    }


}
