/*
 * Loads the user's recommended activity goal and the activity-summary total score for the day
 * around a given time, and packs them into a Goal. The day runs from wake time (bedtime plus
 * optimal sleep) to the following bedtime, and both database queries use that window. The
 * constructor calls both getters, so the values are loaded at construction and later calls return
 * the stored fields. A query that finds nothing leaves its value at 0.
 */
package com.quarinia.reign.data.analysis;

import android.content.Context;

import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.data.db.DataServiceLayer;
import com.quarinia.reign.data.models.ActivityGoalRecommendation;
import com.quarinia.reign.data.models.ActivitySummary;
import com.quarinia.reign.helpers.DateHelpers;
import com.quarinia.reign.models.achievements.Goal;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class GoalDataLoader {



    // Fields

    private Context mContext;
    private User mUser;
    private DateTime mTime;
    private DateTime mEndOfDay;
    private int mActivityGoal = 0;
    private int mTotalScore = 0;
    private boolean mActivityGoalLoaded = false;
    private boolean mTotalScoreLoaded = false;



    // Init

    public
    GoalDataLoader(Context context, DateTime time) {
        mContext = context;
        mUser = DataServiceLayer.getCurrentUser(context);
        mTime = time;
        getTotalScore();
        getActivityGoal();
    }


    

    // Public
    
    public Goal
    getGoal() {
        Goal goal = null;
        // A goal of zero yields no Goal. A total score of zero is a valid score, and the
        // getters query the database only once.
        if (mActivityGoal != 0) {
            goal = new Goal();
            goal.setDate(mTime.toLocalDate());
            goal.setActivityGoal(mActivityGoal);
            goal.setTotalScore(mTotalScore);
        }
        return goal;
    }

    public DateTime
    getStartOfDay() {
        // Wraps past midnight: bedtime 79200 (22:00) plus 28800 of optimal sleep gives 108000 %
        // 86400 = 21600, which is 06:00 on mTime's date.
        int wakeTime = (mUser.getBedTime() + mUser.getOptimalSleepAmount()) % Days.ONE.toStandardSeconds().getSeconds();
        return DateHelpers.convertSecondsOfDayToDateTime(mTime, wakeTime);
    }

    public DateTime
    getEndOfDay() {
        // End of day is anchored on mTime. If that day's bedtime falls
        // before the start of day, the next day's bedtime is used instead.
        mEndOfDay = DateHelpers.convertSecondsOfDayToDateTime(mTime, mUser.getBedTime());
        // For example, with a start of 06:00 and a bedtime of 01:00, 01:00 on mTime's date is
        // earlier, so 01:00 on the next day is used; a bedtime of 22:00 stays on the same date.
        if (mEndOfDay.isBefore(getStartOfDay())) {
            mEndOfDay = DateHelpers.convertSecondsOfDayToDateTime(mTime.plusDays(1), mUser.getBedTime());
        }
        return mEndOfDay;
    }

    public int
    getTotalScore() {
        if (!mTotalScoreLoaded) {
            // The flag is set before the query, so a missing summary is not queried again and the
            // score stays 0.
            mTotalScoreLoaded = true;
            ActivitySummary summary = DataServiceLayer.loadPreviousDayActivitySummary(mContext, getStartOfDay(), getEndOfDay());
            if (summary != null) {
                mTotalScore = summary.getTotalScore();
            }
        }
        return mTotalScore;
    }

    public int
    getActivityGoal() {
        if (!mActivityGoalLoaded) {
            mActivityGoalLoaded = true;
            ActivityGoalRecommendation recommendation = DataServiceLayer.loadActivityGoalRecommendationForDate(mContext, getStartOfDay(), getEndOfDay());
            if (recommendation != null) {
                mActivityGoal = recommendation.getRecommendedActivityGoal();
            }
        }
        return mActivityGoal;
    }


}
