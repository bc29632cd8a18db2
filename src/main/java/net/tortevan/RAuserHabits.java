/*
 * Holds one user's habits as plain public fields: sleep duration, bedtime, training days per week,
 * session length, exercise energy level and favoured activities with their weekly sessions. The
 * no-argument constructor gives zeros, fixed enum choices and an empty map, while the other stores
 * each argument as passed.
 */
package net.tortevan;

import java.util.HashMap;
import java.util.Map;

public class RAuserHabits {

    public int sleepDuration;
    public int bedTime;
    public TorteVan.trainingDaysPerWeek trainingDaysPerWeek;
    public TorteVan.sessionDuration activityDuration;
    public TorteVan.energyLevel exerciseEnergyLevel;
    /**
     * Keyed by activity, so each activity has at most one sessions-per-week value.
     */
    public Map<TorteVan.activities, TorteVan.sessionsPerWeek> favouredActivities;

    public RAuserHabits() {
        sleepDuration = 0;
        bedTime = 0;
        trainingDaysPerWeek = TorteVan.trainingDaysPerWeek.OneToTwo;
        activityDuration = TorteVan.sessionDuration.LessThanThirty;
        exerciseEnergyLevel = TorteVan.energyLevel.Moderate;
        favouredActivities = new HashMap<>();

    }

    public RAuserHabits(int _sleepDuration, int _bedtime, TorteVan.trainingDaysPerWeek _trainingDaysPerWeek, TorteVan.sessionDuration _activityDuration, TorteVan.energyLevel _exerciseEnergyLevel, Map<TorteVan.activities, TorteVan.sessionsPerWeek> _favouredActivities) {
        sleepDuration = _sleepDuration;
        bedTime = _bedtime;
        trainingDaysPerWeek = _trainingDaysPerWeek;
        activityDuration = _activityDuration;
        exerciseEnergyLevel = _exerciseEnergyLevel;
        // The map reference is kept rather than copied, so later changes through the caller's map
        // show here.
        favouredActivities = _favouredActivities;
    }
}
