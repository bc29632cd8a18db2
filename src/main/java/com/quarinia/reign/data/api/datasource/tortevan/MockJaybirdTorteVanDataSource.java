package com.quarinia.reign.data.api.datasource.tortevan;

import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.data.api.objects.SleepData;
import com.quarinia.reign.data.models.ActivityGoalRecommendation;
import com.quarinia.reign.helpers.Randomizer;

import java.util.ArrayList;

import net.tortevan.TorteVan;

import org.joda.time.DateTime;

/**
 * Returns fixed or random values without TorteVan, so callers receive data with no user state.
 */
public class MockJaybirdTorteVanDataSource implements IJaybirdTorteVanDataSource {
    public static final String TAG = MockJaybirdTorteVanDataSource.class.getSimpleName();
    /**
     * initUser returns this value for any user without reading the user.
     */
    private static final double AVERAGE_ACTIVITY_GOAL = 1500.0;
    private static final int MAX_RECOVERY_INDEX = 100;
    private static final int TODAY_SUGGESTED_ACTIVITY_SCORE = 1200;

    @Override
    public double initUser(User user) {
        return AVERAGE_ACTIVITY_GOAL;
    }

    /**
     * Reset has no effect, since the class keeps no state.
     */
    @Override
    public void resetUser(TorteVan.resetTypes resetType) {
    }

    @Override
    public SleepData sleepRecommendation(DateTime bedTime, DateTime wakeTime, int durationInMinutes) {
        return SleepData.random();
    }

    @Override
    public SleepData updateSleepBedtime(int bedTimeInMinutes) {
        return SleepData.random();
    }

    @Override
    public SleepData updateSleepDuration(int durationInMinutes) {
        return SleepData.random();
    }

    @Override
    public int recoveryIndex(ArrayList<Integer> rrData, TorteVan.analysisModes collectionMode, DateTime collectionDateTime) {
        // The result is random and ignores the RR data, the mode and the time.
        return Randomizer.rand(MAX_RECOVERY_INDEX);
    }

    @Override
    public String getTorteVanDB() {
        return null;
    }

    @Override
    public boolean isUserInitialized() {
        return false;
    }

    @Override
    public ActivityGoalRecommendation activityRecommendation(double yesterdayDailyBurn, TorteVan.analysisModes collectionMode, TorteVan.switchStateFlags collectionState, DateTime collectionDateTime) {
        // Every call returns the same fixed recommendation whatever burn, mode, state or date is
        // passed.
        return new ActivityGoalRecommendation(750, 750, 9);
    }
}
