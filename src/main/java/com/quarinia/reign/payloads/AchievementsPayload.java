/*
 * Holds achievements data of one kind, named by a PayloadType that the constructor fixes and no
 * setter changes. Each data field starts null and stays null until its own setter runs. The class
 * does not link any PayloadType value to a field, so the code that builds and reads a payload must
 * agree on which fields a given type fills.
 */
package com.quarinia.reign.payloads;

import com.quarinia.reign.enums.UserRecordType;
import com.quarinia.reign.models.achievements.Goal;
import com.quarinia.reign.models.achievements.UserRecords;
import com.quarinia.reign.models.achievements.UserStatistic;

import java.util.List;

public class AchievementsPayload {
  public enum PayloadType {DAILY_GOALS, CURRENT_STREAK, LONGEST_STREAK, USER_RECORDS, STATISTICS,
      CURRENT_GOAL, RECORDS_ACHIEVED}

  private PayloadType payloadType;
  private List<Goal> goals;
  private List<List<Goal>> streaks;
  private List<UserRecordType> recordsAchieved;
  private UserStatistic statistics;
  private UserRecords records;
  private Goal currentGoal;

  public Goal getCurrentGoal() {
    return currentGoal;
  }

  public void setCurrentGoal(Goal goal) {
    currentGoal = goal;
  }

  /**
   * Only the type is set here; goals, streaks, recordsAchieved, statistics, records and
   * currentGoal all read as null until their setters are called.
   */
  public AchievementsPayload(PayloadType payloadType) {
    this.payloadType = payloadType;
  }

  public PayloadType getPayloadType() {
    return payloadType;
  }

  public List<Goal> getGoals() {
    return goals;
  }

  public void setGoals(List<Goal> goals) {
    this.goals = goals;
  }

  public List<List<Goal>> getStreaks() {
    return streaks;
  }

  public void setStreaks(List<List<Goal>> streaks) {
    this.streaks = streaks;
  }

  public UserRecords getRecords() {
    return records;
  }

  public void setRecords(UserRecords records) {
    this.records = records;
  }

  public UserStatistic getStatistics() {
    return statistics;
  }

  public void setStatistics(UserStatistic statistics) {
    this.statistics = statistics;
  }

  public List<UserRecordType> getRecordsAchieved() {
    return recordsAchieved;
  }

  public void setRecordsAchieved(List<UserRecordType> recordsAchieved) {
    this.recordsAchieved = recordsAchieved;
  }
}
