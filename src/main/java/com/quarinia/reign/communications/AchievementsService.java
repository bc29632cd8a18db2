/*
 * Downloads achievement data for the current user on the service's worker thread, with the intent
 * action choosing what to fetch, and publishes each result on the application bus as an
 * AchievementsPayload whose type names the kind of data. Every download builds a fresh API client
 * and passes the current user's auth token. Any exception is logged and no payload is posted.
 * Totals and records are also stored through AchievementsHelper before they are posted. After a
 * records download, records newly beaten by the last locally stored activity summary are posted as
 * a separate payload, but only within seven days of the user's join date.
 */
package com.quarinia.reign.communications;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.api.JaybirdAPIClient;
import com.quarinia.reign.data.db.DataServiceLayer;
import com.quarinia.reign.data.models.ActivitySummary;
import com.quarinia.reign.enums.UserRecordType;
import com.quarinia.reign.helpers.AchievementsHelper;
import com.quarinia.reign.models.achievements.Goal;
import com.quarinia.reign.models.achievements.UserRecords;
import com.quarinia.reign.models.achievements.UserStatistic;
import com.quarinia.reign.payloads.AchievementsPayload;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * <p>
 * Intent service responsible for handling all download requests for user's
 * achievement data & stats
 * </p>
 */
public class AchievementsService extends IntentService {

    /**
     * Serves as the log tag and, through the constructor, as the name given to the service's
     * worker thread.
     */
    public static final String TAG = AchievementsService.class.getSimpleName();

    // Actions
    public static final String ACTION_GOALS = "goals";
    /**
     * Action strings matched by the switch in onHandleIntent; an intent whose action matches none
     * of them does nothing.
     */
    public static final String ACTION_CURRENT_STREAK = "currentStreak";
    public static final String ACTION_LONGEST_STREAK = "longestStreak";
    public static final String ACTION_RECORDS = "records";
    public static final String ACTION_TOTALS = "totals";

    // Params
    public static final String PARAM_START_DATE = "startDate";
    /**
     * Extras are read as strings and forwarded to the API unchanged, so their format is fixed by
     * whoever sends the intent; an absent extra arrives as null.
     */
    public static final String PARAM_END_DATE = "endDate";
    public static final String PARAM_GOAL_AMOUNT = "goalAmount";

    // STREAK PARAMS
    public static final String VAL_LATEST = "latest";
    /**
     * Streak selectors sent to the API along with the goal amount; the current-streak request uses
     * "latest" and the longest-streak request uses "longest".
     */
    public static final String VAL_LONGEST = "longest";
    public static final String VAL_GOAL = "goal";

    public AchievementsService() {
        super(TAG);
    }

    /**
     * onHandleIntent
     *
     * @param intent intent to handle
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

        // IntentService delivers intents here one at a time off the main thread, so the blocking
        // network calls below do not stall the UI.
        Log.d(TAG, "handling Achievements intent: " + intent.getAction());

        String startDate;
        String endDate;
        String goalAmount;

        // Goals need both dates, the two streak actions need only the goal amount, and totals and
        // records take no extras.
        switch (intent.getAction()) {
            case ACTION_GOALS:
                startDate = intent.getStringExtra(PARAM_START_DATE);
                endDate = intent.getStringExtra(PARAM_END_DATE);

                downloadGoals(startDate, endDate);
                break;
            case ACTION_CURRENT_STREAK:
                goalAmount = intent.getStringExtra(PARAM_GOAL_AMOUNT);
                downloadCurrentStreak(goalAmount);
                break;
            case ACTION_LONGEST_STREAK:
                goalAmount = intent.getStringExtra(PARAM_GOAL_AMOUNT);
                downloadLongestStreaks(goalAmount);
                break;
            case ACTION_TOTALS:
                Log.d(TAG, "handling totals");
                downloadTotals();
                break;
            case ACTION_RECORDS:
                downloadRecords();
                break;
        }

    }

    /**
     * downloadGoals
     *
     * @param startDate start date string
     * @param endDate   end date string
     */
    private void downloadGoals(String startDate, String endDate) {
        JaybirdAPIClient jaybirdApi = new JaybirdAPIClient();

        try {
            // A null current user throws inside the try and is handled like any network failure:
            // it is logged and no payload is posted.
            List<Goal> goals = jaybirdApi.getUserGoalsForDateRange(JaybirdApplication.getCurrentUser().getAuthToken(), startDate, endDate);
            AchievementsPayload payload = new AchievementsPayload(AchievementsPayload.PayloadType.DAILY_GOALS);

            payload.setGoals(goals);
            JaybirdApplication.getBus().post(payload);
        } catch (Exception ex) {
            // No failure payload is posted, so subscribers receive nothing when a download fails.
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * downloadCurrentStreak
     *
     * @param goalAmount amount for goal reached in streak calculation
     */
    private void downloadCurrentStreak(String goalAmount) {
        JaybirdAPIClient jaybirdApi = new JaybirdAPIClient();

        try {
            // Requests one streak (count 1) of the "latest" kind; each inner list holds the goals
            // that make up one streak.
            List<List<Goal>> streaks = jaybirdApi.getUserStreaks(
                    JaybirdApplication.getCurrentUser().getAuthToken(),
                    goalAmount,
                    1,
                    VAL_LATEST
            );
            AchievementsPayload payload = new AchievementsPayload(AchievementsPayload.PayloadType.CURRENT_STREAK);

            payload.setStreaks(streaks);
            JaybirdApplication.getBus().post(payload);

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * downloadLongestStreaks
     *
     * @param goalAmount amount for goal reached in streak calculation
     */
    private void downloadLongestStreaks(String goalAmount) {
        JaybirdAPIClient jaybirdApi = new JaybirdAPIClient();

        try {
            // Same request as the current streak except for the "longest" selector, posted under
            // LONGEST_STREAK so subscribers can tell the two results apart.
            List<List<Goal>> streaks = jaybirdApi.getUserStreaks(
                    JaybirdApplication.getCurrentUser().getAuthToken(),
                    goalAmount,
                    1,
                    VAL_LONGEST
            );
            AchievementsPayload payload = new AchievementsPayload(AchievementsPayload.PayloadType.LONGEST_STREAK);

            payload.setStreaks(streaks);
            JaybirdApplication.getBus().post(payload);

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    private void downloadTotals() {
        JaybirdAPIClient jaybirdApi = new JaybirdAPIClient();

        try {

            // fetch user statistics from server and post payload to bus
            UserStatistic statistics = jaybirdApi.getUserStatistics(JaybirdApplication.getCurrentUser().getAuthToken());
            // Totals are stored before the payload is posted; if storing throws, the catch skips
            // the post as well.
            AchievementsHelper.setUserTotals(getApplicationContext(), statistics);
            AchievementsPayload payload = new AchievementsPayload(AchievementsPayload.PayloadType.STATISTICS);
            payload.setStatistics(statistics);
            Log.d(TAG, "posting stats/totals");
            JaybirdApplication.getBus().post(payload);

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            Log.d(TAG, "download totals failed");
        }
    }

    private void downloadRecords() {
        JaybirdAPIClient jaybirdApi = new JaybirdAPIClient();

        // Starts as an empty object so checkForNewRecords below always receives a non-null value,
        // even when the fetch throws before assignment.
        UserRecords userRecords = new UserRecords();

        try {
            userRecords = jaybirdApi.getUserRecords(
                    JaybirdApplication.getCurrentUser().getAuthToken(), 3);

            // Same store-then-post order as totals; a storing failure also suppresses the payload.
            AchievementsHelper.setUserRecords(getApplicationContext(), userRecords);
            AchievementsPayload payload = new AchievementsPayload(AchievementsPayload.PayloadType.USER_RECORDS);
            payload.setRecords(userRecords);
            JaybirdApplication.getBus().post(payload);

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }

        // Runs outside the try, so it also runs after a failed download, and the empty object then
        // goes through the per-category null checks.
        checkForNewRecords(userRecords);
    }

    /**
     * checkForNewRecords
     *
     * @param userRecords records from server
     */
    private void checkForNewRecords(UserRecords userRecords) {

        // Returns unless a user with a join date exists and the current time is not yet past
        // midnight of the join day plus seven days. Example: a user who joined on day D at 15:00
        // has a cutoff of D+7 at 00:00, so checks run through D+6 and stop from D+7 onward.
        if (JaybirdApplication.getCurrentUser() == null || JaybirdApplication.getCurrentUser().getJoinDate() == null ||
                JaybirdApplication.getCurrentUser().getJoinDate().withTimeAtStartOfDay().plusDays(7).isBefore(new DateTime())) {
            return;
        }

        List<UserRecordType> newRecords = new ArrayList<>();
        // Without a locally stored summary there is nothing to compare, and no payload is posted.
        ActivitySummary lastSummary = DataServiceLayer.loadLastActivitySummary(getApplicationContext());

        if (lastSummary != null) {
            // POINTS
            if (userRecords.getTotalScore() != null && userRecords.getTotalScore().size() > 0 &&
                    lastSummary.getTotalScore() > userRecords.getTotalScore().get(0).getTotalScore()){
                // Reached when the summary's total score is strictly above element 0 of the
                // fetched list, which is treated as the record to beat; 1200 against 1200 is no
                // new record, while 1201 is. The day check and the date written next keep each
                // type from being reported more than once per day.
                if (!AchievementsHelper.hasRecordForToday(getApplicationContext(), UserRecordType.POINTS)) {
                    newRecords.add(UserRecordType.POINTS);
                    AchievementsHelper.setLastRecordDateForType(getApplicationContext(), UserRecordType.POINTS);
                }
            }

            // TIME
            if (userRecords.getTotalActiveTime() != null && userRecords.getTotalActiveTime().size() > 0 &&
                    lastSummary.getActiveTime() > userRecords.getTotalActiveTime().get(0).getTotalActiveTime()){
                // Same pattern for active time: a strict comparison against element 0, reported at
                // most once per day.
                if (!AchievementsHelper.hasRecordForToday(getApplicationContext(), UserRecordType.TIME)) {
                    newRecords.add(UserRecordType.TIME);
                    AchievementsHelper.setLastRecordDateForType(getApplicationContext(), UserRecordType.TIME);
                }
            }

            // STEPS
            if (userRecords.getTotalDemicycles() != null && userRecords.getTotalDemicycles().size() > 0 &&
                    lastSummary.getTotalSteps() > userRecords.getTotalDemicycles().get(0).getTotalDemicycles()){
                // Compares the summary's getTotalSteps against the getTotalDemicycles record,
                // using the same strict test and daily guard.
                if (!AchievementsHelper.hasRecordForToday(getApplicationContext(), UserRecordType.STEPS)) {
                    newRecords.add(UserRecordType.STEPS);
                    AchievementsHelper.setLastRecordDateForType(getApplicationContext(), UserRecordType.STEPS);
                }
            }

            // DISTANCE
            if (userRecords.getTotalDistance() != null && userRecords.getTotalDistance().size() > 0 &&
                    lastSummary.getTotalDistance() > userRecords.getTotalDistance().get(0).getTotalDistance()){
                // Same test and daily guard for distance.
                if (!AchievementsHelper.hasRecordForToday(getApplicationContext(), UserRecordType.DISTANCE)) {
                    newRecords.add(UserRecordType.DISTANCE);
                    AchievementsHelper.setLastRecordDateForType(getApplicationContext(), UserRecordType.DISTANCE);
                }
            }

            // Posted only when at least one category is new today; the list follows the check
            // order of points, time, steps and distance.
            if (newRecords.size() > 0) {
                AchievementsPayload payload = new AchievementsPayload(AchievementsPayload.PayloadType.RECORDS_ACHIEVED);
                payload.setRecordsAchieved(newRecords);
                JaybirdApplication.getBus().post(payload);
            }
        }
    }
}
