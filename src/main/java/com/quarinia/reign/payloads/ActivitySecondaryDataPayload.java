/*
 * Holds an activity summary, its list of moments, the user and a goal percentage, all set together
 * in the constructor and read back through getters.
 */
package com.quarinia.reign.payloads;

import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.data.models.ActivitySummary;
import com.quarinia.reign.data.models.Moment;

import java.util.List;

public class ActivitySecondaryDataPayload {
  ActivitySummary activitySummary;
  List<Moment> momentsList;
  User mUser;
  float goalPercent;

  public ActivitySecondaryDataPayload(ActivitySummary activitySummary,
                                      List<Moment> momentsList,
                                      User user,
                                      float goalPercent) {
    this.activitySummary = activitySummary;
    this.momentsList = momentsList;
    this.mUser = user;
    this.goalPercent = goalPercent;
  }

  public ActivitySummary getActivitySummary() {
    return activitySummary;
  }

  public List<Moment> getMomentsList() {
    return momentsList;
  }

  public User getUser() {
    return mUser;
  }

  public float getGoalPercent() {
    return goalPercent;
  }

  /**
   * Joins each field's own toString, so a null field prints as null and the list prints its
   * elements; the user is labelled mUser after the field name.
   */
  @Override
  public String toString() {
    return "ActivitySecondaryDataPayload{" +
        "activitySummary=" + activitySummary +
        ", momentsList=" + momentsList +
        ", mUser=" + mUser +
        ", goalPercent=" + goalPercent +
        '}';
  }
}
