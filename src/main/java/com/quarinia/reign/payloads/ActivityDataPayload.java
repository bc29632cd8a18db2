/*
 * Bundles an activity summary, a goal recommendation, a list of suggestions, chart values, the
 * share of the day left and the user. The constructor sets all six values and the class offers
 * getters but no setters, so a changed value means building a new payload.
 */
package com.quarinia.reign.payloads;

import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.data.models.ActivityGoalRecommendation;
import com.quarinia.reign.data.models.ActivitySuggestion;
import com.quarinia.reign.data.models.ActivitySummary;

import java.util.List;

public class ActivityDataPayload {
  ActivitySummary activitySummary;
  ActivityGoalRecommendation activityGoalRecommendation;
  List<ActivitySuggestion> suggestions;
  List<Float> activityChartValues;
  /**
   * Stored exactly as passed, with no range check, so whether it is a fraction or a percentage
   * depends on the caller.
   */
  float remainingPercentOfDay;
  User user;

  public ActivityDataPayload(ActivitySummary activitySummary,
                             ActivityGoalRecommendation activityGoalRecommendation,
                             List<ActivitySuggestion> suggestions,
                             List<Float> activityChartValues,
                             float remainingPercentOfDay,
                             User user) {
    this.activitySummary = activitySummary;
    this.activityGoalRecommendation = activityGoalRecommendation;
    // The lists are kept by reference and not copied, so later changes to the caller's lists show
    // up through the getters.
    this.suggestions = suggestions;
    this.activityChartValues = activityChartValues;
    this.remainingPercentOfDay = remainingPercentOfDay;
    this.user = user;
  }

  public ActivitySummary getActivitySummary() {
    return activitySummary;
  }

  public ActivityGoalRecommendation getActivityGoalRecommendation() {
    return activityGoalRecommendation;
  }

  public List<ActivitySuggestion> getSuggestions() {
    return suggestions;
  }

  public List<Float> getActivityChartValues() {
    return activityChartValues;
  }

  public float getRemainingPercentOfDay() {
    return remainingPercentOfDay;
  }

  public User getUser() {
    return user;
  }
}
