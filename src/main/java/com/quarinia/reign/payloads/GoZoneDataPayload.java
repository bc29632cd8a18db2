/*
 * Groups go zone info, an activity goal recommendation, an activity summary, a start-of-day time
 * and the user. The constructor sets all five values and the class exposes them through getters,
 * with no setters.
 */
package com.quarinia.reign.payloads;

import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.data.models.ActivityGoalRecommendation;
import com.quarinia.reign.data.models.ActivitySummary;
import com.quarinia.reign.data.models.GoZoneInfo;

import org.joda.time.DateTime;

public class GoZoneDataPayload {
    GoZoneInfo goZoneInfo;
    ActivityGoalRecommendation activityGoalRecommendation;
    ActivitySummary activitySummary;
    /**
     * A Joda DateTime carries a time zone as well as an instant, and nothing here checks that it
     * falls exactly at midnight.
     */
    DateTime startOfDay;
    User user;

    public GoZoneDataPayload(GoZoneInfo goZoneInfo,
                             ActivityGoalRecommendation activityGoalRecommendation,
                             ActivitySummary activitySummary,
                             DateTime startOfDay,
                             User user) {
        this.goZoneInfo = goZoneInfo;
        this.activityGoalRecommendation = activityGoalRecommendation;
        this.activitySummary = activitySummary;
        this.startOfDay = startOfDay;
        this.user = user;
    }

    public GoZoneInfo getGoZoneInfo() {
        return goZoneInfo;
    }

    public ActivityGoalRecommendation getActivityGoalRecommendation() {
        return activityGoalRecommendation;
    }

    public ActivitySummary getActivitySummary() {
        return activitySummary;
    }

    public DateTime getStartOfDay() {
        return startOfDay;
    }

    public User getUser() {
        return user;
    }
}
