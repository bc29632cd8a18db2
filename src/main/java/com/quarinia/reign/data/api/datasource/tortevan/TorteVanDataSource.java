/*
 * Wraps a single TorteVan instance and converts between the app's models and the library's calls.
 * The instance is created from an empty or saved database string, and every public method forwards
 * to it. initUser builds an RAuserHabits object from the User's profile and hands it to the
 * library. The three sleep methods copy the same nine map entries into a new SleepData.
 * activityRecommendation reads three entries into an ActivityGoalRecommendation. getTorteVanDB
 * exports the library state in the form the string constructor restores.
 */
package com.quarinia.reign.data.api.datasource.tortevan;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.api.objects.UserInfo;
import com.quarinia.reign.data.api.objects.SleepData;
import com.quarinia.reign.data.models.ActivityGoalRecommendation;
import com.quarinia.reign.helpers.RAHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tortevan.RAuserHabits;
import net.tortevan.TorteVan;

import org.joda.time.DateTime;

/**
 * Adapts the TorteVan library to the app. It turns the library's string-keyed Integer maps into
 * SleepData and ActivityGoalRecommendation objects.
 */
public class TorteVanDataSource implements IJaybirdTorteVanDataSource {
    /**
     * Used as the log tag for both Log and Crashlytics calls in this class.
     */
    private static String TAG = TorteVanDataSource.class.getSimpleName();
    /**
     * These keys must match the names in the maps TorteVan returns. A key that is not found
     * makes get return null, and passing that null to an int setter throws NullPointerException.
     */
    private final String KEY_SLEEP_SCORE = "sleepScore";
    private final String KEY_DURATION_SCORE = "durationScore";
    private final String KEY_BEDTIME_SCORE = "bedtimeScore";
    private final String KEY_SLEEP_DEBT = "sleepDebt";
    private final String KEY_IDEAL_SLEEP = "idealSleep";
    private final String KEY_SLEEP_TONIGHT = "sleepTonight";
    private final String KEY_ALARM_FLAG = "alarmFlag";
    private final String KEY_IDEAL_BEDTIME = "idealBedtime";
    private final String KEY_MEAN_SLEEP = "meanSleep";

    //parsing activity recommendation
    private final String KEY_RECOMMENDED_ACTIVITY_GOAL = "activityGoal";
    /**
     * These three values are passed to the ActivityGoalRecommendation constructor in this order:
     * recommended goal, default goal, comments index.
     */
    private final String KEY_DEFAULT_ACTIVITY_GOAL = "activityGoalDefault";
    private final String KEY_COMMENTS_INDEX = "commentsIndex";

    /**
     * Package-private and shared by every method, so replacing it swaps the state behind all later
     * calls. It is only assigned in the constructors.
     */
    TorteVan torteVan;
    public TorteVanDataSource(){
        torteVan = new TorteVan("");
    }
    /**
     * Restores the library from a database string, the same form getTorteVanDB returns.
     */
    public TorteVanDataSource(String torteVanDB){
        torteVan = new TorteVan(torteVanDB);
    }
    @Override
    public void resetUser(TorteVan.resetTypes resetType){
        torteVan.resetUser(resetType);
    }

    public void setActivityScale(TorteVan.activityScoreDelta activityScale)
    {
        torteVan.setUsersMeanActivityScore(activityScale);
    }

    /**
     * Returns the library's double result from initUser unchanged; it is also logged together with
     * the library's initialisation state.
     */
    @Override
    public double initUser(User user)
    {
        user.toLog("RA Init User");
        UserInfo userInfo = user.getUserInfo();

        Map<TorteVan.activities, TorteVan.sessionsPerWeek> activities = new HashMap<>();
        // An activity is put in the map only when its selected index is nonzero, so zero means not
        // chosen. If all five are zero, the library receives an empty map.
        if (0 != userInfo.getUserSelectedWalking())
            activities.put(TorteVan.activities.Walking, RAHelper.activityIndexToSessionsPerWeek(userInfo.getUserSelectedWalking()));
        if (0 != userInfo.getUserSelectedRunning())
            activities.put(TorteVan.activities.Running, RAHelper.activityIndexToSessionsPerWeek(userInfo.getUserSelectedRunning()));
        if (0 != userInfo.getUserSelectedBiking())
            activities.put(TorteVan.activities.Cycling, RAHelper.activityIndexToSessionsPerWeek(userInfo.getUserSelectedBiking()));
        if (0 != userInfo.getUserSelectedSwimming())
            activities.put(TorteVan.activities.Swimming, RAHelper.activityIndexToSessionsPerWeek(userInfo.getUserSelectedSwimming()));
        if (0 != userInfo.getUserSelectedSport())
            activities.put(TorteVan.activities.GeneralSport, RAHelper.activityIndexToSessionsPerWeek(userInfo.getUserSelectedSport()));

        // Math.round on the float quotient rounds half up to an int. For example, 450 minutes
        // gives 7.5 and becomes 8 hours, 420 gives 7, and a bed time of 1350 gives 22.5 and
        // becomes 23.
        RAuserHabits userHabits = new RAuserHabits( Math.round(user.getOptimalSleepAmount() / 60.0f),            // from minutes to hours
                Math.round(user.getBedTime() / 60.0f),                  // from minutes to hours
                RAHelper.workoutDaysIndexToTrainingDaysPerWeek(userInfo.getUserWorkOutDays()) ,
                RAHelper.workoutLengthToSessionDuration(userInfo.getUserWorkoutLength()),
                RAHelper.workoutIntensityToEnergyLevel(userInfo.getUserWorkoutIntensity()),
                activities);
        // Serializes the habits object with Gson only so it can appear in the debug log.
        Log.d(TAG,"User habits: " + new Gson().toJson(userHabits ));
        double result =  torteVan.initUser(userHabits);
        Log.d(TAG,"Initialized RA library (" + result + ") + state: " + torteVan.usersInitialisationState());
        return result;
    }

    @Override
    public SleepData sleepRecommendation(DateTime previousBedtime, DateTime wakeTime, int durationInMinutes)
    {
        // A new SleepData is built on every call and wakeTime is never set here, so callers get a
        // null wake time unless they set one.
        SleepData sleepData = new SleepData();
        // The map values are Integer and the setters take int, so each get is auto-unboxed.
        Map<String, Integer> result = torteVan.sleepRecommendationWithBedtimeWakeTimeDurationInMinutes(previousBedtime, wakeTime, durationInMinutes);
        sleepData.setSleepScore(result.get(KEY_SLEEP_SCORE));
        sleepData.setDurationScore(result.get(KEY_DURATION_SCORE));
        sleepData.setBedtimeScore(result.get(KEY_BEDTIME_SCORE));
        sleepData.setSleepDebt(result.get(KEY_SLEEP_DEBT));
        sleepData.setIdealSleepDuration(result.get(KEY_IDEAL_SLEEP));
        sleepData.setRecommendedSleepDuration(result.get(KEY_SLEEP_TONIGHT));
        sleepData.setBedtimeReminderFlag(result.get(KEY_ALARM_FLAG));
        sleepData.setIdealBedtime(result.get(KEY_IDEAL_BEDTIME));
        sleepData.setMeanSleep(result.get(KEY_MEAN_SLEEP));
        return sleepData;
    }

    /**
     * Reads the same nine keys as sleepRecommendation, but the input is the change in bedtime in
     * minutes. A new key has to be copied in all three sleep methods.
     */
    @Override
    public SleepData updateSleepBedtime(int bedtimeChangeInMinutes) {
        SleepData sleepData = new SleepData();
        Map<String, Integer> result = torteVan.sleepRecommendationWithEditedBedtime(bedtimeChangeInMinutes);
        sleepData.setSleepScore(result.get(KEY_SLEEP_SCORE));
        sleepData.setDurationScore(result.get(KEY_DURATION_SCORE));
        sleepData.setBedtimeScore(result.get(KEY_BEDTIME_SCORE));
        sleepData.setSleepDebt(result.get(KEY_SLEEP_DEBT));
        sleepData.setIdealSleepDuration(result.get(KEY_IDEAL_SLEEP));
        sleepData.setRecommendedSleepDuration(result.get(KEY_SLEEP_TONIGHT));
        sleepData.setBedtimeReminderFlag(result.get(KEY_ALARM_FLAG));
        sleepData.setIdealBedtime(result.get(KEY_IDEAL_BEDTIME));
        sleepData.setMeanSleep(result.get(KEY_MEAN_SLEEP));
        return sleepData;
    }

    /**
     * Same copying as the other sleep methods, driven by an edited duration in minutes.
     */
    @Override
    public SleepData updateSleepDuration(int durationInMinutes) {
        // This breadcrumb is written before torteVan is used, so it records whether torteVan
        // was null before the call below can throw.
        Crashlytics.log(Log.INFO, TAG, "updateSleepDuration() called with: durationInMinutes = [" + durationInMinutes + "]" + " torteVan is null: " + (torteVan == null));
        SleepData sleepData = new SleepData();
        Map<String, Integer> result = torteVan.sleepRecommendationWithEditedDuration(durationInMinutes);
        sleepData.setSleepScore(result.get(KEY_SLEEP_SCORE));
        sleepData.setDurationScore(result.get(KEY_DURATION_SCORE));
        sleepData.setBedtimeScore(result.get(KEY_BEDTIME_SCORE));
        sleepData.setSleepDebt(result.get(KEY_SLEEP_DEBT));
        sleepData.setIdealSleepDuration(result.get(KEY_IDEAL_SLEEP));
        sleepData.setRecommendedSleepDuration(result.get(KEY_SLEEP_TONIGHT));
        sleepData.setBedtimeReminderFlag(result.get(KEY_ALARM_FLAG));
        sleepData.setIdealBedtime(result.get(KEY_IDEAL_BEDTIME));
        sleepData.setMeanSleep(result.get(KEY_MEAN_SLEEP));
        return sleepData;
    }
    /**
     * Returns null if building the recommendation throws, so callers must handle null. An
     * exception from the library call on the first line is outside the try and propagates.
     */
    @Override
    public ActivityGoalRecommendation activityRecommendation(double score, TorteVan.analysisModes mode, TorteVan.switchStateFlags switchState, DateTime date){
        Map<String, Integer> result = torteVan.activityRecommendationWithYesterdaysScoreModeSwitchStateFlagForDate(score, mode, switchState, date);
        ActivityGoalRecommendation goalRecommendation = null;
        // Only map reads and the constructor are guarded. Any exception there is logged and
        // swallowed rather than rethrown.
        try {
            goalRecommendation = new ActivityGoalRecommendation(result.get(KEY_RECOMMENDED_ACTIVITY_GOAL),
                    result.get(KEY_DEFAULT_ACTIVITY_GOAL),
                    result.get(KEY_COMMENTS_INDEX));
        }catch (Exception e){
            // Logs only the exception message, not the stack trace.
            Log.e(TAG,"Error parsing activity goal recommendation. "+ e.getMessage());
        }
        return goalRecommendation;
    }

    /**
     * Forwards the day's data list, mode and date unchanged and returns the library's int.
     */
    @Override
    public int recoveryIndex(ArrayList<Integer> dayRRData, TorteVan.analysisModes mode, DateTime date){
        return torteVan.recoveryIndexFromHrDataModeForDate(dayRRData, mode, date);
    }

    /**
     * The returned string is what the TorteVanDataSource(String) constructor accepts, so saving it
     * and constructing from it again carries the user state over.
     */
    @Override
    public String getTorteVanDB(){
        return torteVan.userDBstring();
    }

    /**
     * Reports the same state that initUser logs after initialising.
     */
    @Override
    public boolean isUserInitialized() {
        return torteVan.usersInitialisationState();
    }
}
