/*
 * Pairs an activity type with a suggested number of minutes; the constructor sets both values and
 * the two getters read them back.
 */
package com.quarinia.reign.data.models;

import com.quarinia.reign.enums.ActivityType;

public class ActivitySuggestion {
    ActivityType activity;
    int minutesSuggested;

    public ActivitySuggestion(ActivityType activity, int minutesSuggested){
        this.activity = activity;
        this.minutesSuggested = minutesSuggested;
    }

    public ActivityType getActivity() {
        return activity;
    }

    public int getMinutesSuggested() {
        return minutesSuggested;
    }
}
