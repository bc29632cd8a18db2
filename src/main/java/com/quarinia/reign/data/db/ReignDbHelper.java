/*
 * Creates and migrates the app's SQLite database, reign.db, at schema version 10, using table and
 * column names from ReignContract. SQLiteOpenHelper calls onCreate for a database that does not
 * exist yet. When an existing file has a lower version, it calls onUpgrade with the stored and
 * current versions. onUpgrade runs guarded steps in version order, so a database several versions
 * behind passes through each later step in one call. Callers share one instance through
 * getInstance; deleteReignDatabase closes it, removes the file and clears it, so the next
 * getInstance starts over.
 */
package com.quarinia.reign.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * <h1>{@link ReignDbHelper}</h1> SQLiteOpenHelper subclass that manages the Reign SQLite database.
 * A shared instance is available through {@link #getInstance(Context)}.
 */

public class ReignDbHelper extends SQLiteOpenHelper {
    public static final String TAG = ReignDbHelper.class.getSimpleName();

    /**
     * Shared instance, created lazily by getInstance and cleared by deleteReignDatabase; being
     * static, it outlives any single caller.
     */
    private static ReignDbHelper sReignDbHelper;
    public static final String DATABASE_NAME = "reign.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases the next
     * time they are opened; a new migration needs both a higher value here and a matching branch
     * in onUpgrade.
     */
    private static final int DATABASE_VERSION = 10;

    private Context mContext;

    /**
     * Kept as a constant because both onCreate and the cloud_sync rebuild in onUpgrade execute it,
     * which keeps fresh and upgraded tables identical.
     */
    static final String SQL_CREATE_CLOUD_SYNC_TABLE = "CREATE TABLE " + ReignContract.CloudSyncEntry.TABLE_NAME + " ("
            + ReignContract.CloudSyncEntry._ID + " INTEGER PRIMARY KEY,"
            + ReignContract.CloudSyncEntry.COLUMN_CLOUD_SYNC_DATE + " TEXT, "
            + ReignContract.CloudSyncEntry.COLUMN_LAST_SYNCED_TIME + " TEXT "
            + ");";

    /**
     * Builds the helper on the first call and returns the same object afterwards; only the first
     * caller's context reaches SQLiteOpenHelper, and later contexts are ignored.
     */
    public static ReignDbHelper getInstance(Context context) {
        if (sReignDbHelper == null) {
            sReignDbHelper = new ReignDbHelper(context);
        }
        return sReignDbHelper;
    }

    /**
     * Public, so code can also create helpers separate from the shared instance; SQLiteOpenHelper
     * opens nothing until a readable or writable database is requested.
     */
    public ReignDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Each statement gives _id as INTEGER PRIMARY KEY, which SQLite treats as the row id, and
        // pairs the unique key column with a table-level UNIQUE ... ON CONFLICT IGNORE clause. For
        // progress the key is date, so there is at most one row per date text. A conflicting
        // insert leaves the existing row in place rather than overwriting it.
        String sql_create_progress_table = "CREATE TABLE " + ReignContract.ProgressEntry.TABLE_NAME + " ("
                + ReignContract.ProgressEntry._ID + " INTEGER PRIMARY KEY,"
                + ReignContract.ProgressEntry.COLUMN_DATE + " TEXT UNIQUE, "
                + ReignContract.ProgressEntry.COLUMN_ACTIVITY_ID + " INTEGER, "
                + ReignContract.ProgressEntry.COLUMN_INTENSITY + " INTEGER, "
                + ReignContract.ProgressEntry.COLUMN_DURATION + " REAL, "
                + ReignContract.ProgressEntry.COLUMN_CALORIES + " REAL, "
                + ReignContract.ProgressEntry.COLUMN_STEPS + " REAL, "
                + ReignContract.ProgressEntry.COLUMN_DISTANCE + " REAL, "
                + ReignContract.ProgressEntry.COLUMN_POINTS + " REAL, "
                + ReignContract.ProgressEntry.COLUMN_FLAGS + " INTEGER, "
                + ReignContract.ProgressEntry.COLUMN_SLEEP_CATEGORY + " INTEGER, "
                + "UNIQUE (" + ReignContract.ProgressEntry.COLUMN_DATE + ") ON CONFLICT IGNORE "
                + ");";

        String sql_create_strides_table = "CREATE TABLE " + ReignContract.StridesEntry.TABLE_NAME + " ("
                + ReignContract.StridesEntry._ID + " INTEGER PRIMARY KEY,"
                + ReignContract.StridesEntry.COLUMN_DATE + " TEXT UNIQUE, "
                + ReignContract.StridesEntry.COLUMN_WALK + " INTEGER, "
                + ReignContract.StridesEntry.COLUMN_RUN + " INTEGER, "
                + "UNIQUE (" + ReignContract.StridesEntry.COLUMN_DATE + ") ON CONFLICT IGNORE "
                + ");";

        String sql_create_sleep_table = "CREATE TABLE " + ReignContract.SleepEntry.TABLE_NAME + " ("
                + ReignContract.SleepEntry._ID + " INTEGER PRIMARY KEY,"
                + ReignContract.SleepEntry.COLUMN_DATE + " TEXT UNIQUE, "
                + ReignContract.SleepEntry.COLUMN_BEDTIME + " TEXT, "
                + ReignContract.SleepEntry.COLUMN_WAKETIME + " TEXT, "
                + ReignContract.SleepEntry.COLUMN_DEEP_DURATION + " REAL, "
                + ReignContract.SleepEntry.COLUMN_RESTLESS_DURATION + " REAL, "
                + ReignContract.SleepEntry.COLUMN_AWAKE_DURATION + " REAL, "
                + "UNIQUE (" + ReignContract.SleepEntry.COLUMN_DATE + ") ON CONFLICT IGNORE "
                + ");";

        String sql_create_sleep_recommendation_table = "CREATE TABLE " + ReignContract.SleepRecommendationEntry.TABLE_NAME + " ("
                + ReignContract.SleepRecommendationEntry._ID + " INTEGER PRIMARY KEY,"
                + ReignContract.SleepRecommendationEntry.COLUMN_DATE + " TEXT UNIQUE, "
                + ReignContract.SleepRecommendationEntry.COLUMN_MEAN + " INTEGER, "
                + ReignContract.SleepRecommendationEntry.COLUMN_IDEAL_DURATION + " INTEGER, "
                + ReignContract.SleepRecommendationEntry.COLUMN_IDEAL_BEDTIME + " INTEGER, "
                + ReignContract.SleepRecommendationEntry.COLUMN_RECOMMENDATION + " INTEGER, "
                + ReignContract.SleepRecommendationEntry.COLUMN_DEBT + " INTEGER, "
                + ReignContract.SleepRecommendationEntry.COLUMN_SLEEP_SCORE + " INTEGER, "
                + ReignContract.SleepRecommendationEntry.COLUMN_DURATION_SCORE + " INTEGER, "
                + ReignContract.SleepRecommendationEntry.COLUMN_BEDTIME_SCORE + " INTEGER, "
                + "UNIQUE (" + ReignContract.SleepRecommendationEntry.COLUMN_DATE + ") ON CONFLICT IGNORE "
                + ");";

        String sql_create_sync_table = "CREATE TABLE " + ReignContract.SyncEntry.TABLE_NAME + " ("
                + ReignContract.SyncEntry._ID + " INTEGER PRIMARY KEY,"
                + ReignContract.SyncEntry.COLUMN_DATE + " TEXT UNIQUE, "
                + "UNIQUE (" + ReignContract.SyncEntry.COLUMN_DATE + ") ON CONFLICT IGNORE "
                + ");";

        // The unique key is end_time, not start_time, so two summaries with the same end time
        // cannot coexist even when they start at different times. STRING is not a named SQLite
        // type; under SQLite's affinity rules it gives the score map column NUMERIC affinity.
        String sql_create_activity_summary_table = "CREATE TABLE " + ReignContract.ActivitySummaryEntry.TABLE_NAME + " ("
                + ReignContract.ActivitySummaryEntry._ID + " INTEGER PRIMARY KEY,"
                + ReignContract.ActivitySummaryEntry.COLUMN_START_TIME + " TEXT, "
                + ReignContract.ActivitySummaryEntry.COLUMN_END_TIME + " TEXT UNIQUE, "
                + ReignContract.ActivitySummaryEntry.COLUMN_SCORE_MAP + " STRING, "
                + "UNIQUE (" + ReignContract.ActivitySummaryEntry.COLUMN_END_TIME + ") ON CONFLICT IGNORE "
                + ");";

        String sql_create_go_zone_table = "CREATE TABLE " + ReignContract.GoZoneEntry.TABLE_NAME + " ("
                + ReignContract.GoZoneEntry._ID + " INTEGER PRIMARY KEY,"
                + ReignContract.GoZoneEntry.COLUMN_DATE + " TEXT UNIQUE, "
                + ReignContract.GoZoneEntry.COLUMN_SCORE + " INTEGER, "
                + "UNIQUE (" + ReignContract.GoZoneEntry.COLUMN_DATE + ") ON CONFLICT IGNORE "
                + ");";

        String sql_create_activity_goal_recommendation_table = "CREATE TABLE " + ReignContract.ActivityGoalRecommendationEntry.TABLE_NAME + " ("
                + ReignContract.ActivityGoalRecommendationEntry._ID + " INTEGER PRIMARY KEY,"
                + ReignContract.ActivityGoalRecommendationEntry.COLUMN_DATE + " TEXT UNIQUE, "
                + ReignContract.ActivityGoalRecommendationEntry.COLUMN_RECOMMENDED_GOAL + " INTEGER, "
                + ReignContract.ActivityGoalRecommendationEntry.COLUMN_DEFAULT_GOAL + " INTEGER, "
                + ReignContract.ActivityGoalRecommendationEntry.COLUMN_COMMENTARY_CODE + " INTEGER, "
                + "UNIQUE (" + ReignContract.ActivityGoalRecommendationEntry.COLUMN_DATE + ") ON CONFLICT IGNORE "
                + ");";

        // user_id, auth_token and refresh_token each carry a column UNIQUE constraint, but only
        // user_id also has the IGNORE clause. token_expiration is declared LONG, which SQLite maps
        // to NUMERIC affinity, so integer values are kept as integers.
        String sql_create_user_table = "CREATE TABLE " + ReignContract.UserEntry.TABLE_NAME + " ("
                + ReignContract.UserEntry._ID + " INTEGER PRIMARY KEY,"
                + ReignContract.UserEntry.COLUMN_USER_ID + " INTEGER UNIQUE, "
                + ReignContract.UserEntry.COLUMN_AUTH_TOKEN + " TEXT UNIQUE, "
                + ReignContract.UserEntry.COLUMN_REFRESH_TOKEN + " TEXT UNIQUE, "
                + ReignContract.UserEntry.COLUMN_FIRST_NAME + " TEXT, "
                + ReignContract.UserEntry.COLUMN_LAST_NAME + " TEXT, "
                + ReignContract.UserEntry.COLUMN_EMAIL + " TEXT, "
                + ReignContract.UserEntry.COLUMN_BIRTHDAY + " INTEGER, "
                + ReignContract.UserEntry.COLUMN_WEIGHT + " REAL, "
                + ReignContract.UserEntry.COLUMN_HEIGHT + " REAL, "
                + ReignContract.UserEntry.COLUMN_GENDER + " INTEGER, "
                + ReignContract.UserEntry.COLUMN_UNITS + " INTEGER, "
                + ReignContract.UserEntry.COLUMN_BED_TIME + " INTEGER, "
                + ReignContract.UserEntry.COLUMN_SLEEP_DURATION + " INTEGER, "
                + ReignContract.UserEntry.COLUMN_USER_INFO_JSON + " TEXT, "
                + ReignContract.UserEntry.COLUMN_LOCATION_CONSENT + " INTEGER, "
                + ReignContract.UserEntry.COLUMN_INITIAL_GOAL + " REAL, "
                + ReignContract.UserEntry.COLUMN_JOIN_DATE + " INTEGER, "
                + ReignContract.UserEntry.COLUMN_POD_MAC + " TEXT, "
                + ReignContract.UserEntry.COLUMN_TOKEN_EXPIRATION + " LONG, "
                + ReignContract.UserEntry.COLUMN_USER_TIMEZONE_OFFSET + " INTEGER, "
                + "UNIQUE (" + ReignContract.UserEntry.COLUMN_USER_ID + ") ON CONFLICT IGNORE "
                + ");";

        // Moments are keyed by start_date.
        String sql_create_moments_table = "CREATE TABLE " + ReignContract.MomentEntry.TABLE_NAME + " ("
                + ReignContract.MomentEntry._ID + " INTEGER PRIMARY KEY,"
                + ReignContract.MomentEntry.COLUMN_START_DATE + " TEXT UNIQUE, "
                + ReignContract.MomentEntry.COLUMN_END_DATE + " TEXT, "
                + ReignContract.MomentEntry.COLUMN_ACTIVITY_SUMMARY + " STRING, "
                + ReignContract.MomentEntry.COLUMN_TYPE + " STRING, "
                + "UNIQUE (" + ReignContract.MomentEntry.COLUMN_START_DATE + ") ON CONFLICT IGNORE "
                + ");";

        // Runs within the single onCreate call that SQLiteOpenHelper makes for a new file. No
        // table references another, so the order does not change the result. Every column that
        // onUpgrade adds is already present here, so fresh installs need no upgrade steps.
        sqLiteDatabase.execSQL(sql_create_progress_table);
        sqLiteDatabase.execSQL(sql_create_strides_table);
        sqLiteDatabase.execSQL(sql_create_sleep_table);
        sqLiteDatabase.execSQL(sql_create_sleep_recommendation_table);
        sqLiteDatabase.execSQL(sql_create_sync_table);
        sqLiteDatabase.execSQL(sql_create_activity_summary_table);
        sqLiteDatabase.execSQL(sql_create_go_zone_table);
        sqLiteDatabase.execSQL(sql_create_activity_goal_recommendation_table);
        sqLiteDatabase.execSQL(sql_create_user_table);
        sqLiteDatabase.execSQL(sql_create_moments_table);
        sqLiteDatabase.execSQL(SQL_CREATE_CLOUD_SYNC_TABLE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int latestVersion) {
        // oldVersion is the version stored in the file, and latestVersion is DATABASE_VERSION,
        // currently 10.
        Log.d(TAG, "Upgrading SQLite DB from " + oldVersion + " to " + latestVersion);
        /**
         * Transform date columns from +0000 to +00:00
         */
        if (latestVersion >= 2 && oldVersion < 2) {
            // replace changes only text containing +0000, so a value ending in +0000 ends in
            // +00:00 afterwards and other values stay as they were.
            sqLiteDatabase.execSQL("update sleep set date = replace(date, '+0000', '+00:00');");
            sqLiteDatabase.execSQL("update sleep set bedtime = replace(bedtime, '+0000', '+00:00');");
            sqLiteDatabase.execSQL("update sleep set waketime = replace(waketime, '+0000', '+00:00');");

            sqLiteDatabase.execSQL("update progress set date = replace(date, '+0000', '+00:00');");

            sqLiteDatabase.execSQL("update moments set start_date = replace(start_date, '+0000', '+00:00');");
            sqLiteDatabase.execSQL("update progress set date = replace(date, '+0000', '+00:00');");
            sqLiteDatabase.execSQL("update moments set end_date = replace(end_date, '+0000', '+00:00');");

            sqLiteDatabase.execSQL("update go_zone set date = replace(date, '+0000', '+00:00');");

            sqLiteDatabase.execSQL("update activity_summary set start_time = replace(start_time, '+0000', '+00:00');");
            sqLiteDatabase.execSQL("update activity_summary set end_time = replace(end_time, '+0000', '+00:00');");

            sqLiteDatabase.execSQL("update activity_goal_recommendation set date = replace(date, '+0000', '+00:00');");

            sqLiteDatabase.execSQL("update strides set date = replace(date, '+0000', '+00:00');");

            sqLiteDatabase.execSQL("update sleep_recommendation set date = replace(date, '+0000', '+00:00');");
        }
        //Recreate the cloud_sync table
        if (latestVersion >= 4 && oldVersion <= 2) {
            // Runs only when the old version is 2 or lower; a database at version 3 skips this
            // block. cloud_sync is dropped and rebuilt empty, so all its rows are lost.
            sqLiteDatabase.execSQL("drop table if exists " + ReignContract.CloudSyncEntry.TABLE_NAME);
            sqLiteDatabase.execSQL(SQL_CREATE_CLOUD_SYNC_TABLE);

            // Scale stored distances down by 100 and clear moments and activity summaries
            sqLiteDatabase.execSQL("update progress SET distance = distance / 100");
            // Moments and activity summaries are emptied rather than converted. The distance
            // update just above divides by 100, so a stored 5000 becomes 50.
            sqLiteDatabase.execSQL("delete from " + ReignContract.MomentEntry.TABLE_NAME);
            sqLiteDatabase.execSQL("delete from " + ReignContract.ActivitySummaryEntry.TABLE_NAME);

        }
        // Converts user units once, for databases at version 4 or lower. Heights above 10 are
        // divided by 100, so 180 becomes 1.8; values of 10 or below are left as they are.
        if (oldVersion <= 4) {
            sqLiteDatabase.execSQL("update user set height = height / 100 where height > 10");
            // Must run before the sleep_duration update because it uses sleep_duration < 3600 to
            // recognize rows not yet converted. For bed_time 1320 and sleep_duration 480, bed_time
            // becomes 79200, then sleep_duration becomes 28800. In the reverse order,
            // sleep_duration would already be 28800 and bed_time would be skipped.
            sqLiteDatabase.execSQL("update user set bed_time = bed_time * 60 where bed_time < 1500 and sleep_duration < 3600");
            // A sleep_duration of 3600 or more is treated as already converted and kept.
            sqLiteDatabase.execSQL("update user set sleep_duration = sleep_duration * 60 where sleep_duration < 3600");
        }
        if (oldVersion <= 5) {
            // ALTER TABLE ADD COLUMN fills the new column in every existing row with its DEFAULT
            // value; onCreate already declares these columns, so only upgraded databases run these
            // steps.
            sqLiteDatabase.execSQL("ALTER TABLE " + ReignContract.UserEntry.TABLE_NAME + " ADD COLUMN " + ReignContract.UserEntry.COLUMN_REFRESH_TOKEN + " TEXT DEFAULT ''");
            sqLiteDatabase.execSQL("ALTER TABLE " + ReignContract.UserEntry.TABLE_NAME + " ADD COLUMN " + ReignContract.UserEntry.COLUMN_POD_MAC + " TEXT DEFAULT ''");
        }
        if (oldVersion <= 6) {
            // Existing users get token_expiration 0.
            sqLiteDatabase.execSQL("ALTER TABLE " + ReignContract.UserEntry.TABLE_NAME + " ADD COLUMN " + ReignContract.UserEntry.COLUMN_TOKEN_EXPIRATION + " LONG DEFAULT 0");
        }
        if (oldVersion <= 7) {
            // Existing users get a timezone offset of 0.
            sqLiteDatabase.execSQL("ALTER TABLE " + ReignContract.UserEntry.TABLE_NAME + " ADD COLUMN " + ReignContract.UserEntry.COLUMN_USER_TIMEZONE_OFFSET + " INTEGER DEFAULT 0");
        }
        if (oldVersion <= 8) {
            //add DB values for time spent in various sleep states
            sqLiteDatabase.execSQL("ALTER TABLE " + ReignContract.SleepEntry.TABLE_NAME + " ADD COLUMN " + ReignContract.SleepEntry.COLUMN_DEEP_DURATION + " REAL DEFAULT 0");
            sqLiteDatabase.execSQL("ALTER TABLE " + ReignContract.SleepEntry.TABLE_NAME + " ADD COLUMN " + ReignContract.SleepEntry.COLUMN_RESTLESS_DURATION + " REAL DEFAULT 0");
            sqLiteDatabase.execSQL("ALTER TABLE " + ReignContract.SleepEntry.TABLE_NAME + " ADD COLUMN " + ReignContract.SleepEntry.COLUMN_AWAKE_DURATION + " REAL DEFAULT 0");
            //existing progress rows get sleep category 1
            sqLiteDatabase.execSQL("ALTER TABLE " + ReignContract.ProgressEntry.TABLE_NAME + " ADD COLUMN " + ReignContract.ProgressEntry.COLUMN_SLEEP_CATEGORY + " INTEGER DEFAULT 1");
        }
        if (oldVersion < 10) {
            // Existing progress rows receive duration 10.0, while a database made by onCreate
            // declares this column with no default.
            sqLiteDatabase.execSQL("ALTER TABLE " + ReignContract.ProgressEntry.TABLE_NAME + " ADD COLUMN " + ReignContract.ProgressEntry.COLUMN_DURATION + " REAL DEFAULT 10.0");
        }
    }

    /**
     * Needs getInstance to have been called first, because it closes the shared instance so that
     * this helper holds no open connection on the file being deleted. Setting the field to null
     * makes the next getInstance build a new helper, which runs onCreate when the database is next
     * opened.
     */
    public void deleteReignDatabase(Context context) {
        sReignDbHelper.close();
        context.deleteDatabase(DATABASE_NAME);
        sReignDbHelper = null;
    }
}
