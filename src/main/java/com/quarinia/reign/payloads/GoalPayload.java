/*
 * Holds a date string with a go zone score and the current and default activity goals, set once by
 * the constructor; the date's format is never checked.
 */
package com.quarinia.reign.payloads;

public class GoalPayload {
  String date;
  int goZoneScore;
  int activityGoal;
  int defaultActivityGoal;

  public GoalPayload(String date, int goZoneScore, int activityGoal, int defaultActivityGoal) {
    this.date = date;
    this.goZoneScore = goZoneScore;
    this.activityGoal = activityGoal;
    this.defaultActivityGoal = defaultActivityGoal;
  }

  public String getDate() {
    return date;
  }

  public int getGoZoneScore() {
    return goZoneScore;
  }

  public int getActivityGoal() {
    return activityGoal;
  }

  public int getDefaultActivityGoal() {
    return defaultActivityGoal;
  }
}
