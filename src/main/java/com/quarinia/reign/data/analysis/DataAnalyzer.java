/*
 * Runs the analysis pipeline over stored 10-second progress points for the current user. The steps
 * are sleep detection; per-point enrichment (swim/cycle correction, remapping, strides, calories,
 * distance, activity points and sleep states); the daily activity summary; moments; an activity
 * goal recommendation; and removal of old data. analyze() fixes this order because later steps
 * read what earlier steps saved through DataServiceLayer; for example, analyzeMoments loads the
 * summary that analyzeActivity has just stored. getStartOfDay defines the day boundary from the
 * user's wake time and the main sleep period. The current time is captured at construction, so the
 * steps share one reference instant.
 */
package com.quarinia.reign.data.analysis;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.data.api.objects.SleepData;
import com.quarinia.reign.data.db.DataServiceLayer;
import com.quarinia.reign.data.db.DatabaseCleaner;
import com.quarinia.reign.data.models.ActivityGoalRecommendation;
import com.quarinia.reign.data.models.ActivitySummary;
import com.quarinia.reign.data.models.Moment;
import com.quarinia.reign.data.models.Progress;
import com.quarinia.reign.data.models.Sleep;
import com.quarinia.reign.data.models.Strides;
import com.quarinia.reign.enums.ActivityType;
import com.quarinia.reign.helpers.DateHelpers;
import com.quarinia.reign.payloads.GoalPayload;
import com.squareup.otto.Bus;

import java.util.List;

import net.tortevan.TorteVan;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.LocalDate;

public class DataAnalyzer {
    public static final String TAG = DataAnalyzer.class.getSimpleName();

    /**
     * 1500 seconds (25 minutes) of points are loaded before the last sleep's end, giving sleep
     * detection context.
     */
    public static final int SECONDS_TO_DETECT_SLEEP = 60 * 25;

    public static final int EPOCH_DURATION = 10; // seconds

    /**
     * In a window of ERR_CORR_EPOCH_SIZE (8) points, at least 6 must share the swim or cycle type
     * for that label to stay.
     */
    public static final int ERR_CORR_MIN_EPOCHS = 6;
    public static final int ERR_CORR_EPOCH_SIZE = 8;

    /**
     * cleanDatabase keeps only the last 7 days before mCurrentTime.
     */
    public static final int NUMBER_OF_DAYS_AGO_TO_DELETE_DATA = 7;

    private IDataAnalyzerStatusListener mStatusListener;
    private DateTime mCurrentTime;
    private Context mContext;
    private User mUser;
    private Bus bus;

    public DataAnalyzer(Context context) {
        this(context, DateTime.now(), null);
    }

    public DataAnalyzer(Context context, IDataAnalyzerStatusListener listener) {
        this(context, DateTime.now(), listener);
    }

    public DataAnalyzer(Context context, DateTime currentTime) {
        this(context, currentTime, null);
    }

    /**
     * The user is loaded once here and reused by every step. The listener may be null, in which
     * case no progress is reported.
     */
    public DataAnalyzer(Context context, DateTime currentTime, IDataAnalyzerStatusListener listener) {
        mContext = context;
        mCurrentTime = currentTime;
        mUser = DataServiceLayer.getCurrentUser(mContext);
        mStatusListener = listener;
        bus = JaybirdApplication.getBus();
    }

    public void analyze() {
        analyze(true);
    }

    /**
     * Progress is reported at 20, 40, 75, 85 and 95. When no new points exist, the enrichment,
     * activity and moment steps are skipped, but goal creation and cleanup still run.
     */
    public void analyze(boolean analyzeSleep) {
        Log.d(TAG, "STARTING DATA ANALYSIS");

        if (analyzeSleep) {
            analyzeSleep();
        }

        sendProgressStatus(20);

        List<Progress> progressToProcess = loadProgressPointsForAnalysis();

        sendProgressStatus(40);

        if (progressToProcess.size() > 0) {
            updateProgressData(progressToProcess);

            sendProgressStatus(75);

            analyzeActivity(progressToProcess);

            sendProgressStatus(85);

            analyzeMoments();

            sendProgressStatus(95);
        }

        createActivityGoalIfMissing();

        cleanDatabase();

        Log.d(TAG, "DATA ANALYSIS COMPLETE");
    }

    private void verifyDataIntegrity() {

    }

    /**
     * Each swim or cycle point is checked against the 8-point window that starts at it. With fewer
     * than 6 matching points in the window, only that point is relabelled general sport, and the
     * next iteration checks again from i+1. Otherwise the rest of the run is skipped. The loop
     * stops 8 points before the end, so the window never overruns the list and the last 8 points
     * are never checked.
     */
    private void fixSwimAndCycleActivityData(List<Progress> progressToProcess) {
        int further = 0;

        for (int i = 0; i < progressToProcess.size() - ERR_CORR_EPOCH_SIZE; i++) {
            // further counts down once per iteration. After further = j, the points i+1 to i+j-1
            // are skipped and checking resumes at i+j. For example, with j = 10, checking resumes
            // at i+10. Afterwards further drifts below zero, which is harmless.
            further--;

            if (further > 0) {
                continue;
            }

            if (progressToProcess.get(i).getType() == ActivityType.SWIM) {
                int activitiesFound = 0;

                for (int j = i; j < i + ERR_CORR_EPOCH_SIZE; j++) {
                    if (progressToProcess.get(j).getType() == ActivityType.SWIM) {
                        activitiesFound++;
                    }
                }

                if (activitiesFound < ERR_CORR_MIN_EPOCHS) {
                    progressToProcess.get(i).setActivity(ActivityType.GENERAL_SPORT.getValue());
                } else {
                    // The run length starts at the full window size and grows while the points
                    // after the window keep the same type, bounded by the list size.
                    int j = ERR_CORR_EPOCH_SIZE;

                    while ((i + j < progressToProcess.size()) && progressToProcess.get(i + j).getType() == ActivityType.SWIM) {
                        j++;
                    }

                    further = j;
                }
            } else if (progressToProcess.get(i).getType() == ActivityType.CYCLE) {
                int activitiesFound = 0;

                for (int j = i; j < i + ERR_CORR_EPOCH_SIZE; j++) {
                    if (progressToProcess.get(j).getType() == ActivityType.CYCLE) {
                        activitiesFound++;
                    }
                }

                if (activitiesFound < ERR_CORR_MIN_EPOCHS) {
                    progressToProcess.get(i).setActivity(ActivityType.GENERAL_SPORT.getValue());
                } else {
                    int j = ERR_CORR_EPOCH_SIZE;

                    while ((i + j < progressToProcess.size()) && progressToProcess.get(i + j).getType() == ActivityType.CYCLE) {
                        j++;
                    }

                    further = j;
                }
            }
        }
    }

    /**
     * With a previous sleep, detection starts one epoch after its end and loads 25 minutes of
     * earlier points for context. Without one, it looks back two days with no margin. New sleeps
     * are saved first. Recommendations are created only when a primary sleep exists in the last 30
     * hours, and only for new sleeps that have no stored recommendation for their wake time.
     */
    private void analyzeSleep() {
        Duration timeSincePreviousSync = DataServiceLayer.getDurationBetweenLastSyncs(mContext);
        Log.d(TAG, "Time since last sync: " + timeSincePreviousSync.toString());

        Sleep lastSleep = DataServiceLayer.loadLastSleepPeriod(mContext);

        int secondsToGoBack = 0;
        DateTime sleepStart = null;

        if (lastSleep != null) {
            secondsToGoBack = Math.round(SECONDS_TO_DETECT_SLEEP);
            sleepStart = lastSleep.getEnd().plusSeconds(EPOCH_DURATION);
        } else {
            sleepStart = mCurrentTime.minusDays(2);
        }

        List<Progress> progressToProcess = DataServiceLayer.loadProgress(mContext, sleepStart.minusSeconds(secondsToGoBack), mCurrentTime);

        SleepAnalyzer sleepAnalyzer = new SleepAnalyzer();
        List<Sleep> newSleep = sleepAnalyzer.getSleepPeriods(progressToProcess, sleepStart);

        DataServiceLayer.updateProgress(mContext, progressToProcess);
        for (Sleep sleep : newSleep) {
            DataServiceLayer.saveSleep(mContext, sleep);
        }

        // The window covers one day plus six hours. It is loaded after the new sleeps are saved,
        // so it includes them.
        List<Sleep> previousSleep = DataServiceLayer.loadSleepPeriods(mContext, mCurrentTime.minusDays(1).minusHours(6), mCurrentTime);

        SleepAnalyzer analyzer = new SleepAnalyzer();
        Sleep mainSleep = analyzer.getPrimarySleepPeriod(previousSleep, mUser);

        if (mainSleep != null) {
            for (Sleep sleep : newSleep) {
                SleepData sleepData = DataServiceLayer.loadSleepRecommendationForWakeTime(mContext, sleep.getEnd());

                if (sleepData == null) {
                    // The total sleep duration is divided by 60 and rounded; for example, 27030
                    // becomes 451.
                    sleepData = JaybirdApplication.getTorteVan().sleepRecommendation(sleep.getStart(), sleep.getEnd(), Math.round(sleep.getTotalSleepDuration() / 60f));

                    sleepData.setWakeTime(sleep.getEnd());
                    DataServiceLayer.saveSleepRecommendation(mContext, sleepData);
                    // Backs up TorteVan after each recommendation it produced.
                    JaybirdApplication.backupTorteVan();
                }
            }
        }

        if (newSleep.size() > 0) {
            // combineSleeps changes the list in place. A change in size shows that periods were
            // merged, and only then are the stored periods rewritten.
            int originalSize = previousSleep.size();
            sleepAnalyzer.combineSleeps(previousSleep);

            if (originalSize != previousSleep.size()) {
                DataServiceLayer.updateSleepPeriods(mContext, previousSleep);
            }
        }

        Log.d(TAG, newSleep.size() + " SLEEP PERIODS FOUND");
    }

    /**
     * Sedentary or sleep points that are charging or flagged non-use are relabelled sedentary, so
     * they cannot count as sleep. Points of other types are left as they are. The same list is
     * returned.
     */
    private List<Progress> remapActivities(List<Progress> progressToProcess) {
        Progress progress;
        for (int i = 0; i < progressToProcess.size(); i++) {
            progress = progressToProcess.get(i);

            if ((progress.getType() == ActivityType.SEDENTARY || progress.getType() == ActivityType.SLEEP) && progress.isCharging()) {
                progress.setActivity(ActivityType.SEDENTARY.getValue());
            }

            if ((progress.getType() == ActivityType.SEDENTARY || progress.getType() == ActivityType.SLEEP) && progress.isNonUse()) {
                progress.setActivity(ActivityType.SEDENTARY.getValue());
            }
        }

        return progressToProcess;
    }

    /**
     * Analysis resumes at the end of the last activity summary if that end is not before today's
     * start of day, otherwise at the start of day. Half an epoch (Math.round(5.0f) = 5 seconds) is
     * added so the point at the boundary, which was already counted, is not loaded again.
     */
    private List<Progress> loadProgressPointsForAnalysis() {
        DateTime start;
        ActivitySummary lastActivitySummary = DataServiceLayer.loadLastActivitySummary(mContext);

        if (lastActivitySummary != null && !lastActivitySummary.getEndTime().isBefore(getStartOfDay())) {
            start = lastActivitySummary.getEndTime();
        } else {
            start = getStartOfDay();
        }

        start = start.plusSeconds(Math.round(EPOCH_DURATION * 0.5f));

        List<Progress> progressToProcess = DataServiceLayer.loadProgress(mContext, start, mCurrentTime);

        if (progressToProcess.size() > 0) {
            Log.d(TAG, "Loading points for analysis: " + progressToProcess.get(0).getDate().toString() + " to " + progressToProcess.get(progressToProcess.size() - 1).getDate().toString());
        }

        return progressToProcess;
    }

    /**
     * Needs a non-empty list, because it reads the first and last dates. Type correction and
     * remapping come first because the calorie and point calculations depend on each point's
     * activity type. The enriched points are written back and returned.
     */
    public List<Progress> updateProgressData(List<Progress> progressToProcess) {
        fixSwimAndCycleActivityData(progressToProcess);

        progressToProcess = remapActivities(progressToProcess);

        // Strides are loaded for the span from the first point's date to the last point's date.
        List<Strides> recentWalkingActivity = DataServiceLayer.loadStrides(mContext, progressToProcess.get(0).getDate(), progressToProcess.get(progressToProcess.size() - 1).getDate());

        StrideCalculator strideCalculator = new StrideCalculator();
        strideCalculator.addStridesToProgressList(progressToProcess, recentWalkingActivity);

        CalorieCalculator calorieCalculator = new CalorieCalculator(mUser);
        for (Progress progress : progressToProcess) {
            progress.setCalories(calorieCalculator.calculateCaloriesInProgressPoint(progress));
        }

        DistanceCalculator distanceCalculator = new DistanceCalculator(mUser);
        for (Progress progress : progressToProcess) {
            progress.setDistance(distanceCalculator.calculateDistanceInProgressPoint(progress));
        }

        ActivityPointCalculator pointCalculator = new ActivityPointCalculator(mUser);
        for (Progress progress : progressToProcess) {
            progress.setPoints(pointCalculator.calculateActivityPointsForProgressPoint(progress));
        }

        SleepAnalyzer sleepAnalyzer = new SleepAnalyzer();
        sleepAnalyzer.findSleepStates(progressToProcess);

        DataServiceLayer.updateProgress(mContext, progressToProcess);

        return progressToProcess;
    }

    /**
     * If the stored summary started after today's start of day, the new summary absorbs it and
     * replaces it. Otherwise the new summary is saved as a new record. A null new summary saves
     * nothing.
     */
    private void analyzeActivity(List<Progress> progressToProcess) {
        ActivitySummary originalSummary = DataServiceLayer.loadLastActivitySummary(mContext);

        ActivityAnalyzer analyzer = new ActivityAnalyzer();
        ActivitySummary newSummary = analyzer.getActivitySummary(progressToProcess);

        if (newSummary != null) {
            if (originalSummary != null && originalSummary.getStartTime().isAfter(getStartOfDay())) {
                newSummary.addActivitySummary(originalSummary);
                DataServiceLayer.updateActivitySummary(mContext, newSummary);
            } else {
                DataServiceLayer.saveActivitySummary(mContext, newSummary);
            }
        }
    }

    /**
     * The latest moment is deleted if it ends after the latest summary's start, so that it is
     * recomputed. After reloading, an earlier moment that also ends after that start sets the new
     * start; otherwise the summary start is used. Points are loaded from 10 minutes before the
     * start for context.
     */
    private void analyzeMoments() {
        ActivitySummary latestActivitySummary = DataServiceLayer.loadLastActivitySummary(mContext);

        if (latestActivitySummary != null) {
            Moment lastMoment = DataServiceLayer.loadLatestMoment(mContext);

            if (lastMoment != null && lastMoment.getEnd().isAfter(latestActivitySummary.getStartTime())) {
                DataServiceLayer.deleteMoment(mContext, lastMoment);
            }

            lastMoment = DataServiceLayer.loadLatestMoment(mContext);

            List<Progress> activityProgressPoints;

            DateTime start;

            if (lastMoment != null && lastMoment.getEnd().isAfter(latestActivitySummary.getStartTime())) {
                start = lastMoment.getEnd();
                activityProgressPoints = DataServiceLayer.loadProgress(mContext, start.minusMinutes(10), latestActivitySummary.getEndTime());
            } else {
                start = latestActivitySummary.getStartTime();
                activityProgressPoints = DataServiceLayer.loadProgress(mContext, start.minusMinutes(10), latestActivitySummary.getEndTime());
            }

            ActivityTimelineAnalyzer activityTimelineAnalyzer = new ActivityTimelineAnalyzer();
            List<Moment> newMoments = activityTimelineAnalyzer.findMoments(activityProgressPoints, start);

            DataServiceLayer.saveMoments(mContext, newMoments);
        }
    }

    /**
     * The wake time is the user's seconds-of-day setting applied to the current date, or to
     * yesterday if that moment is still in the future. The end of the main sleep replaces it
     * unless that end is more than 12 hours before the wake time. For example, with a 07:00 wake
     * time and now at 06:00, the wake time becomes yesterday 07:00, and a sleep ending today at
     * 05:30 is used.
     */
    public DateTime getStartOfDay() {
        List<Sleep> previousSleep = DataServiceLayer.loadSleepPeriods(mContext, mCurrentTime.minusDays(1).minusHours(6), mCurrentTime);

        SleepAnalyzer analyzer = new SleepAnalyzer();
        Sleep mainSleep = analyzer.getPrimarySleepPeriod(previousSleep, mUser);

        int wakeSecondsOfDay = mUser.getWakeTime();
        DateTime wakeTime = DateHelpers.convertSecondsOfDayToDateTime(mCurrentTime, wakeSecondsOfDay);

        if (wakeTime.isAfter(mCurrentTime)) {
            wakeTime = DateHelpers.convertSecondsOfDayToDateTime(mCurrentTime.minusDays(1), wakeSecondsOfDay);
        }

        DateTime start = wakeTime;

        if (mainSleep != null && mainSleep.getEnd().isBefore(mCurrentTime)) {
            start = mainSleep.getEnd();
        }

        if (start.isBefore(wakeTime.minusHours(12))) {
            start = wakeTime;
        }

        return start;
    }

    /**
     * A goal is generated only when none exists for today and the go zone can no longer be taken.
     */
    private void createActivityGoalIfMissing() {
        Log.d(TAG, "createActivityGoalIfMissing");

        // Do not recommend a new activity goal if user already has one
        if (hasActivityRecommendationForToday()) {
            return;
        } else {
            Log.d(TAG, "createActivityGoalIfMissing - does not have activityGoal");
        }

        if (canTakeGoZone()) {
            return;
        } else {
            Log.d(TAG, "createActivityGoalIfMissing - can't take goZone -- need to generate goal");
        }

        generateRecommendation();
    }

    /**
     * The recommendation uses yesterday's total score, or 0 when yesterday has no summary. It is
     * saved, the engine is backed up, and the goals are broadcast to the band and posted on the
     * bus. The dates come from the wall clock, not mCurrentTime.
     */
    private void generateRecommendation() {
        long lastActivityScore = 0l;

        LocalDate yesterday = LocalDate.now().minusDays(1);
        ActivitySummary lastActivitySummary = DataServiceLayer.loadPreviousDayActivitySummary(mContext, yesterday.toDateTimeAtStartOfDay(), yesterday.plusDays(1).toDateTimeAtStartOfDay());

        if (lastActivitySummary != null) {
            Log.d(TAG, "Recommendation has lastActivitySummary: " + lastActivitySummary.getTotalScore());
            lastActivityScore = lastActivitySummary.getTotalScore();
        }

        ActivityGoalRecommendation recommendedGoal = JaybirdApplication.getTorteVan().activityRecommendation(lastActivityScore, TorteVan.analysisModes.GoZone, TorteVan.switchStateFlags.No, DateTime.now());

        Log.d(TAG, "saving recommendedGoal in DataAnalyzer Date:" + recommendedGoal.getDate() + " recommendedGoal: " + recommendedGoal.getRecommendedActivityGoal() + " defaultGoal: " + recommendedGoal.getDefaultActivityGoal());

        DataServiceLayer.saveActivityGoalRecommendation(mContext, recommendedGoal);

        JaybirdApplication.backupTorteVan();

        Intent intent = new Intent("com.quarinia.reign.update_band_goal");
        intent.putExtra("activity_goal", recommendedGoal.getRecommendedActivityGoal());
        intent.putExtra("tomorrow_activity_goal", recommendedGoal.getDefaultActivityGoal());

        mContext.sendBroadcast(intent);

        bus.post(new GoalPayload(DateTime.now().toString("YYYY-MM-dd"), 0, recommendedGoal.getRecommendedActivityGoal(), recommendedGoal.getDefaultActivityGoal()));
    }

    private boolean hasActivityRecommendationForToday() {
        boolean hasRecommedation = true;

        ActivityGoalRecommendation recommendedGoal = DataServiceLayer.loadLastActivityGoalRecommendation(mContext);

        // A stored recommendation counts only if its date is today.
        if (recommendedGoal == null || !DateHelpers.equalsToday(recommendedGoal.getDate())) {
            hasRecommedation = false;
        }

        return hasRecommedation;
    }

    /**
     * The go zone is missed once the day started more than 30 minutes ago by the wall clock; for
     * example, a 07:00 start at 07:45 is missed. It is also missed when today's summary already
     * scores above 50.
     */
    private boolean canTakeGoZone() {
        boolean canTakeGoZone = true;

        if (getStartOfDay().isBefore(DateTime.now().minusMinutes(30))) {
            canTakeGoZone = false;
            Log.d(TAG, "Go-Zone Missed -- awake too long");
        } else {
            ActivitySummary lastActivitySummary = DataServiceLayer.loadLastActivitySummary(mContext);

            if (lastActivitySummary != null && DateHelpers.equalsToday(lastActivitySummary.getStartTime())) {
                if (lastActivitySummary.getTotalScore() > 50) {
                    canTakeGoZone = false;
                    Log.d(TAG, "Go-Zone Missed -- too much activity");
                }
            }
        }

        return canTakeGoZone;
    }

    private void cleanDatabase() {
        DatabaseCleaner cleaner = new DatabaseCleaner();
        cleaner.removeDataOlderThan(mContext, mCurrentTime.minusDays(NUMBER_OF_DAYS_AGO_TO_DELETE_DATA));
    }

    private void sendProgressStatus(int percent) {
        if (mStatusListener != null) {
            Log.d(TAG, "Data analysis percent: " + percent);
            mStatusListener.onAnalysisProgress(percent);
        }
    }

    /**
     * Only derived summaries, moments and sleeps are deleted here; progress points are not touched
     * by these calls.
     */
    public void clearStoredCalculations() {
        DataServiceLayer.deleteAllActivitySummaries(mContext);
        DataServiceLayer.deleteAllMoments(mContext);
        DataServiceLayer.deleteAllSleeps(mContext);
    }
}
