/*
 * Declares what a TorteVan-backed source provides: setting up and resetting the user, sleep
 * recommendations and updates, a recovery index from a list of RR values, an activity goal
 * recommendation from the previous day's burn, and the stored TorteVan state as a string.
 */
package com.quarinia.reign.data.api.datasource.tortevan;

import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.data.api.objects.SleepData;
import com.quarinia.reign.data.models.ActivityGoalRecommendation;

import java.util.ArrayList;

import net.tortevan.TorteVan;

import org.joda.time.DateTime;

/**
 * Source of the user's activity goal, sleep recommendations, recovery index and TorteVan state.
 */
public interface IJaybirdTorteVanDataSource {

    double initUser(User user);

    void resetUser(TorteVan.resetTypes resetType);

    SleepData sleepRecommendation(DateTime bedtime, DateTime riseTime, int sleepNightsInDB);

    SleepData updateSleepBedtime(int sleepNightsInDB);

    SleepData updateSleepDuration(int sleepNightsInDB);

    int recoveryIndex(ArrayList<Integer> rrData, TorteVan.analysisModes collectionMode, DateTime collectionDateTime);

    /**
     * Callers must allow for null, which the mock implementation returns.
     */
    String getTorteVanDB();

    /**
     * The mock implementation always returns false.
     */
    boolean isUserInitialized();

    ActivityGoalRecommendation activityRecommendation(double yesterdayDailyBurn, TorteVan.analysisModes collectionMode, TorteVan.switchStateFlags collectionState, DateTime collectionDateTime);
}
