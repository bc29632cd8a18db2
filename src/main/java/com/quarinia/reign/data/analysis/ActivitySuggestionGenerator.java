package com.quarinia.reign.data.analysis;

import android.content.Context;
import android.util.Log;

import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.data.db.DataServiceLayer;
import com.quarinia.reign.data.models.ActivityInfo;
import com.quarinia.reign.data.models.ActivitySuggestion;
import com.quarinia.reign.data.models.ActivitySummary;
import com.quarinia.reign.enums.ActivityType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivitySuggestionGenerator {

    public static final String TAG = ActivitySuggestionGenerator.class.getSimpleName();

    // Number of days required before we generate suggestions off of data.
    public static final int DAYS_NEEDED_TO_GIVE_SUGGESTION = 7;

    // Number of points to reserve for moving through life (basic movement, eating, etc)
    public static final float ACTIVITY_POINTS_FOR_DAILY_MOVEMENT = 750;

    public static final int MINIMUM_MINUTES_FOR_SUGGESTION = 10;

    // The number of suggestions we want to give the user.
    public static final int NUMBER_SUGGESTIONS = 2;

    // Activity scores per minute.
    public static final float RUNNING_SCORE_PER_MINUTE = 15.3f;

    public static final float CYCLING_SCORE_PER_MINUTE = 11.1f;

    public static final float WALKING_SCORE_PER_MINUTE = 6.66f;

    public static final float SWIMMING_SCORE_PER_MINUTE = 7.98f;

    public static final float SPORTS_SCORE_PER_MINUTE = 8.28f;

    public static final float GENERAL_SCORE_PER_MINUTE = 3.0f;

    private User mUser;

    public ActivitySuggestionGenerator(User currentUser) {
        mUser = currentUser;
    }

    // Get suggestions with data retrieved from the database.
    public List<ActivitySuggestion> getActivitySuggestions(Context applicationContext, int dailyScore, float percentOfDay) {
        List<ActivitySummary> dailySummaries = DataServiceLayer.loadActivitySummaries(applicationContext);
        return getActivitySuggestions(dailySummaries, dailyScore, percentOfDay);
    }

    // Get suggestions from passed data.
    public List<ActivitySuggestion> getActivitySuggestions(List<ActivitySummary> dailySummaries, int dailyScore, float percentOfDay) {
        List<ActivitySuggestion> suggestions = new ArrayList<>();

        // Removes the share of the 750 daily-movement points for the part of the day already
        // elapsed. For example, a score of 1500 at percentOfDay 0.5 leaves 1500 − 375 = 1125.
        float scoreToWorkOutFor = dailyScore - (ACTIVITY_POINTS_FOR_DAILY_MOVEMENT * percentOfDay);

        // If we have at least a week of data then we will compute a suggestion.
        // Otherwise, we will generate an activity based on user demographics.
        if(dailySummaries.size() >= DAYS_NEEDED_TO_GIVE_SUGGESTION) {
            // Combine data from all of the daily summaries.
            ActivitySummary megaWorkoutSummary = new ActivitySummary();

            for(ActivitySummary summary : dailySummaries) {
                megaWorkoutSummary.addActivitySummary(summary);
            }

            // Get the data we will use for recommendations, and sort it.
            List<ActivityInfo> infoToOrderByTime = megaWorkoutSummary.getWorkoutActivitiesInfoForRecommendation();
            // Ordering comes from ActivityInfo's compareTo, and the first two entries after
            // sorting are used.
            Collections.sort(infoToOrderByTime);

            // With fewer than two recommended activities the result is an empty list. There is no
            // fallback to the onboarding choices.
            if (infoToOrderByTime.size() >= NUMBER_SUGGESTIONS) {
                // Create suggestions for user for the number of favorite activities we are showing them.
                for (int i = 0; i < NUMBER_SUGGESTIONS; i++) {

                    // Add two suggestions based on their favorite workout activities.
                    ActivityInfo info = infoToOrderByTime.get(i);
                    suggestions.add(getActivitySuggestion(scoreToWorkOutFor, info.getType()));
                }
            }
        } else {
            // Add two suggestions based on their activity frequency input during on-boarding.
            if(mUser != null && mUser.getUserInfo() != null) {
                // Used only when fewer than 7 days of summaries exist. Exactly two suggestions are
                // always added on this path.
                List<ActivityType> mostFrequentActivities = mUser.getUserInfo().getActivitiesOrderedByFrequency();

                // If they selected somewhere between one and two favorite activities during on-boarding then use those.
                if(mostFrequentActivities.size() >= 1) {
                    ActivityType firstActivity = mostFrequentActivities.get(0);
                    suggestions.add(getActivitySuggestion(scoreToWorkOutFor, firstActivity));

                    if(mostFrequentActivities.size() >= 2) {
                        suggestions.add(getActivitySuggestion(scoreToWorkOutFor, mostFrequentActivities.get(1)));
                    } else {
                        if (firstActivity != ActivityType.WALK) {
                            // If only one activity was selected then give walk as the second activity
                            suggestions.add(getActivitySuggestion(scoreToWorkOutFor, ActivityType.WALK));
                        } else {
                            // If only walk is selected then give run as the second activity.
                            suggestions.add(getActivitySuggestion(scoreToWorkOutFor, ActivityType.RUN));
                        }
                    }
                } else {
                    // If for some reason they did not choose any favorite activities then give a walk and run suggestion.
                    suggestions.add(getActivitySuggestion(scoreToWorkOutFor, ActivityType.WALK));
                    suggestions.add(getActivitySuggestion(scoreToWorkOutFor, ActivityType.RUN));
                }
            } else {
                Log.w(TAG, "Unable to generate suggestions, user data is missing.");
                // Always give cycling if there is no user data.
                suggestions.add(getActivitySuggestion(scoreToWorkOutFor, ActivityType.CYCLE));
                suggestions.add(getActivitySuggestion(scoreToWorkOutFor, ActivityType.CYCLE));
            }
        }

        return suggestions;
    }

    /**
     * Minutes are round(score / points per minute), with a floor of 10. For example, 1125 / 15.3 ≈
     * 73.5 gives 74 minutes of running. A zero or negative score gives the 10-minute minimum.
     */
    private ActivitySuggestion getActivitySuggestion(float scoreToWorkOutFor, ActivityType type) {
        return new ActivitySuggestion(type, Math.max(MINIMUM_MINUTES_FOR_SUGGESTION, Math.round(scoreToWorkOutFor / getValueForActivity(type))));
    }

    public int getBaseSuggestionForActivity(ActivityType activity, int totalPointsForDay) {
        // The difference is cast to int before dividing. For example, a 1500-point walk gives 750
        // / 6.66 ≈ 112.6, which rounds to 113. No minimum is applied, so totals under 750 give a
        // negative result.
        return Math.round((int) (totalPointsForDay - ACTIVITY_POINTS_FOR_DAILY_MOVEMENT) / getValueForActivity(activity));
    }

    /**
     * Returns 0 for SEDENTARY, SLEEP and any type not listed, and logs a warning only for the
     * unlisted ones. Callers dividing by this value must allow for 0.
     */
    public static float getValueForActivity(ActivityType activityType) {
        float score = 0;
        switch(activityType) {
            case RUN:
                score = RUNNING_SCORE_PER_MINUTE; break;
            case CYCLE:
                score = CYCLING_SCORE_PER_MINUTE; break;
            case WALK:
                score = WALKING_SCORE_PER_MINUTE; break;
            case SWIM:
                score = SWIMMING_SCORE_PER_MINUTE; break;
            case GENERAL_SPORT:
                score = SPORTS_SCORE_PER_MINUTE; break;
            case GENERAL_ACTIVITY:
                score = GENERAL_SCORE_PER_MINUTE; break;
            case SEDENTARY:
            case SLEEP:
                break;
            default:
                Log.w(TAG, "No activity score for type: " + activityType.toString());
        };

        return score;
    }
}
