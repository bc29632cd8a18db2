/*
 * Loads dashboard data off the main thread and hands it to a listener as payload objects. Each
 * public load method starts its own AsyncTask on the thread pool executor. doInBackground reads
 * stored records through DataServiceLayer, derives values and stores them in the task's fields.
 * onPostExecute then builds the payloads from those fields on the main thread and calls the
 * matching listener method. The context, listener and current user are captured once at
 * construction and shared by all tasks, and the tasks impose no order among themselves.
 */
package com.quarinia.reign.data;

import android.content.Context;
import android.os.AsyncTask;

import com.quarinia.reign.Constants;
import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.data.analysis.ActivityChartGenerator;
import com.quarinia.reign.data.analysis.ActivitySuggestionGenerator;
import com.quarinia.reign.data.analysis.DataAnalyzer;
import com.quarinia.reign.data.analysis.SleepAnalyzer;
import com.quarinia.reign.data.api.objects.SleepData;
import com.quarinia.reign.data.db.DataServiceLayer;
import com.quarinia.reign.data.models.ActivityGoalRecommendation;
import com.quarinia.reign.data.models.ActivitySuggestion;
import com.quarinia.reign.data.models.ActivitySummary;
import com.quarinia.reign.data.models.GoZoneInfo;
import com.quarinia.reign.data.models.Moment;
import com.quarinia.reign.data.models.Progress;
import com.quarinia.reign.data.models.Sleep;
import com.quarinia.reign.helpers.DateHelpers;
import com.quarinia.reign.models.history.Summary;
import com.quarinia.reign.payloads.ActivityDataPayload;
import com.quarinia.reign.payloads.ActivitySecondaryDataPayload;
import com.quarinia.reign.payloads.GoZoneDataPayload;
import com.quarinia.reign.payloads.GoZoneTrendChartPayload;
import com.quarinia.reign.payloads.SleepDataPayload;
import com.quarinia.reign.payloads.SleepTrendChartPayload;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.LocalDate;

public class DashboardDataLoader {

    public static final String TAG = DashboardDataLoader.class.getSimpleName();

    Context mContext;
    User mUser;
    IDashboardDataLoaderListener mListener;

    public DashboardDataLoader(Context context, IDashboardDataLoaderListener listener) {

        mContext = context;
        mListener = listener;
        // The current user is read once, at construction. loadActivityData calls methods on mUser
        // directly, so it needs a non-null user here.
        mUser = JaybirdApplication.getCurrentUser();

    }

    public void loadActivityData() {

        // Task fields carry results from the background thread to onPostExecute. The moments and
        // chart lists stay empty when there is no summary for today.
        AsyncTask<Void, Void, Void> loadTask = new AsyncTask<Void, Void, Void>() {

            private ActivitySummary activitySummary;
            private List<Moment> momentsList = new ArrayList<>();
            private ActivityGoalRecommendation activityGoalRecommendation;
            private List<ActivitySuggestion> suggestions = new ArrayList<>();
            private List<Float> activityChartValues = new ArrayList<>();
            private float remainingPercentOfDay = 1;
            private float goalPercent;

            @Override
            protected Void doInBackground(Void... params) {

                activitySummary = DataServiceLayer.loadLastActivitySummary(mContext);
                activityGoalRecommendation = DataServiceLayer.loadLastActivityGoalRecommendation(mContext);

                DateTime startOfDay = new DataAnalyzer(mContext).getStartOfDay();
                int todaysScore = activitySummary != null ? activitySummary.getTotalScore() : 0;

                // A summary that started before today's start of day belongs to an earlier day, so
                // it is dropped and the score reset to 0. Otherwise moments are loaded from 15
                // minutes before its start up to its end.
                if(activitySummary != null && activitySummary.getStartTime().isBefore(startOfDay)) {
                    activitySummary = null;
                    todaysScore = 0;
                }else if (activitySummary != null) {
                    momentsList = DataServiceLayer.loadMoments(mContext, activitySummary.getStartTime().minusMinutes(15), activitySummary.getEndTime());
                }

                // Without a stored recommendation, the user's initial goal is rounded and used
                // instead. E.g. a goal of 100 and a score of 40 leave 60 remaining points, and the
                // value turns negative once the goal is passed.
                float currentGoal = activityGoalRecommendation != null ? activityGoalRecommendation.getCurrentActivityGoal() : Math.round(mUser.getInitialGoal());
                int remainingPoints = Math.round(currentGoal) - todaysScore;

                // Use tomorrow's bed time if today's lies before the start of the day
                DateTime bedTime = DateHelpers.convertSecondsOfDayToDateTime(DateTime.now(), mUser.getBedTime());
                if (bedTime.isBefore(startOfDay))
                    bedTime = DateHelpers.convertSecondsOfDayToDateTime(DateTime.now().plusDays(1), mUser.getBedTime());

                Duration dayDuration = new Duration(startOfDay, bedTime);
                Duration remainingDayDuration = new Duration(DateTime.now(), bedTime);

                // Fraction of the day between start of day and bed time that is still left. E.g.
                // start 07:00, bed time 23:00 (16 h) and now 19:00 (4 h left) gives 0.25.
                remainingPercentOfDay = (float)remainingDayDuration.getStandardSeconds() / dayDuration.getStandardSeconds();

                ActivitySuggestionGenerator suggestionGenerator = new ActivitySuggestionGenerator(mUser);
                // Suggestions are sized from the points still needed and the share of the day that
                // remains.
                suggestions = suggestionGenerator.getActivitySuggestions(mContext, remainingPoints, remainingPercentOfDay);

                if(activitySummary != null) {
                    // Progress samples are read over the summary's own time span and turned into
                    // chart values anchored at its start time.
                    List<Progress> progressList = DataServiceLayer.loadProgress(mContext,activitySummary.getStartTime(), activitySummary.getEndTime());

                    ActivityChartGenerator activityChartGenerator = new ActivityChartGenerator();
                    activityChartValues = activityChartGenerator.generateChart(progressList, activitySummary.getStartTime());
                }

                // Score as a percentage of the goal, e.g. 40 of 100 gives 40. A goal of zero or
                // below gives 0 instead of dividing by it.
                goalPercent = currentGoal > 0 ? (float)todaysScore / currentGoal * 100 : 0;

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                ActivityDataPayload payload = new ActivityDataPayload(activitySummary, activityGoalRecommendation, suggestions, activityChartValues, remainingPercentOfDay, mUser);
                ActivitySecondaryDataPayload secondaryPayload = new ActivitySecondaryDataPayload(activitySummary, momentsList, mUser, goalPercent);

                // Runs on the main thread, once per loadActivityData call, with both payloads
                // delivered together.
                mListener.onActivityPayloadsLoaded(payload, secondaryPayload);
            }
        };

        // THREAD_POOL_EXECUTOR lets this task run alongside the other load tasks rather than
        // queueing behind them on AsyncTask's serial default executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void loadSleepData() {

        AsyncTask<Void, Void, SleepData> loadTask = new AsyncTask<Void, Void, SleepData>() {

            Sleep sleep;
            @Override
            protected SleepData doInBackground(Void... params) {

                // Looks back 30 hours (one day plus six). E.g. at 08:00 the window opens at 02:00
                // the previous day.
                List<Sleep> sleepPeriods = DataServiceLayer.loadSleepPeriods(mContext, DateTime.now().minusDays(1).minusHours(6), DateTime.now());

                // With no periods in the window, sleep stays null and the payload receives null
                // for it.
                if (sleepPeriods.size() > 0) {
                    SleepAnalyzer sleepAnalyzer = new SleepAnalyzer();
                    sleep = sleepAnalyzer.getPrimarySleepPeriod(sleepPeriods, mUser);
                }

                // The recommendation is loaded whether or not any sleep was found, and it becomes
                // onPostExecute's argument.
                return DataServiceLayer.loadLastSleepRecommendation(mContext);
            }

            @Override
            protected void onPostExecute(SleepData sleepData) {

                SleepDataPayload payload = new SleepDataPayload(mUser, sleepData, sleep);

                mListener.onSleepPayloadLoaded(payload);
            }
        };

        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void loadGoZoneData() {

        AsyncTask<Void, Void, Void> loadTask = new AsyncTask<Void, Void, Void>() {

            private GoZoneInfo goZoneInfo;
            private DateTime startOfDay;
            private ActivityGoalRecommendation activityGoalRecommendation;
            private ActivitySummary activitySummary;

            @Override
            protected Void doInBackground(Void... params) {

                goZoneInfo = DataServiceLayer.loadLatestGoZoneInfo(mContext);
                activityGoalRecommendation = DataServiceLayer.loadLastActivityGoalRecommendation(mContext);
                activitySummary = DataServiceLayer.loadLastActivitySummary(mContext);

                DataAnalyzer dataAnalyzer = new DataAnalyzer(mContext, DateTime.now());
                // startOfDay is kept in a field because the payload needs it as well as the
                // summary check below.
                startOfDay = dataAnalyzer.getStartOfDay();
                // Same rule as the activity load: a summary that began before today's start of day
                // is treated as absent.
                if(activitySummary != null && activitySummary.getStartTime().isBefore(startOfDay)) {
                    activitySummary = null;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                GoZoneDataPayload payload = new GoZoneDataPayload(goZoneInfo, activityGoalRecommendation, activitySummary, startOfDay, mUser);

                mListener.onGoZonePayloadLoaded(payload);
            }
        };

        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void loadHistoricalCharts() {

        AsyncTask<Void, Void, Void> loadTask = new AsyncTask<Void, Void, Void>() {

            // Each list gets one entry per returned summary, index-aligned with dates. A series is
            // replaced by null when no day had data for it.
            List<Float> sleepLengthsInHours;
            List<Float> goZoneScores;
            List<LocalDate> dates;

            @Override
            protected Void doInBackground(Void... params) {

                DateTime endDate = DateTime.now();
                // The window spans NUM_OF_DAYS_FOR_TREND_CHARTS days back from the current moment.
                DateTime startDate = endDate.minusDays(NUM_OF_DAYS_FOR_TREND_CHARTS);

                List<Summary> dailySummaries = DataServiceLayer.loadHistoryDaySummaries(mContext, startDate, endDate, false);

                sleepLengthsInHours = new ArrayList<>();
                goZoneScores = new ArrayList<>();
                dates = new ArrayList<>();

                boolean sleepPeriodsFound = false;
                boolean goZoneDataFound = false;

                for(Summary summary : dailySummaries) {

                    // Sums the total sleep duration of each of the day's periods. A day with no
                    // periods records 0, so every day still gets an entry.
                    Float totalSleep = 0f;
                    List<Sleep> sleepPeriods = summary.getSleeps();
                    if(sleepPeriods != null && sleepPeriods.size() > 0) {
                        sleepPeriodsFound = true;
                        for (Sleep sleep : sleepPeriods) {

                            totalSleep += sleep.getTotalSleepDuration();
                        }
                    }

                    sleepLengthsInHours.add(totalSleep / Constants.SECONDS_IN_HOUR);

                    // A score of exactly 0 counts as no data for that day. The 0 is still added so
                    // the list stays aligned with dates.
                    if(summary.getGoZoneScore() != 0) {
                        goZoneDataFound = true;
                    }
                    goZoneScores.add((float)summary.getGoZoneScore());
                    dates.add(summary.getDate());
                }

                // If no day had any sleep period, the whole series becomes null instead of a list
                // of zeros.
                if(!sleepPeriodsFound) {
                    sleepLengthsInHours = null;
                }

                if(!goZoneDataFound) {
                    goZoneScores = null;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                // Both chart payloads receive the same dates list instance.
                SleepTrendChartPayload sleepChartPayload = new SleepTrendChartPayload(
                        sleepLengthsInHours, dates
                );

                GoZoneTrendChartPayload goZoneChartPayload = new GoZoneTrendChartPayload(
                        goZoneScores, dates
                );

                mListener.onHistoricalChartsLoaded(sleepChartPayload, goZoneChartPayload);
            }
        };

        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Length in days of the trend chart window used by loadHistoricalCharts.
     */
    public static final int NUM_OF_DAYS_FOR_TREND_CHARTS = 30;
}
