/*
 * Defines the names shared by the content URIs and the SQLite schema: one authority and base URI,
 * a path segment for each data set, and a nested BaseColumns class for each table. Each class
 * holds its URI, directory MIME type, table name, column names and a builder for single-row URIs.
 * ReignDbHelper builds its CREATE TABLE and ALTER TABLE statements from these constants. Renaming
 * a column or table here changes the schema only on fresh installs; existing databases keep the
 * old names unless an upgrade step is added.
 */
package com.quarinia.reign.data.db;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * <h1>{@link ReignContract}</h1> Content Provider contract class.
 * All UPDATEs to this class should be accompanied by an UPDATE to {@link ReignDbHelper}.
 */

public class ReignContract {
    /**
     * Becomes the host of every URI in this contract and the middle segment of every CONTENT_TYPE.
     */
    public static final String CONTENT_AUTHORITY = "com.quarinia.reign.provider";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * Path segments appended to BASE_CONTENT_URI; they match the table names except where a table
     * name is capitalized, as for Progress and Strides.
     */
    public static final String PATH_PROGRESS = "progress";
    public static final String PATH_STRIDES = "strides";
    public static final String PATH_SLEEP = "sleep";
    public static final String PATH_SLEEP_RECOMMENDATION = "sleep_recommendation";
    public static final String PATH_SYNC = "sync";
    public static final String PATH_ACTIVITY_SUMMARY = "activity_summary";
    public static final String PATH_HISTORY_SUMMARY = "history_summary";
    public static final String PATH_GO_ZONE = "go_zone";
    public static final String PATH_ACTIVITY_GOAL_RECOMMENDATION = "activity_goal_recommendation";
    public static final String PATH_USER = "user";
    public static final String PATH_MOMENTS = "moments";
    public static final String PATH_CLOUD_SYNC = "cloud_sync";

    /**
     * BaseColumns supplies _ID, which ReignDbHelper declares as INTEGER PRIMARY KEY in every table
     * it creates, so the ids passed to the build...Uri methods are SQLite row ids.
     */
    public static final class ProgressEntry implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_PROGRESS).build();
        /**
         * Directory MIME type, e.g.
         * "vnd.android.cursor.dir/com.quarinia.reign.provider/progress". Every entry below
         * follows the same pattern.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "/" + PATH_PROGRESS;

        /**
         * Capitalized, unlike the lowercase "progress" in ReignDbHelper's raw upgrade SQL; SQLite
         * matches table names without regard to case, so both refer to the same table.
         */
        public static final String TABLE_NAME = "Progress";
        /**
         * Stored as text that ReignDbHelper declares UNIQUE, so a second row with identical date
         * text conflicts with the first. The exact string format therefore matters, and the
         * version 2 upgrade rewrote +0000 offsets to +00:00 to keep one format.
         */
        public static final String COLUMN_DATE = "date";
        public static final String COLUMN_ACTIVITY_ID = "activity_id";
        public static final String COLUMN_CALORIES = "calories";
        public static final String COLUMN_DISTANCE = "distance";
        public static final String COLUMN_POINTS = "points";
        public static final String COLUMN_STEPS = "steps";
        public static final String COLUMN_FLAGS = "flags";
        public static final String COLUMN_INTENSITY = "intensity";
        public static final String COLUMN_SLEEP_CATEGORY = "sleep_category";
        public static final String COLUMN_DURATION = "duration";

        public static Uri buildProgressUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class StridesEntry implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_STRIDES).build();
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "/" + PATH_STRIDES;

        /**
         * Also capitalized, and referred to as "strides" in the upgrade SQL, which works through
         * the same case-insensitive lookup.
         */
        public static final String TABLE_NAME = "Strides";
        public static final String COLUMN_DATE = "date";
        public static final String COLUMN_WALK = "walk";
        public static final String COLUMN_RUN = "run";

        public static Uri buildStridesUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class SleepEntry implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_SLEEP).build();
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "/" + PATH_SLEEP;

        public static final String TABLE_NAME = "sleep";
        public static final String COLUMN_DATE = "date";
        public static final String COLUMN_BEDTIME = "bedtime";
        /**
         * Bedtime and waketime are stored as text, like dates, and were included in the +0000 to
         * +00:00 rewrite.
         */
        public static final String COLUMN_WAKETIME = "waketime";
        /**
         * This and the two following durations are added by the upgrade from version 8 or earlier,
         * with 0 for rows that already existed.
         */
        public static final String COLUMN_DEEP_DURATION = "deep_duration";
        public static final String COLUMN_RESTLESS_DURATION = "restless_duration";
        public static final String COLUMN_AWAKE_DURATION = "awake_duration";

        public static Uri buildSleepUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class SleepRecommendationEntry implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_SLEEP_RECOMMENDATION).build();
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "/" + PATH_SLEEP_RECOMMENDATION;

        /**
         * Table name and path segment are the same string.
         */
        public static final String TABLE_NAME = "sleep_recommendation";
        public static final String COLUMN_DATE = "date";
        public static final String COLUMN_MEAN = "mean";
        public static final String COLUMN_IDEAL_DURATION = "ideal_duration";
        public static final String COLUMN_IDEAL_BEDTIME = "ideal_bedtime";
        public static final String COLUMN_RECOMMENDATION = "recommendation";
        public static final String COLUMN_DEBT = "debt";
        public static final String COLUMN_SLEEP_SCORE = "sleep_score";
        public static final String COLUMN_DURATION_SCORE = "duration_score";
        public static final String COLUMN_BEDTIME_SCORE = "bedtime_score";

        public static Uri buildSleepRecommendationUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class SyncEntry implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_SYNC).build();
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "/" + PATH_SYNC;


        /**
         * The only data column; rows are kept unique by this date.
         */
        public static final String TABLE_NAME = "sync";
        public static final String COLUMN_DATE = "date";

        public static Uri buildSyncUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class ActivitySummaryEntry implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ACTIVITY_SUMMARY).build();
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "/" + PATH_ACTIVITY_SUMMARY;

        public static final String TABLE_NAME = "activity_summary";
        /**
         * Both times are text; ReignDbHelper makes the end time, not the start time, the unique
         * key.
         */
        public static final String COLUMN_START_TIME = "start_time";
        public static final String COLUMN_END_TIME = "end_time";
        /**
         * The constant name and the column name differ: the column is called activity_scores_map.
         */
        public static final String COLUMN_SCORE_MAP = "activity_scores_map";

        public static Uri buildActivitySummaryUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class HistorySummaryEntry implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_HISTORY_SUMMARY).build();
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "/" + PATH_HISTORY_SUMMARY;

        public static final String TABLE_NAME = "history_summary";

        public static Uri buildHistorySummaryUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class GoZoneEntry implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_GO_ZONE).build();
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "/" + PATH_GO_ZONE;

        public static final String TABLE_NAME = "go_zone";
        public static final String COLUMN_DATE = "date";
        public static final String COLUMN_SCORE = "score";

        public static Uri buildGoZoneUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class ActivityGoalRecommendationEntry implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ACTIVITY_GOAL_RECOMMENDATION).build();
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "/" + PATH_ACTIVITY_GOAL_RECOMMENDATION;

        public static final String TABLE_NAME = "activity_goal_recommendation";
        public static final String COLUMN_DATE = "date";
        public static final String COLUMN_RECOMMENDED_GOAL = "recommended_goal";
        public static final String COLUMN_DEFAULT_GOAL = "default_goal";
        public static final String COLUMN_COMMENTARY_CODE = "commentary_code";

        public static Uri buildActivityGoalRecommendationUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    /**
     * Rows are unique by user_id. token_expiration, user_timezone_offset, refresh_token and
     * pod_mac reach older databases through ALTER TABLE steps in ReignDbHelper.onUpgrade.
     */
    public static final class UserEntry implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_USER).build();
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "/" + PATH_USER;

        public static final String TABLE_NAME = "user";
        public static final String COLUMN_USER_ID = "user_id";
        public static final String COLUMN_FIRST_NAME = "first_name";
        public static final String COLUMN_LAST_NAME = "last_name";
        public static final String COLUMN_EMAIL = "email";
        public static final String COLUMN_BIRTHDAY = "birthday";
        public static final String COLUMN_WEIGHT = "weight";
        /**
         * The version 4 upgrade divides values above 10 by 100, so 175 becomes 1.75, while a value
         * of 1.8 is left alone.
         */
        public static final String COLUMN_HEIGHT = "height";
        public static final String COLUMN_GENDER = "gender";
        public static final String COLUMN_UNITS = "units";
        /**
         * bed_time and sleep_duration were multiplied by 60 in the same upgrade, under the
         * conditions set in ReignDbHelper.onUpgrade.
         */
        public static final String COLUMN_BED_TIME = "bed_time";
        public static final String COLUMN_SLEEP_DURATION = "sleep_duration";
        public static final String COLUMN_AUTH_TOKEN = "auth_token";
        public static final String COLUMN_USER_INFO_JSON = "user_info_json";
        public static final String COLUMN_LOCATION_CONSENT = "location_consent";
        public static final String COLUMN_INITIAL_GOAL = "initial_goal";
        public static final String COLUMN_JOIN_DATE = "join_date";
        public static final String COLUMN_REFRESH_TOKEN = "refresh_token";
        public static final String COLUMN_POD_MAC = "pod_mac";
        public static final String COLUMN_TOKEN_EXPIRATION = "token_expiration";
        public static final String COLUMN_USER_TIMEZONE_OFFSET = "user_timezone_offset";

        public static Uri buildUserUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class MomentEntry implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_MOMENTS).build();
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "/" + PATH_MOMENTS;

        /**
         * Rows are unique by start_date; both start_date and end_date had their offsets rewritten
         * in the version 2 upgrade.
         */
        public static final String TABLE_NAME = "moments";
        public static final String COLUMN_START_DATE = "start_date";
        public static final String COLUMN_END_DATE = "end_date";
        /**
         * Names a column in moments; the string equals PATH_ACTIVITY_SUMMARY and the
         * activity_summary table name, but no constraint links it to that table.
         */
        public static final String COLUMN_ACTIVITY_SUMMARY = "activity_summary";
        public static final String COLUMN_TYPE = "type";

        public static Uri buildMomentUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    /**
     * The only table whose CREATE statement is a shared constant in ReignDbHelper, because the
     * upgrade drops and recreates it with the same definition that onCreate uses.
     */
    public static final class CloudSyncEntry implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_CLOUD_SYNC).build();
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "/" + PATH_CLOUD_SYNC;

        public static final String TABLE_NAME = "cloud_sync";
        public static final String COLUMN_CLOUD_SYNC_DATE = "cloud_sync_date";
        public static final String COLUMN_LAST_SYNCED_TIME = "last_synced_time";

        public static Uri buildCloudSyncUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }



}
