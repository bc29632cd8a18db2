package com.quarinia.reign.data.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.api.JaybirdAPIClient;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.api.objects.UserInfo;
import com.quarinia.reign.converters.DateTimeConverter;
import com.quarinia.reign.data.analysis.HistoryDataLoader;
import com.quarinia.reign.data.analysis.HistoryDayAnalyzer;
import com.quarinia.reign.data.api.objects.SleepData;
import com.quarinia.reign.data.models.ActivityGoalRecommendation;
import com.quarinia.reign.data.models.ActivityInfo;
import com.quarinia.reign.data.models.ActivitySummary;
import com.quarinia.reign.data.models.CloudSync;
import com.quarinia.reign.data.models.GoZoneInfo;
import com.quarinia.reign.data.models.Moment;
import com.quarinia.reign.data.models.Progress;
import com.quarinia.reign.data.models.Sleep;
import com.quarinia.reign.data.models.Strides;
import com.quarinia.reign.data.models.SyncTime;
import com.quarinia.reign.enums.MomentType;
import com.quarinia.reign.enums.SleepCategory;
import com.quarinia.reign.helpers.DateHelpers;
import com.quarinia.reign.models.history.Summary;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.LocalDate;

/**
 * Data service layer
 * Provides a simple interface for persisting data objects in the local database.
 */
public class DataServiceLayer {

    /**
     * Every method is static and goes through the ContentResolver. Times are written with
     * DateHelpers.getDatabaseFormattedTime and compared through SQLite DATETIME(). That normalises
     * both sides to whole seconds, so equality and range matches ignore sub-second parts.
     */
    public static final String TAG = DataServiceLayer.class.getSimpleName();

    /**
     * When true, getAuthToken hands the history request FAKE_HISTORY_TOKEN instead of the
     * signed-in user's token.
     */
    public static final boolean USE_FAKE_HISTORY_DATA = false;
    public static final String FAKE_HISTORY_TOKEN = "FAKE_HISTORY_TOKEN_PLACEHOLDER";


    //region Progress Data Handling


    /**
     * Saves a list of new progress epochs, directly to database
     * @param context the current Android context
     * @param newProgress the list of new epochs to add to database
     */
    public static void saveProgress(Context context, List<Progress> newProgress){
        ContentResolver resolver = context.getContentResolver();

        //Save progress object to database
        List<ContentValues> progressValues = new ArrayList<>();

        for(int n = 0; n < newProgress.size(); n++) {
            Progress progressEpoch = newProgress.get(n);

            ContentValues progress = new ContentValues();

            // Progress columns are written in the shape loadProgress reads back. Changing a column
            // name here means changing it there too.
            progress.put("date",
                    DateHelpers.getDatabaseFormattedTime(progressEpoch.getDate()));
            progress.put("activity_id",
                    progressEpoch.getActivity());
            // Intensity is written as text but read back with getInt, which relies on SQLite
            // converting the numeric text.
            progress.put("intensity",
                    String.valueOf(progressEpoch.getIntensity()));
            progress.put("duration",
                    progressEpoch.getDuration());
            progress.put("calories",
                    progressEpoch.getCalories());
            progress.put("steps",
                    progressEpoch.getSteps());
            progress.put("distance",
                    progressEpoch.getDistance());
            progress.put("points",
                    progressEpoch.getPoints());
            progress.put("flags",
                    progressEpoch.getFlags());
            // The sleep category must be non-null. Its numeric value is what
            // SleepCategory.fromValue maps back on load.
            progress.put("sleep_category",
                    progressEpoch.getSleepCategory().getValue());

            progressValues.add(progress);
        }
        // One bulkInsert for the whole list instead of a call per epoch. This appends rows and
        // does not replace existing ones; updateProgress handles replacement.
        resolver.bulkInsert(ReignContract.ProgressEntry.CONTENT_URI,
                progressValues.toArray(new ContentValues[progressValues.size()]));

    } //End of new progress save


    /**
     * Function used for processing duplicate progress epochs by replacing them, as default insert does not!
     * @param newProgress progress to persist to database
     * @param context app context to get content provider
     */
    public static void updateProgress(Context context, List<Progress> newProgress){
        // An empty list does nothing. Otherwise the first and last epochs are taken as the time
        // bounds, so the list must be ordered oldest to newest. If it isn't, the delete range is
        // wrong and stale rows survive next to the new ones.
        if(newProgress.size() > 0) {
            DateTime startDate = newProgress.get(0).getDate();
            DateTime endDate = newProgress.get(newProgress.size() - 1).getDate();

            //Delete progress within passed progress timeline
            DataServiceLayer.deleteProgress(context, startDate, endDate);

            //Then insert into database
            DataServiceLayer.saveProgress(context, newProgress);
        }
    }

    /**
     * Loads progress epochs from database
     * @param start the oldest date to load
     * @param end the newest date to load
     * @return the currently loaded progress epochs
     */
    public static List<Progress> loadProgress(Context context, DateTime start, DateTime end){

        String selection = "DATETIME(date) BETWEEN DATETIME(?) AND DATETIME(?)";
        String intervalStart = DateHelpers.getDatabaseFormattedTime(start);
        String intervalEnd = DateHelpers.getDatabaseFormattedTime(end);
        String[] selectionArgs = { intervalStart, intervalEnd };
        //Return ordered by oldest time
        String sortOrder = "date ASC";

        Cursor cursor = context.getContentResolver().query(
                ReignContract.ProgressEntry.CONTENT_URI,
                null,           // The columns to return for each row
                selection,      // Selection criteria
                selectionArgs,  // Selection criteria
                sortOrder);     // The sort order for the returned rows

        List<Progress> progressList = new ArrayList<>();

        // A null cursor or no matching rows gives an empty list. Rows come back oldest first
        // because of the date ASC sort.
        if(cursor != null && cursor.moveToFirst()){
            do {
                Progress progress = new Progress();
                progress.setActivity(cursor.getInt(cursor.getColumnIndex("activity_id")));
                progress.setIntensity(cursor.getInt(cursor.getColumnIndex("intensity")));
                progress.setDuration(cursor.getFloat(cursor.getColumnIndex("duration")));
                progress.setFlags(cursor.getInt(cursor.getColumnIndex("flags")));
                progress.setDate(DateHelpers.parseDatabaseTime(cursor.getString(cursor.getColumnIndex("date"))));
                progress.setCalories(cursor.getFloat(cursor.getColumnIndex("calories")));
                progress.setSteps(cursor.getFloat(cursor.getColumnIndex("steps")));
                progress.setDistance(cursor.getFloat(cursor.getColumnIndex("distance")));
                progress.setPoints(cursor.getFloat(cursor.getColumnIndex("points")));
                progress.setSleepCategory(SleepCategory.fromValue(cursor.getInt(cursor.getColumnIndex("sleep_category"))));

                progressList.add(progress);
            } while(cursor.moveToNext());
        }
        if(cursor != null){
            cursor.close();
        }

        return progressList;
    }

    /**
     * Counts the number of progress entries loaded between the given dates
     * @param context the system android context
     * @param start date to select for progress
     * @param end date to select for progress
     * @return the number of progress epochs found in database
     */
    public static int countProgress(Context context, DateTime start, DateTime end){
        String selection = "DATETIME(date) BETWEEN DATETIME(?) AND DATETIME(?)";
        String intervalStart = DateHelpers.getDatabaseFormattedTime(start);
        String intervalEnd = DateHelpers.getDatabaseFormattedTime(end);
        String[] selectionArgs = { intervalStart, intervalEnd };

        Cursor cursor = context.getContentResolver().query(
                ReignContract.ProgressEntry.CONTENT_URI,
                null,           // The columns to return for each row
                selection,      // Selection criteria
                selectionArgs,  // Selection criteria
                null);          // The sort order for the returned rows

        int progressCount = cursor.getCount();
        cursor.close();
        return progressCount;
    }

    /**
     * Removes all progress from database older than given time
     * @param timeConstraint oldest time to keep
     */
    public static void deleteProgressOlderThan(Context context, DateTime timeConstraint){

        // Strictly older. A row exactly at timeConstraint is kept.
        String selection = "DATETIME(date) < DATETIME(?)";
        String dateTime = DateHelpers.getDatabaseFormattedTime(timeConstraint);
        String[] selectionArgs = { dateTime };

        context.getContentResolver().delete(ReignContract.ProgressEntry.CONTENT_URI, selection, selectionArgs);

    }

    /**
     * Removes all progress from database between the given interval
     * @param start start time, lower limit
     * @param end end time, upper limit
     */
    public static void deleteProgress(Context context, DateTime start, DateTime end){

        String selection = "DATETIME(date) BETWEEN DATETIME(?) AND DATETIME(?)";
        String startTime = DateHelpers.getDatabaseFormattedTime(start);
        String endTime = DateHelpers.getDatabaseFormattedTime(end);
        String[] selectionArgs = { startTime, endTime };

        context.getContentResolver().delete(ReignContract.ProgressEntry.CONTENT_URI, selection, selectionArgs);

    }

    //endregion

    //region Sleep Data Handling

    /**
     * Simple helper to handle saving a sleep object in the local database, with one call
     * @param context the current Android context
     * @param sleep the sleep object to persist
     */
    public static void saveSleep(Context context, Sleep sleep){
        ContentValues values = new ContentValues();
        // "date" duplicates the bedtime so range queries and deletes on "date" select sleeps by
        // start time.
        values.put("date", DateHelpers.getDatabaseFormattedTime(sleep.getStart()));
        values.put("bedtime", DateHelpers.getDatabaseFormattedTime(sleep.getStart()));
        values.put("waketime", DateHelpers.getDatabaseFormattedTime(sleep.getEnd()));
        values.put("deep_duration", sleep.getDeepDuration());
        values.put("restless_duration", sleep.getRestlessDuration());
        values.put("awake_duration", sleep.getAwakeDuration());

        // Plain insert. Re-saving the same period adds a second row unless updateSleepPeriods
        // deleted it first.
        context.getContentResolver().insert(ReignContract.SleepEntry.CONTENT_URI, values);
    }

    /**
     * Loads sleep periods from the local database between given dates
     * @param context the current Android context
     * @param start the earliest date to load
     * @param end the latest date to load
     * @return the current sleep periods from a DateTime period
     */
    public static List<Sleep> loadSleepPeriods(Context context, DateTime start, DateTime end){
        String selection = "DATETIME(date) BETWEEN DATETIME(?) AND DATETIME(?)";
        String startTime = DateHelpers.getDatabaseFormattedTime(start);
        String endTime = DateHelpers.getDatabaseFormattedTime(end);
        String[] selectionArgs = { startTime, endTime };

        Cursor sleepCursor = context.getContentResolver().query(
                ReignContract.SleepEntry.CONTENT_URI,
                null,           // The columns to return for each row
                selection,      // Selection criteria
                selectionArgs,  // Selection criteria
                null);          // The sort order for the returned rows

        List<Sleep> sleepPeriods = new ArrayList<>();

        // No sort order is given, so the order of returned periods is up to the database.
        while(sleepCursor.moveToNext()){
            Sleep sleep = new Sleep(
                    DateHelpers.parseDatabaseTime(sleepCursor.getString(sleepCursor.getColumnIndex("bedtime"))),
                    DateHelpers.parseDatabaseTime(sleepCursor.getString(sleepCursor.getColumnIndex("waketime"))),
                    sleepCursor.getFloat(sleepCursor.getColumnIndex("deep_duration")),
                    sleepCursor.getFloat(sleepCursor.getColumnIndex("restless_duration")),
                    sleepCursor.getFloat(sleepCursor.getColumnIndex("awake_duration"))
            );
            sleepPeriods.add(sleep);
        }
        sleepCursor.close();
        return sleepPeriods;
    }


    /**
     * Deletes sleep periods between a given date timeline
     * @param start the earliest date to delete
     * @param end the latest date to delete
     */
    public static void deleteSleepPeriods(Context context, DateTime start, DateTime end){
        String selection = "DATETIME(date) BETWEEN DATETIME(?) AND DATETIME(?)";
        String startTime = DateHelpers.getDatabaseFormattedTime(start);
        String endTime = DateHelpers.getDatabaseFormattedTime(end);
        String[] selectionArgs = { startTime, endTime };

        context.getContentResolver().delete(
                ReignContract.SleepEntry.CONTENT_URI,      // Content Uri to delete from
                selection,      // Selection criteria
                selectionArgs); // Selection criteria
    }


    /**
     * Nukes all sleep data
     */
    public static void deleteAllSleeps(Context context) {
        context.getContentResolver().delete(
                ReignContract.SleepEntry.CONTENT_URI,
                null,
                null);
    }


    /**
     * Retrieves the last known sleep period in the database
     * @return the last known sleep period
     */
    public static Sleep loadLastSleepPeriod(Context context){

        // The LIMIT rides inside the sort string. It relies on the sort order being appended to
        // the query's ORDER BY, so this returns at most one row, the one with the latest start. It
        // returns null when the table is empty.
        String sortOrder = "date DESC LIMIT 1";
        return loadSleep(context, null, null, sortOrder);
    }

    /**
     * Updates the Sleep Periods between the first and last sleep passed
     * @param sleeps persist sleue periods
     * @param context app context to get content provider
     */
    public static void updateSleepPeriods(Context context, List<Sleep> sleeps) {
        // An empty list does nothing. The delete range runs from the earliest start to the latest
        // end across all passed sleeps, regardless of list order. The delete matches on the "date"
        // column, which saveSleep fills with the start time, so any stored sleep whose start lies
        // in that range is replaced.
        if(sleeps.size() > 0) {
            //Load earliest sleep period
            DateTime startDate = sleeps.get(0).getStart();
            // Seeded with the first sleep's end. The loops below only ever widen the range, so the
            // seed never narrows it.
            DateTime endDate = sleeps.get(0).getEnd();

            //Determine earliest and latest times
            for (Sleep sleep : sleeps) {
                if (sleep.getStart().isBefore(startDate)) {
                    startDate = sleep.getStart();
                }
            }

            for (Sleep sleep : sleeps) {
                if (sleep.getEnd().isAfter(endDate)) {
                    endDate = sleep.getEnd();
                }
            }

            //Delete sleep periods between dates
            DataServiceLayer.deleteSleepPeriods(context, startDate, endDate);

            //Then insert into database
            for (Sleep sleep : sleeps) {
                DataServiceLayer.saveSleep(context, sleep);
            }
        }
    }

    /**
     * SQL helper function for retrieving a sleep period by an optional param
     * @param selection the SQLite selection string clause
     * @param selectionArgs the SQLite selection parameters
     * @param sortOrder the SQLite sort order clause
     * @return the sleep period found
     */
    private static Sleep loadSleep(Context context, String selection, String[] selectionArgs, String sortOrder){
        Cursor sleepCursor = context.getContentResolver().query(
                ReignContract.SleepEntry.CONTENT_URI,
                null,           // The columns to return for each row
                selection,      // Selection criteria
                selectionArgs,  // Selection criteria
                sortOrder);     // The sort order for the returned rows

        Sleep sleep = null;
        // Only the first row is read; a caller needing a specific one must pass a sort order.
        // Returns null when nothing matches.
        if(sleepCursor.moveToNext()){
            sleep = new Sleep(
                    DateHelpers.parseDatabaseTime(sleepCursor.getString(sleepCursor.getColumnIndex("bedtime"))),
                    DateHelpers.parseDatabaseTime(sleepCursor.getString(sleepCursor.getColumnIndex("waketime"))),
                    sleepCursor.getFloat(sleepCursor.getColumnIndex("deep_duration")),
                    sleepCursor.getFloat(sleepCursor.getColumnIndex("restless_duration")),
                    sleepCursor.getFloat(sleepCursor.getColumnIndex("awake_duration"))
            );
        }
        sleepCursor.close();
        return sleep;
    }

    //endregion

    //region Sleep Recommendation Data

    public static void saveSleepRecommendation(Context context, SleepData sleepData){
        ContentValues values = new ContentValues();
        // Recommendations are keyed by wake time in the "date" column. The lookups and deletes
        // below match on that column.
        values.put("date",DateHelpers.getDatabaseFormattedTime(sleepData.getWakeTime()));
        values.put("mean", sleepData.getMeanSleep());
        values.put("ideal_duration", sleepData.getIdealSleepDuration());
        values.put("ideal_bedtime", sleepData.getIdealBedtime());
        values.put("recommendation", sleepData.getRecommendedSleepDuration());
        values.put("debt", sleepData.getSleepDebt());
        values.put("sleep_score", sleepData.getSleepScore());
        values.put("duration_score", sleepData.getDurationScore());
        values.put("bedtime_score", sleepData.getBedtimeScore());

        // Plain insert. A second save for the same wake time adds another row rather than
        // replacing the first.
        context.getContentResolver().insert(ReignContract.SleepRecommendationEntry.CONTENT_URI, values);
    }

    /**
     * Retrieve Sleep Recommendation for a given wake time
     * @param context app context to get content provider
     * @param wakeTime the wake time to load sleep recommendation for
     * @return sleep data found in database for a given DateTime (if any)
     */
    public static SleepData loadSleepRecommendationForWakeTime(Context context, DateTime wakeTime){
        // Exact match on wake time at whole-second resolution.
        String selection = "DATETIME(date) = DATETIME(?)";
        String intervalStart = DateHelpers.getDatabaseFormattedTime(wakeTime);
        String[] selectionArgs = { intervalStart };

        return loadSleepRecommendation(context, selection, selectionArgs, null);
    }

    /**
     * @param context the current Android context
     * @param startDateTime the DateTime to query older than or equals
     * @return the latest sleep data previous to given DateTime
     */
    public static SleepData loadSleepRecommendationBeforeDate(Context context, DateTime startDateTime) {
        // Inclusive upper bound. A recommendation whose wake time equals startDateTime is
        // returned.
        String selection = "DATETIME(date) <= DATETIME(?)";
        String startTime = DateHelpers.getDatabaseFormattedTime(startDateTime);
        String[] selectionArgs = { startTime };
        String sortOrder = "date DESC LIMIT 1";

        return loadSleepRecommendation(context, selection, selectionArgs, sortOrder);
    }

    /**
     * Function for loading last sleep recommendation given there's no awakening time to query for
     * @return The last sleep recommendation created
     */
    public static SleepData loadLastSleepRecommendation(Context context) {
        String sortOrder = "date DESC LIMIT 1";

        return loadSleepRecommendation(context, null, null, sortOrder);
    }

    /**
     * Helper function to handle popping of sleep data from database
     * @param context the current Android context
     * @param selection the selection clause,
     * @param selectionArgs the selection arguments,
     * @param sortOrder the sort order options,
     * @return Sleep data found in database, or null if none found
     */
    private static SleepData loadSleepRecommendation(Context context, String selection, String[] selectionArgs, String sortOrder){
        Cursor sleepRecommendationCursor = context.getContentResolver().query(
                ReignContract.SleepRecommendationEntry.CONTENT_URI,
                null,           // The columns to return for each row
                selection,      // Selection criteria
                selectionArgs,  // Selection criteria
                sortOrder);     // The sort order for the returned rows

        SleepData sleepData = null;

        //Advance to the next line of sleep recommendation, if any
        if(sleepRecommendationCursor.moveToNext()){
            sleepData = new SleepData();
            sleepData.setWakeTime(DateHelpers.parseDatabaseTime(sleepRecommendationCursor.getString(sleepRecommendationCursor.getColumnIndex("date"))));
            sleepData.setMeanSleep(sleepRecommendationCursor.getInt(sleepRecommendationCursor.getColumnIndex("mean")));
            sleepData.setIdealSleepDuration(sleepRecommendationCursor.getInt(sleepRecommendationCursor.getColumnIndex("ideal_duration")));
            sleepData.setIdealBedtime(sleepRecommendationCursor.getInt(sleepRecommendationCursor.getColumnIndex("ideal_bedtime")));
            sleepData.setRecommendedSleepDuration(sleepRecommendationCursor.getInt(sleepRecommendationCursor.getColumnIndex("recommendation")));
            sleepData.setSleepDebt(sleepRecommendationCursor.getInt(sleepRecommendationCursor.getColumnIndex("debt")));
            sleepData.setSleepScore(sleepRecommendationCursor.getInt(sleepRecommendationCursor.getColumnIndex("sleep_score")));
            sleepData.setDurationScore(sleepRecommendationCursor.getInt(sleepRecommendationCursor.getColumnIndex("duration_score")));
            sleepData.setBedtimeScore(sleepRecommendationCursor.getInt(sleepRecommendationCursor.getColumnIndex("bedtime_score")));
        }

        sleepRecommendationCursor.close();
        return sleepData;
    }

    /**
     * Removes the Sleep Recommendation from the database for a given wake time
     * @param sleepData the sleep data object to remove
     */
    public static void deleteSleepRecommendation(Context context, SleepData sleepData) {
        // Removes every stored recommendation with the same wake time, not only the one passed.
        String selection = "DATETIME(date) IS DATETIME(?)";
        String endTime = DateHelpers.getDatabaseFormattedTime(sleepData.getWakeTime());
        String[] selectionArgs = { endTime };
        context.getContentResolver().delete(
                ReignContract.SleepRecommendationEntry.CONTENT_URI,      // Content Uri to delete from
                selection,                                      // Selection criteria
                selectionArgs);                                 // Selection criteria
    }

    //endregion

    //region Steps Data Recording
    /**
     * Saves a Strides entry into the database
     *
     * @param context the current Android context
     * @param strides the step count to save
     */
    public static void saveStrides(Context context, Strides strides){
        ContentValues values = new ContentValues();
        values.put("date", DateHelpers.getDatabaseFormattedTime(strides.getDate()));
        values.put("walk", strides.getWalk());
        values.put("run", strides.getRun());
        context.getContentResolver().insert(ReignContract.StridesEntry.CONTENT_URI, values);
    }

    /**
     * Saves a list of Strides objects to database efficiently all at once
     * @param strides List of Strides
     * @param context application context to get content resolver
     */
    public static void saveStridesList(Context context, List<Strides> strides){
        ContentResolver resolver = context.getContentResolver();

        //Save strides to database
        List<ContentValues> stridesValues = new ArrayList<>();

        for(int n = 0; n < strides.size(); n++) {
            Strides strideObj = strides.get(n);
            ContentValues values = new ContentValues();
            values.put("date", DateHelpers.getDatabaseFormattedTime(strideObj.getDate()));
            values.put("walk", strideObj.getWalk());
            values.put("run", strideObj.getRun());
            stridesValues.add(values);
        }
        // A single bulkInsert for the whole list. An empty list inserts nothing.
        resolver.bulkInsert(ReignContract.StridesEntry.CONTENT_URI,
                stridesValues.toArray(new ContentValues[stridesValues.size()]));

    }

    /**
     * Loads Strides from the database
     *
     * @param context the current Android context
     * @param start the earliest step time to load
     * @param end the latest step time to load
     * @return a list of all strides between a given timeline
     */
    public static List<Strides> loadStrides(Context context, DateTime start, DateTime end) {
        //Read Steps from local database
        String selection = "DATETIME(date) BETWEEN DATETIME(?) AND DATETIME(?)";
        String startTime = DateHelpers.getDatabaseFormattedTime(start);
        String endTime = DateHelpers.getDatabaseFormattedTime(end);
        String[] selectionArgs = { startTime, endTime };
        //Return ordered by oldest time
        String sortOrder = "date ASC";

        Cursor stridesCursor = context.getContentResolver().query(
                ReignContract.StridesEntry.CONTENT_URI,
                null,           // The columns to return for each row
                selection,      // Selection criteria
                selectionArgs,  // Selection criteria
                sortOrder);     // The sort order for the returned rows

        //Transfer SQLite Queried Steps to a list
        List<Strides> strides = new ArrayList<>();
        // Rows come back oldest first; both range bounds are inclusive.
        while (stridesCursor.moveToNext()) {
            Strides strideObj = new Strides(
                    DateHelpers.parseDatabaseTime(stridesCursor.getString(stridesCursor.getColumnIndex("date"))),
                    stridesCursor.getInt(stridesCursor.getColumnIndex("walk")),
                    stridesCursor.getInt(stridesCursor.getColumnIndex("run")));

            strides.add(strideObj);
        }
        stridesCursor.close();
        return strides;
    }

    /**
     * Removes all strides older than the given date
     *
     * @param date oldest time to keep
     */
    public static void deleteStridesOlderThan(Context context, DateTime date){
        // Strictly older. Strides exactly at the given time are kept.
        String selection = "DATETIME(date) < DATETIME(?)";
        String dateTime = DateHelpers.getDatabaseFormattedTime(date);
        String[] selectionArgs = { dateTime };

        context.getContentResolver().delete(ReignContract.StridesEntry.CONTENT_URI, selection, selectionArgs);
    }

    //endregion

    //region Sync data recording

    /**
     * Save sync time to database
     * @param contextWrapper the current Android context
     * @param syncTime the sync time to save
     */
    public static void saveSyncTime(Context contextWrapper, SyncTime syncTime) {
        ContentValues values = new ContentValues();
        values.put("date", DateHelpers.getDatabaseFormattedTime(syncTime.getTime()));
        contextWrapper.getContentResolver().insert(ReignContract.SyncEntry.CONTENT_URI, values);
    }

    public static void deleteSyncTimes(Context contextWrapper) {
        contextWrapper.getContentResolver().delete(
                ReignContract.SyncEntry.CONTENT_URI,
                null,
                null);
    }

    /**
     * @param context the current Android context
     * @return the last time the bracelet synced data
     */
    public static DateTime getTimeOfLastSync(Context context){
        // The LIMIT inside the sort string limits this to the newest sync. Returns null when no
        // sync has been recorded.
        String sortOrder = "date DESC LIMIT 1";
        Cursor syncCursor = context.getContentResolver().query(
                ReignContract.SyncEntry.CONTENT_URI,
                null,           // The columns to return for each row
                null,                   // Selection criteria
                null,                   // Selection criteria
                sortOrder);             // The sort order for the returned rows
        DateTime lastSyncTime = null;

        //Advance to the next line of sync, if any
        if(syncCursor.moveToNext()){
            SyncTime syncTime = new SyncTime(
                    DateHelpers.parseDatabaseTime(syncCursor.getString(syncCursor.getColumnIndex("date")))
            );
            lastSyncTime = syncTime.getTime();
        }
        syncCursor.close();
        return lastSyncTime;
    }


    /**
     * Retrieves the last two sync times from storage to determine how much duration has moved since
     * @return the total duration between last two syncs
     */
    public static Duration getDurationBetweenLastSyncs(Context context) {

        List<DateTime> syncTimes = new ArrayList<>();
        // At most the two newest syncs are read.
        String sortOrder = "date DESC LIMIT 2";

        Cursor syncCursor = context.getContentResolver().query(
                ReignContract.SyncEntry.CONTENT_URI,
                null,           // The columns to return for each row
                null,                   // Selection criteria
                null,                   // Selection criteria
                sortOrder);             // The sort order for the returned rows

        //Advance to the next line of sync, if any
        while(syncCursor.moveToNext()){
            SyncTime syncTime = new SyncTime(
                    DateHelpers.parseDatabaseTime(syncCursor.getString(syncCursor.getColumnIndex("date")))
            );
            syncTimes.add(syncTime.getTime());
        }
        syncCursor.close();

        //If we have two entries to compare , then return differece, else return 7 days
        Duration intervalDuration = Duration.standardDays(7);
        if(syncTimes.size() == 2){
            // Rows arrive newest first because of DESC, so index 1 is the older sync and index 0
            // the newer, which gives a non-negative duration. Syncs at 08:30 and 10:00 give 90
            // minutes. With fewer than two syncs stored, the seven-day default is returned
            // instead.
            intervalDuration = new Duration(syncTimes.get(1), syncTimes.get(0));
        }

        return intervalDuration;
    }


    //endregion

    //region Activity Summary

    /**
     * Persist a new activity summary to local database
     * @param context the Android application context
     * @param activitySummary the new activity summary to persist
     */
    public static void saveActivitySummary(Context context, ActivitySummary activitySummary) {
        //Save activity summary object to database
        ContentResolver resolver = context.getContentResolver();
        Gson gson = new Gson();

        //Transform map to string and save
        String activityScoresMapString = gson.toJson(activitySummary.getActivitiesInfo());

        ContentValues activitySummaryRawCaloriesAndScoresMap = new ContentValues();

        activitySummaryRawCaloriesAndScoresMap.put("start_time",
                DateHelpers.getDatabaseFormattedTime(activitySummary.getStartTime()));
        activitySummaryRawCaloriesAndScoresMap.put("end_time",
                DateHelpers.getDatabaseFormattedTime(activitySummary.getEndTime()));
        activitySummaryRawCaloriesAndScoresMap.put("activity_scores_map",
                activityScoresMapString);

        resolver.insert(
                ReignContract.ActivitySummaryEntry.CONTENT_URI,
                activitySummaryRawCaloriesAndScoresMap);
    }

    /**
     * Updates an existing activity summary over the given start time
     * @param context the Android application context
     * @param activitySummary the updated activity summary
     */
    public static void updateActivitySummary(Context context, ActivitySummary activitySummary) {
        //Select old activity summary with same start time
        String selection = "DATETIME(start_time) IS DATETIME(?)";
        // The row to replace is found by start time at whole-second resolution. The values written
        // back include start_time itself, so an unchanged start keeps the row addressable.
        String[] selectionArgs = { DateHelpers.getDatabaseFormattedTime(activitySummary.getStartTime()) };

        //Save activity summary object to database
        ContentResolver resolver = context.getContentResolver();
        Gson gson = new Gson();

        //Transform map to string and save
        String activityScoresMapString = gson.toJson(activitySummary.getActivitiesInfo());

        ContentValues activitySummaryRawCaloriesAndScoresMap = new ContentValues();

        activitySummaryRawCaloriesAndScoresMap.put("start_time",
                DateHelpers.getDatabaseFormattedTime(activitySummary.getStartTime()));
        activitySummaryRawCaloriesAndScoresMap.put("end_time",
                DateHelpers.getDatabaseFormattedTime(activitySummary.getEndTime()));
        activitySummaryRawCaloriesAndScoresMap.put("activity_scores_map",
                activityScoresMapString);

        //Replace old with new time summary
        resolver.update(
                ReignContract.ActivitySummaryEntry.CONTENT_URI,
                activitySummaryRawCaloriesAndScoresMap,
                selection,
                selectionArgs);
    }

    /**
     * Retrieves the last activity summary stored in database
     *
     * @return the last known activity summary
     */
    public static ActivitySummary loadLastActivitySummary(Context context){
        ActivitySummary lastActivitySummary = null;

        //Read Activity Summary from local database
        String sortOrder = "end_time DESC LIMIT 1";

        List<ActivitySummary> activitySummaryList = loadActivitySummaries(context, null, null, sortOrder);
        if(activitySummaryList.size() > 0){
            lastActivitySummary = activitySummaryList.get(0);
        }

        return lastActivitySummary;
    }

    /**
     * Loads the previous day last activity summary as defined by given default times, if any
     *
     * @param context    The app's context
     * @param start      the start date to query
     * @param end        the end date to query
     */
    public static ActivitySummary loadPreviousDayActivitySummary(Context context, DateTime start, DateTime end) {
        ActivitySummary previousDayActivitySummary = null;

        //Read Activity Summary from local database
        String selection = "DATETIME(start_time) BETWEEN DATETIME(?) AND DATETIME(?)";
        String intervalStart = DateHelpers.getDatabaseFormattedTime(start);
        String intervalEnd = DateHelpers.getDatabaseFormattedTime(end);
        String[] selectionArgs = { intervalStart, intervalEnd };
        // The latest-ending summary among those starting inside the interval.
        // The interval bounds are inclusive.
        String sortOrder = "end_time DESC LIMIT 1";

        List<ActivitySummary>  activitySummaries = loadActivitySummaries(context, selection, selectionArgs, sortOrder);

        if(activitySummaries.size() > 0){
            previousDayActivitySummary = activitySummaries.get(0);
        }

        return previousDayActivitySummary;
    }

    public static List<ActivitySummary>  loadActivitySummaries(Context context) {
        return loadActivitySummaries(context, null, null, null);
    }

    private static List<ActivitySummary>  loadActivitySummaries(Context context, String selection, String[] selectionArgs, String sortOrder) {
        //Read Activity Summary from local database
        Cursor cursor;
        cursor = context.getContentResolver().query(
                ReignContract.ActivitySummaryEntry.CONTENT_URI,
                null,           // The columns to return for each row
                selection,             // Selection criteria
                selectionArgs,             // Selection criteria
                sortOrder);    // The sort order

        List<ActivitySummary> activitySummaryList = new ArrayList<>();
        while (cursor.moveToNext()) {
            //Put raw calorie map into activity summary object
            ActivitySummary activitySummary = new ActivitySummary();


            activitySummary.setStartTime((DateHelpers.parseDatabaseTime(cursor.getString(cursor.getColumnIndex("start_time")))));
            activitySummary.setEndTime(DateHelpers.parseDatabaseTime(cursor.getString(cursor.getColumnIndex("end_time"))));

            String activityScoresMap = cursor.getString(cursor.getColumnIndex("activity_scores_map"));
            Gson gson = new Gson();
            // The column holds the JSON list written by saveActivitySummary. The TypeToken keeps
            // the element type so entries come back as ActivityInfo rather than generic maps. A
            // NULL column gives a null list.
            Type listType = new TypeToken<ArrayList<ActivityInfo>>() {}.getType();
            List<ActivityInfo> activitiesInfo = gson.fromJson(activityScoresMap, listType);
            activitySummary.setActivitiesInfo(activitiesInfo);

            activitySummaryList.add(activitySummary);
        }

        cursor.close();
        return activitySummaryList;
    }

    /**
     * Deletes a single activity summary
     * @param context the app context
     * @param activitySummary the summary to delete
     */
    public static void deleteActivitySummary(Context context, ActivitySummary activitySummary) {
        //Delete single activity summary
        String selection = "DATETIME(start_time) IS DATETIME(?)";
        String[] selectionArgs = { DateHelpers.getDatabaseFormattedTime(activitySummary.getStartTime()) };

        context.getContentResolver().delete(
                ReignContract.ActivitySummaryEntry.CONTENT_URI,
                selection,
                selectionArgs
        );
    }

    /**
     * Nukes db records
     */
    public static void deleteAllActivitySummaries(Context context) {
        context.getContentResolver().delete(
                ReignContract.ActivitySummaryEntry.CONTENT_URI,
                null,
                null
        );
    }

    //endregion

    //region Go Zone Score

    /**
     * Save the GO ZONE SCORE for the given day
     * @param context Android application context
     * @param goZoneInfo GO ZONE SCORE info
     */
    public static void saveGoZoneInfo(Context context, GoZoneInfo goZoneInfo) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues goZoneInfoValues = new ContentValues();

        goZoneInfoValues.put("date", DateHelpers.getDatabaseFormattedTime(goZoneInfo.getDate()));
        goZoneInfoValues.put("score", goZoneInfo.getGoZoneScore());

        resolver.insert(
                ReignContract.GoZoneEntry.CONTENT_URI,
                goZoneInfoValues);
    }

    /**
     * Retrieves the latest GO ZONE SCORE
     * @param context the application context
     * @return the latest GO ZONE SCORE, or null if not exists
     */
    public static GoZoneInfo loadLatestGoZoneInfo(Context context) {
        // No LIMIT, but only the first row of the descending sort is read, giving the newest score
        // or null when empty.
        String sortOrder = "date DESC";

        Cursor cursor;
        cursor = context.getContentResolver().query(
                ReignContract.GoZoneEntry.CONTENT_URI,
                null,           // The columns to return for each row
                null,             // Selection criteria
                null,             // Selection criteria
                sortOrder);    // The sort order

        GoZoneInfo goZoneInfo = null;
        if (cursor.moveToFirst()) {
            goZoneInfo = new GoZoneInfo(
                    DateHelpers.parseDatabaseTime(cursor.getString(cursor.getColumnIndex("date"))),
                    cursor.getInt(cursor.getColumnIndex("score"))
            );
        }
        cursor.close();

        return goZoneInfo;
    }

    /**
     * @param context the app context
     * @return the total number of SCORE entries in the database
     */
    public static int getGoZoneCount(Context context) {
        Cursor cursor;
        cursor = context.getContentResolver().query(
                ReignContract.GoZoneEntry.CONTENT_URI,
                null,           // The columns to return for each row
                null,             // Selection criteria
                null,             // Selection criteria
                null);    // The sort order

        // Counts every stored score, whatever its date.
        int goZoneCount = cursor.getCount();
        cursor.close();

        return goZoneCount;
    }


    //endregion

    //region Activity Goal Recommendation

    /**
     * Save the Activity Goal Recommendation for the given day, which includes the following data:
     * Date
     * Recommended Activity Goal (int)
     * Default Activity Goal (int)
     * Commentary Code (int)
     * @param context Android application context
     * @param recommendedGoal Activity Goal Recommendation info
     */
    public static void saveActivityGoalRecommendation(Context context, ActivityGoalRecommendation recommendedGoal) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues recommendedGoalValues = new ContentValues();

        recommendedGoalValues.put("date", DateHelpers.getDatabaseFormattedTime(recommendedGoal.getDate()));
        recommendedGoalValues.put("recommended_goal", recommendedGoal.getRecommendedActivityGoal());
        recommendedGoalValues.put("default_goal", recommendedGoal.getDefaultActivityGoal());
        recommendedGoalValues.put("commentary_code", recommendedGoal.getCommentaryCode());

        resolver.insert(
                ReignContract.ActivityGoalRecommendationEntry.CONTENT_URI,
                recommendedGoalValues);
    }

    /**
     * Retrieves the latest Activity Goal Recommendation
     * @param context the application context
     * @return latest Activity Goal Recommendation or null if none exists
     */
    public static ActivityGoalRecommendation loadLastActivityGoalRecommendation(Context context) {
        // The newest recommendation by date; null when the table is empty.
        String sortOrder = "date DESC LIMIT 1";

        Cursor cursor;
        cursor = context.getContentResolver().query(
                ReignContract.ActivityGoalRecommendationEntry.CONTENT_URI,
                null,           // The columns to return for each row
                null,             // Selection criteria
                null,             // Selection criteria
                sortOrder);    // The sort order

        ActivityGoalRecommendation goalRecommendation = null;
        if (cursor.moveToNext()) {
            goalRecommendation = new ActivityGoalRecommendation(
                    DateHelpers.parseDatabaseTime(cursor.getString(cursor.getColumnIndex("date"))),
                    cursor.getInt(cursor.getColumnIndex("recommended_goal")),
                    cursor.getInt(cursor.getColumnIndex("default_goal")),
                    cursor.getInt(cursor.getColumnIndex("commentary_code"))
            );
        }
        cursor.close();

        return goalRecommendation;
    }

    /**
     * Retrieves the Activity Goal Recommendation for the given date
     * @param context the application context
     * @param startDate the start date to query
     * @param endDate the end date to query
     * @return Activity Goal Recommendation or null if not found for the given date
     */
    public static ActivityGoalRecommendation loadActivityGoalRecommendationForDate(Context context, DateTime startDate, DateTime endDate) {
        String selection = "DATETIME(date) BETWEEN DATETIME(?) AND DATETIME(?)";
        String start = DateHelpers.getDatabaseFormattedTime(startDate);
        String end = DateHelpers.getDatabaseFormattedTime(endDate);
        String[] selectionArgs = { start, end };

        Cursor cursor;
        // No sort order is given, so when several recommendations fall in the range, which one is
        // returned is up to the database.
        cursor = context.getContentResolver().query(
                ReignContract.ActivityGoalRecommendationEntry.CONTENT_URI,
                null,           // The columns to return for each row
                selection,             // Selection criteria
                selectionArgs,             // Selection criteria
                null);    // The sort order

        ActivityGoalRecommendation goalRecommendation = null;
        if (cursor.moveToNext()) {
            goalRecommendation = new ActivityGoalRecommendation(
                    DateHelpers.parseDatabaseTime(cursor.getString(cursor.getColumnIndex("date"))),
                    cursor.getInt(cursor.getColumnIndex("recommended_goal")),
                    cursor.getInt(cursor.getColumnIndex("default_goal")),
                    cursor.getInt(cursor.getColumnIndex("commentary_code"))
            );
        }
        cursor.close();

        return goalRecommendation;
    }

    /**
     * Updates Activity Goal Recommendation with new data
     * @param context Android application context
     * @param recommendedGoal Activity Goal Recommendation info to update
     */
    public static void updateActivityGoalRecommendation(Context context, ActivityGoalRecommendation recommendedGoal) {
        // The row is found by its date at whole-second resolution. If none matches, nothing is
        // stored.
        String selection = "DATETIME(date) IS DATETIME(?)";
        String[] selectionArgs = { DateHelpers.getDatabaseFormattedTime(recommendedGoal.getDate()) };

        ContentResolver resolver = context.getContentResolver();
        ContentValues recommendedGoalValues = new ContentValues();

        recommendedGoalValues.put("date", DateHelpers.getDatabaseFormattedTime(recommendedGoal.getDate()));
        recommendedGoalValues.put("recommended_goal", recommendedGoal.getRecommendedActivityGoal());
        recommendedGoalValues.put("default_goal", recommendedGoal.getDefaultActivityGoal());
        recommendedGoalValues.put("commentary_code", recommendedGoal.getCommentaryCode());

        resolver.update(
                ReignContract.ActivityGoalRecommendationEntry.CONTENT_URI,
                recommendedGoalValues,
                selection,
                selectionArgs);
    }

    //endregion

    //region Moment Data

    /**
     * Persists moments into the database
     *
     * @param context the Android context
     * @param moments the moments to save
     */
    public static void saveMoments(Context context, List<Moment> moments) {
        ContentResolver resolver = context.getContentResolver();
        GsonBuilder gsonBuilder = new GsonBuilder();
        // The DateTime adapter must match the one registered in loadMoments. Otherwise the stored
        // activity_summary JSON cannot be read back into an ActivitySummary.
        gsonBuilder.registerTypeAdapter(DateTime.class, new DateTimeConverter());
        Gson gson = gsonBuilder.create();

        for (Moment moment: moments) {
            //Json serialize activity summary
            String json = gson.toJson(moment.getActivitySummary());

            //Create insert query
            ContentValues momentValues = new ContentValues();

            momentValues.put("start_date", DateHelpers.getDatabaseFormattedTime(moment.getStart()));
            momentValues.put("end_date",DateHelpers.getDatabaseFormattedTime(moment.getEnd()));
            momentValues.put("activity_summary", json);
            momentValues.put("type", moment.getMomentType().name());

            // One insert per moment; an empty list writes nothing. Nothing replaces an existing
            // moment with the same start, so callers that re-save must delete first.
            resolver.insert(ReignContract.MomentEntry.CONTENT_URI, momentValues);
        }
    }

    /**
     * Loads Moments using custom passed SQL clauses
     *
     * @param context   The app's context
     * @param selection the SQL selection clause
     * @param selectionArgs the SQL selection arguments
     * @param sortOrder the SQL sort order clause
     * @return the moments found
     */
    private static List<Moment> loadMoments(Context context, String selection, String[] selectionArgs, String sortOrder){

        Cursor cursor;
        cursor = context.getContentResolver().query(
                ReignContract.MomentEntry.CONTENT_URI,
                null,           // The columns to return for each row
                selection,             // Selection criteria
                selectionArgs,             // Selection arguments
                sortOrder);    // The sort order

        //Transfer SQLite Queried moments to a list
        List<Moment> moments = new ArrayList<>();

        // Uses the same DateTimeConverter as saveMoments, so DateTime fields round-trip through
        // the stored JSON.
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(DateTime.class, new DateTimeConverter());
        Gson gson = gsonBuilder.create();

        while (cursor.moveToNext()) {
            //De-serialize activity summary
            String activitySummaryJson = cursor.getString(cursor.getColumnIndex("activity_summary"));
            ActivitySummary activitySummary = gson.fromJson(activitySummaryJson, ActivitySummary.class);

            Moment momentObj = new Moment(
                    DateHelpers.parseDatabaseTime(cursor.getString(cursor.getColumnIndex("start_date"))),
                    DateHelpers.parseDatabaseTime(cursor.getString(cursor.getColumnIndex("end_date"))),
                    activitySummary,
                    MomentType.valueOf(cursor.getString(cursor.getColumnIndex("type")))
            );

            moments.add(momentObj);
        }

        cursor.close();
        return moments;
    }

    /**
     * Load moments from database between given timeline
     *
     * @param context  The app's context
     * @param start the date to query
     * @param end the date to query
     * @return moments found between given timeline, if any
     */
    public static List<Moment> loadMoments(Context context, DateTime start, DateTime end) {
        //Read moments from local database
        String selection = "DATETIME(start_date) BETWEEN DATETIME(?) AND DATETIME(?)";
        String intervalStart = DateHelpers.getDatabaseFormattedTime(start);
        String intervalEnd = DateHelpers.getDatabaseFormattedTime(end);
        String[] selectionArgs = { intervalStart, intervalEnd };
        //Return ordered by oldest date
        String sortOrder = "start_date ASC";

        return loadMoments(context, selection, selectionArgs, sortOrder);
    }

    /**
     * Retrieves the latest moment from the database, if any
     *
     * @param context The app's context
     * @return latest moment or null if none
     */
    public static Moment loadLatestMoment(Context context) {
        //Read moments from local database
        String sortOrder = "start_date DESC LIMIT 1";
        List<Moment> moments = loadMoments(context, null, null, sortOrder);
        // Newest by start_date; null when no moments are stored.
        Moment latestMoment = moments.size() > 0 ? moments.get(0) : null;

        return latestMoment;
    }

    /**
     * Deletes a single moment
     *
     * @param context The app's context
     * @param moment the moment to delete
     */
    public static void deleteMoment(Context context, Moment moment) {
        // Matches on start time alone. Every stored moment starting in the same second is removed,
        // not only this one.
        String selection = "DATETIME(start_date) IS DATETIME(?)";
        String[] selectionArgs = { DateHelpers.getDatabaseFormattedTime(moment.getStart()) };

        deleteMoment(context, selection, selectionArgs);
    }

    /**
     * Deletes Moments between the given timeline
     *
     * @param context The app's context
     * @param start date thru which to delete
     * @param end date thru which to delete
     */
    public static void deleteMoments(Context context, DateTime start, DateTime end) {
        // Selects by start time only. A moment starting inside the range is removed even if it
        // ends after it.
        String selection = "DATETIME(start_date) BETWEEN DATETIME(?) AND DATETIME(?)";
        String intervalStart = DateHelpers.getDatabaseFormattedTime(start);
        String intervalEnd = DateHelpers.getDatabaseFormattedTime(end);
        String[] selectionArgs = { intervalStart, intervalEnd };

        deleteMoment(context, selection, selectionArgs);
    }

    /**
     * Removes all moments older than the given date from database
     *
     * @param context The app's context
     * @param date date to start removing from
     */
    public static void deleteMomentsOlderThan(Context context, DateTime date) {
        // Strictly older by start time. A moment starting exactly at the given date is kept.
        String selection = "DATETIME(start_date) < DATETIME(?)";
        String[] selectionArgs = { DateHelpers.getDatabaseFormattedTime(date) };

        deleteMoment(context, selection, selectionArgs);
    }

    /**
     * Nukes db records
     *
     * @param context The app's context
     */
    public static void deleteAllMoments(Context context) {
        // Null selection removes every moment.
        deleteMoment(context, null, null);
    }

    /**
     * Helper function
     *
     * @param context The app's context
     * @param selection the SQLite selection clause
     * @param selectionArgs the SQLite selection args clause
     */
    private static void deleteMoment(Context context, String selection, String[] selectionArgs) {
        context.getContentResolver().delete(
                ReignContract.MomentEntry.CONTENT_URI,
                selection,
                selectionArgs
        );
    }

    //endregion

    //region currentUser

    public static User getCurrentUser(Context context) {
        Gson gson = new Gson();
        User currentUser = new User();
        Cursor userCursor;

        //Read user from local database
        String selection = "_id=?";

        userCursor = context.getContentResolver().query(
                ReignContract.UserEntry.CONTENT_URI,
                null,           // The columns to return for each row
                selection,             // Selection criteria
                new String[]{ Integer.toString(1) },             // Selection arguments
                null);    // The sort order

        // The user lives in the single row with _id 1. If that row is missing, a blank User is
        // returned, never null.
        if(userCursor.moveToNext()) {
            currentUser.setUserId(userCursor.getInt(userCursor.getColumnIndex("user_id")));
            currentUser.setAuthToken(userCursor.getString(userCursor.getColumnIndex("auth_token")));
            currentUser.setRefreshToken(userCursor.getString(userCursor.getColumnIndex("refresh_token")));
            currentUser.setFirstName(userCursor.getString(userCursor.getColumnIndex("first_name")));
            currentUser.setLastName(userCursor.getString(userCursor.getColumnIndex("last_name")));
            currentUser.setEmail(userCursor.getString(userCursor.getColumnIndex("email")));
            // Birthday and join date are stored as epoch millis. saveUser writes 0 for a missing
            // date, which reads back here as the epoch instant (millis 0) rather than null.
            currentUser.setBirthday(new DateTime(userCursor.getLong(userCursor.getColumnIndex("birthday"))));
            currentUser.setWeight(userCursor.getFloat(userCursor.getColumnIndex("weight")));
            currentUser.setHeight(userCursor.getFloat(userCursor.getColumnIndex("height")));
            // Gender is stored as 0 for male and 1 for female, so any non-zero value reads as
            // female.
            currentUser.setMale(userCursor.getInt(userCursor.getColumnIndex("gender")) == 0);                //0 for male, 1 for female
            // Units are stored as 0 for metric.
            currentUser.setMetric(userCursor.getInt(userCursor.getColumnIndex("units")) == 0);
            currentUser.setBedTime(userCursor.getInt(userCursor.getColumnIndex("bed_time")));
            currentUser.setOptimalSleepAmount(userCursor.getInt(userCursor.getColumnIndex("sleep_duration")));
            // Consent is stored inverted: 0 means consent given, matching saveUser's write.
            currentUser.setLocationConsent(userCursor.getInt(userCursor.getColumnIndex("location_consent")) == User.LOCATION_CONSENT_YES);
            // The JSON written by saveUser; a NULL column yields a null UserInfo.
            currentUser.setUserInfo(gson.fromJson(userCursor.getString(userCursor.getColumnIndex("user_info_json")), UserInfo.class));
            currentUser.setInitialGoal(userCursor.getDouble(userCursor.getColumnIndex("initial_goal")));
            currentUser.setJoinDate(new DateTime(userCursor.getLong(userCursor.getColumnIndex("join_date"))));
            currentUser.setPodMAC(userCursor.getString(userCursor.getColumnIndex("pod_mac")));
            currentUser.setTokenExpiration(userCursor.getLong(userCursor.getColumnIndex("token_expiration")));
            currentUser.setTimeZoneOffset(userCursor.getInt(userCursor.getColumnIndex("user_timezone_offset")));

        }
        userCursor.close();

        return currentUser;
    }

    /**
     * Synchronized on the class so concurrent credential writes do not interleave. Only user_id
     * and auth_token change; every other user column is left as it was.
     */
    public static synchronized void setUserCredentials(Context context, int id, String token) {
        ContentResolver resolver = context.getContentResolver();

        ContentValues values = new ContentValues();

        values.put("user_id", id);
        values.put("auth_token", token);

        resolver.update(
                ReignContract.UserEntry.CONTENT_URI,
                values,
                "_id=?",
                new String[]{ Integer.toString(1) });
    }

    public static void saveUser(Context context, User currentUser) {
        Gson gson = new Gson();
        ContentResolver resolver = context.getContentResolver();

        ContentValues values = new ContentValues();


        values.put("user_id", currentUser.getUserId());
        values.put("auth_token", currentUser.getAuthToken());
        values.put("refresh_token", currentUser.getRefreshToken());
        values.put("first_name", currentUser.getFirstName());
        values.put("last_name", currentUser.getLastName());
        values.put("email", currentUser.getEmail());
        values.put("birthday", (currentUser.getBirthday() != null) ? currentUser.getBirthday().getMillis(): 0L);
        values.put("weight", currentUser.getWeight());
        values.put("height", currentUser.getHeight());
        // The 0 and 1 codes here must stay in step with the reads in getCurrentUser.
        values.put("gender", (currentUser.isMale()) ? 0 : 1);                //0 for male, 1 for female
        values.put("units", (currentUser.isMetric()) ? 0 : 1);
        values.put("bed_time", currentUser.getBedTime());
        values.put("sleep_duration", currentUser.getOptimalSleepAmount());
        values.put("location_consent", (currentUser.isLocationConsent()) ? User.LOCATION_CONSENT_YES : User.LOCATION_CONSENT_NO);
        values.put("user_info_json", gson.toJson(currentUser.getUserInfo()));
        values.put("initial_goal", currentUser.getInitialGoal());
        values.put("join_date", (currentUser.getJoinDate() != null) ? currentUser.getJoinDate().getMillis(): 0L);
        // A missing pod MAC is stored as an empty string, not NULL.
        values.put("pod_mac", (currentUser.getPodMAC() != null) ? currentUser.getPodMAC() : "");
        values.put("token_expiration", currentUser.getTokenExpiration());
        values.put("user_timezone_offset", currentUser.getTimeZoneOffset());


        // Updates the row with _id 1 only. If createUserRow has not run, nothing is stored.
        resolver.update(
                ReignContract.UserEntry.CONTENT_URI,
                values,
                "_id=?",
                new String[]{ Integer.toString(1) });
    }

    public static void createUserRow(Context context) {
        ContentResolver resolver = context.getContentResolver();

        ContentValues values = new ContentValues();

        // Seeds the user row with an empty token, which counts as logged out, so the row exists
        // for later updates by _id.
        values.put("auth_token", "");

        resolver.insert(
                ReignContract.UserEntry.CONTENT_URI,
                values);

    }

    public static boolean doesUserRowExist(Context context){
        Cursor userCursor;

        //Read user from local database
        String selection = "_id=?";

        userCursor = context.getContentResolver().query(
                ReignContract.UserEntry.CONTENT_URI,
                null,           // The columns to return for each row
                selection,             // Selection criteria
                new String[]{ Integer.toString(1) },             // Selection arguments
                null);    // The sort order

        // True when a row with _id 1 exists, whatever its contents.
        boolean doesExist = userCursor.moveToNext();
        userCursor.close();

        return doesExist;
    }

    public static void logOutUser(Context context){
        User blankUser = new User();
        // Logging out overwrites every user column with the blank User's values. The row itself
        // stays, so later saveUser calls still have a row to update.
        DataServiceLayer.saveUser(context, blankUser);
    }

    public static boolean isUserLoggedIn(Context context){
        User currentUser = getCurrentUser(context);
        // A null, empty, or literal "auth" token counts as logged out. Any other token counts as
        // logged in.
        return currentUser != null && currentUser.getAuthToken() != null && !currentUser.getAuthToken().equals("") && !currentUser.getAuthToken().equals("auth");
    }

    //endregion

    //region cloudSync

    /**
     * @param context the current Android context
     * @return the last time the cloud synced and queried an update
     */
    public static CloudSync loadLastCloudSync(Context context){
        // The newest cloud sync by cloud_sync_date; null when none has been recorded.
        String sortOrder = "cloud_sync_date DESC LIMIT 1";
        return loadCloudSync(context, null, null, sortOrder);
    }

    /**
     * SQL helper function for retrieving a cloud sync by an optional param
     *
     * @param selection     the SQLite selection string clause
     * @param selectionArgs the SQLite selection parameters
     * @param sortOrder     the SQLite sort order clause
     * @return the cloud sync found
     */
    private static CloudSync loadCloudSync(Context context, String selection, String[] selectionArgs, String sortOrder){
        Cursor cloudSyncCursor = context.getContentResolver().query(
                ReignContract.CloudSyncEntry.CONTENT_URI,
                null,           // The columns to return for each row
                selection,      // Selection criteria
                selectionArgs,  // Selection criteria
                sortOrder);     // The sort order for the returned rows

        CloudSync cloudSync = null;
        if(cloudSyncCursor.moveToNext()){
            cloudSync = new CloudSync(
                    DateHelpers.parseDatabaseTime(cloudSyncCursor.getString(cloudSyncCursor.getColumnIndex("cloud_sync_date"))),
                    DateHelpers.parseDatabaseTime(cloudSyncCursor.getString(cloudSyncCursor.getColumnIndex("last_synced_time")))
            );
        }
        cloudSyncCursor.close();
        return cloudSync;
    }

    public static void addCloudSync(Context context, DateTime createTime, DateTime lastSyncTime){
        ContentValues values = new ContentValues();
        values.put("cloud_sync_date", DateHelpers.getDatabaseFormattedTime(createTime));
        values.put("last_synced_time", DateHelpers.getDatabaseFormattedTime(lastSyncTime));
        context.getContentResolver().insert(ReignContract.CloudSyncEntry.CONTENT_URI, values);
    }

    //endregion

    //region History

    public static Summary loadHistoryDaySummary(Context context, DateTime date, Boolean getChart) {
        //Get today's data page for loading today's data
        Summary summary = new Summary();
        // Asking for the same start and end gives at most one summary.
        List<Summary> summaries = DataServiceLayer.loadHistoryDaySummaries(context, date, date, getChart);

        if (summaries.size() > 0) {
            summary = summaries.get(0);
        }

        return summary;
    }

    public static List<Summary> loadHistoryDaySummaries(Context context, DateTime start, DateTime end, Boolean getCharts) {
        HistoryDataLoader historyDataLoader = new HistoryDataLoader(context, DateTime.now());
        LocalDate today = historyDataLoader.getStartOfDay().toLocalDate();

        // Builds the loader and "today" before the server call, so the whole loop shares one
        // notion of the current day.
        List<Summary> summaries = new ArrayList<>();
        JaybirdAPIClient apiClient = new JaybirdAPIClient(JaybirdApplication.getCurrentUser());
        String userToken = getAuthToken(context);

        List<Summary> serverSummaries = new ArrayList<>();
        // A server failure is logged and swallowed. serverSummaries then stays empty, so every
        // past day in the range becomes an empty Summary(date) instead of the call failing.
        try {
            serverSummaries = apiClient.getHistoryDayRange(userToken, start, end, getCharts);
        }
        catch (Exception e) {
            Log.w(TAG, "Error loading history from server: " + e.getMessage());
        }

        //Then Handle Local Records ======================================================================
        for (LocalDate date = start.toLocalDate(); date.isBefore(end.toLocalDate()) || date.equals(end.toLocalDate()); date = date.plusDays(1)) {
            boolean loadedDataOnServer = false;

            // "today" is the local date of the loader's start of day, not of DateTime.now(). If
            // those two differ, the day treated as "today" follows the loader.
            if (!today.equals(date)) {
                //Add date's summaries
                for (Summary summary: serverSummaries) {
                    // Only the first server summary with a matching date is used. Any later
                    // duplicates for that date are skipped by the break.
                    if (summary.getDate().equals(date)) {
                        loadedDataOnServer = true;
                        summaries.add(summary);
                        break;
                    }
                }

                if(!loadedDataOnServer) {
                    summaries.add(new Summary(date));
                }
            }
            else {
                //Create from raw progress
                HistoryDayAnalyzer historyDayAnalyzer = new HistoryDayAnalyzer(DateTime.now(), historyDataLoader);
                Summary summary = historyDayAnalyzer.createSummary();
                summaries.add(summary);
            }
        }

        return summaries;
    }

    private static String getAuthToken(Context context) {
        String token = "";

        // A compile-time constant, so only one branch is ever taken in a given build.
        if(USE_FAKE_HISTORY_DATA){
            token = FAKE_HISTORY_TOKEN;
        }
        else {
            token = JaybirdApplication.getCurrentUser().getAuthToken();
        }

        return token;
    }

    //endregion

}
