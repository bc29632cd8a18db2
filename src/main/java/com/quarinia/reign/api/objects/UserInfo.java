/*
 * Holds the user's activity answers as integers: five per-activity frequencies plus workout days
 * and length, which User and ReignCloudUser treat as positions in string resource arrays. Workout
 * intensity is carried and printed but not mapped by either conversion.
 * getActivitiesOrderedByFrequency ranks the five activities by their numbers, highest first, and
 * drops any not above zero. It does this with a TreeMap ordered by FrequencyComparator, which
 * reads each activity's frequency from the same map whose entries it sorts.
 */
package com.quarinia.reign.api.objects;

import com.quarinia.reign.enums.ActivityType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class UserInfo implements Serializable{
    /**
     * Every field defaults to 0, which the ranking treats as not done and the conversions treat as
     * the first array entry.
     */
    private int userSelectedWalking;
    private int userSelectedRunning;
    private int userSelectedBiking;
    private int userSelectedSwimming;
    private int userSelectedSport;
    private int userWorkOutDays;
    private int userWorkoutIntensity;
    private int userWorkoutLength;

    public UserInfo(){}

    /**
     * Arguments follow the field order above; all are ints, so a swapped pair still compiles.
     */
    public UserInfo(int userSelectedWalking, int userSelectedRunning, int userSelectedBiking, int userSelectedSwimming, int userSelectedSport, int userWorkOutDays, int userWorkoutIntensity, int userWorkoutLength) {
        this.userSelectedWalking = userSelectedWalking;
        this.userSelectedRunning = userSelectedRunning;
        this.userSelectedBiking = userSelectedBiking;
        this.userSelectedSwimming = userSelectedSwimming;
        this.userSelectedSport = userSelectedSport;
        this.userWorkOutDays = userWorkOutDays;
        this.userWorkoutIntensity = userWorkoutIntensity;
        this.userWorkoutLength = userWorkoutLength;
    }

    public int getUserSelectedWalking() {
        return userSelectedWalking;
    }

    public void setUserSelectedWalking(int userSelectedWalking) {
        this.userSelectedWalking = userSelectedWalking;
    }

    public int getUserSelectedRunning() {
        return userSelectedRunning;
    }

    public void setUserSelectedRunning(int userSelectedRunning) {
        this.userSelectedRunning = userSelectedRunning;
    }

    public int getUserSelectedBiking() {
        return userSelectedBiking;
    }

    public void setUserSelectedBiking(int userSelectedBiking) {
        this.userSelectedBiking = userSelectedBiking;
    }

    public int getUserSelectedSwimming() {
        return userSelectedSwimming;
    }

    public void setUserSelectedSwimming(int userSelectedSwimming) {
        this.userSelectedSwimming = userSelectedSwimming;
    }

    public int getUserSelectedSport() {
        return userSelectedSport;
    }

    public void setUserSelectedSport(int userSelectedSport) {
        this.userSelectedSport = userSelectedSport;
    }

    public int getUserWorkOutDays() {
        return userWorkOutDays;
    }

    public void setUserWorkOutDays(int userWorkOutDays) {
        this.userWorkOutDays = userWorkOutDays;
    }

    public int getUserWorkoutIntensity() {
        return userWorkoutIntensity;
    }

    public void setUserWorkoutIntensity(int userWorkoutIntensity) {
        this.userWorkoutIntensity = userWorkoutIntensity;
    }

    public int getUserWorkoutLength() {
        return userWorkoutLength;
    }

    public void setUserWorkoutLength(int userWorkoutLength) {
        this.userWorkoutLength = userWorkoutLength;
    }

    /**
     * Example: walking 3, running 1, biking 3, swimming 0, sport 2 gives WALK and CYCLE, then
     * GENERAL_SPORT, then RUN, with SWIM dropped. The tied pair's order follows HashMap iteration,
     * which is not defined.
     */
    public List<ActivityType> getActivitiesOrderedByFrequency(){
        Map<ActivityType, Integer> frequencyMap = new HashMap<>();
        List<ActivityType> sortedActivities = new ArrayList<>();

        frequencyMap.put(ActivityType.WALK, this.userSelectedWalking);
        frequencyMap.put(ActivityType.RUN, this.userSelectedRunning);
        frequencyMap.put(ActivityType.CYCLE, this.userSelectedBiking);
        frequencyMap.put(ActivityType.SWIM, this.userSelectedSwimming);
        frequencyMap.put(ActivityType.GENERAL_SPORT, this.userSelectedSport);

        FrequencyComparator comparator =  new FrequencyComparator(frequencyMap);

        // Use this map for iteration only; because the comparator never reports equality, lookups
        // by key would not find entries.
        TreeMap<ActivityType, Integer> sortedMap = new TreeMap<ActivityType, Integer>(comparator);
        sortedMap.putAll(frequencyMap);

        for(Map.Entry<ActivityType, Integer> entry : sortedMap.entrySet()) {
            // Drops zero and negative values, including the -1 that toLocalUser stores for an
            // unmatched answer.
            if(entry.getValue() > 0) {
                sortedActivities.add(entry.getKey());
            }
        }

        return sortedActivities;
    }

    @Override
    public String toString() {
        return "UserInfo{" +
                "userSelectedWalking=" + userSelectedWalking +
                ", userSelectedRunning=" + userSelectedRunning +
                ", userSelectedBiking=" + userSelectedBiking +
                ", userSelectedSwimming=" + userSelectedSwimming +
                ", userSelectedSport=" + userSelectedSport +
                ", userWorkOutDays=" + userWorkOutDays +
                ", userWorkoutIntensity=" + userWorkoutIntensity +
                ", userWorkoutLength=" + userWorkoutLength +
                '}';
    }

    /**
     * Reads frequencies from the map it is given, so every compared key must be present there; a
     * missing key would unbox null and throw NullPointerException.
     */
    class FrequencyComparator implements Comparator<ActivityType> {

        Map<ActivityType, Integer> map;

        public FrequencyComparator(Map<ActivityType, Integer> base) {
            this.map = base;
        }

        // Orders by descending frequency; never returns 0 so equal frequencies are all kept
        public int compare(ActivityType activityOne, ActivityType activityTwo) {
            // On a tie the first argument sorts first: 3 vs 3 gives -1, and 2 vs 3 gives 1.
            if (map.get(activityOne) >= map.get(activityTwo)) {
                return -1;
            } else {
                return 1;
            }
        }
    }

}
