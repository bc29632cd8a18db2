/*
 * Exposes eleven SQLite tables through a content provider, with one URI path per table and no
 * row-id paths. The static UriMatcher turns an incoming URI into an integer code. Each of query,
 * getType, insert, update and delete then switches on that code to pick a table name or MIME type,
 * and unmatched URIs throw. Writes notify observers on the same URI a query registered on its
 * cursor, so open cursors learn about changes. bulkInsert accepts only the progress and strides
 * paths, and applyBatch runs a list of operations inside one transaction on the helper's writable
 * database.
 */
package com.quarinia.reign.data.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

public class ReignProvider extends ContentProvider {
    public static final String TAG = ReignProvider.class.getSimpleName();
    /**
     * Authority under which every path is registered in buildUriMatcher; a URI with any other
     * authority gets NO_MATCH and falls to the throwing default branch of each switch.
     */
    public static final String CONTENT_PROVIDER = "com.quarinia.reign.provider";

    /**
     * Match codes returned by sUriMatcher; they only need to be distinct and different from
     * UriMatcher.NO_MATCH (-1), and each one must appear in every switch that should accept its
     * path.
     */
    private static final int PROGRESS = 100;
    private static final int STRIDES = 200;
    private static final int SLEEP = 300;
    private static final int SLEEP_RECOMMENDATION = 400;
    private static final int SYNC = 500;
    private static final int ACTIVITY_SUMMARY = 600;
    private static final int GO_ZONE = 700;
    private static final int ACTIVITY_GOAL_RECOMMENDATION = 800;
    private static final int USER = 900;
    private static final int MOMENT = 10000;
    private static final int CLOUD_SYNC = 20000;

    /**
     * Built once when the class loads and then only read, so every provider method shares one
     * immutable path-to-code table.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();
    /**
     * Assigned in onCreate; every operation obtains its readable or writable database from this
     * helper rather than holding a database of its own.
     */
    private ReignDbHelper mOpenHelper;


    @Override
    public boolean onCreate() {
        // Returning true reports that the provider loaded; the database itself is fetched from the
        // helper only when an operation needs it.
        mOpenHelper = ReignDbHelper.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Here's the switch statement that, given a URI, will determine what kind of request it is,
        // and query the database accordingly.
        Cursor retCursor;
        // Only the exact registered paths match, so a URI with an appended id, such as
        // .../sleep/5, yields NO_MATCH and reaches the default branch.
        switch (sUriMatcher.match(uri)) {
            case PROGRESS:
                // The group-by and having arguments are always null, so callers can filter and
                // sort but not aggregate; the path "progress" maps to the table named "Progress".
                retCursor = mOpenHelper.getReadableDatabase().query(
                        "Progress",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            case STRIDES:
                retCursor = mOpenHelper.getReadableDatabase().query(
                        "Strides",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            case SLEEP:
                retCursor = mOpenHelper.getReadableDatabase().query(
                        "sleep",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            case SLEEP_RECOMMENDATION:
                retCursor = mOpenHelper.getReadableDatabase().query(
                        "sleep_recommendation",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            case SYNC:
                retCursor = mOpenHelper.getReadableDatabase().query(
                        "sync",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            case ACTIVITY_SUMMARY:
                retCursor = mOpenHelper.getReadableDatabase().query(
                        "activity_summary",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            case GO_ZONE:
                retCursor = mOpenHelper.getReadableDatabase().query(
                        "go_zone",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            case ACTIVITY_GOAL_RECOMMENDATION:
                retCursor = mOpenHelper.getReadableDatabase().query(
                        "activity_goal_recommendation",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            case USER:
                retCursor = mOpenHelper.getReadableDatabase().query(
                        "user",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            case MOMENT:
                retCursor = mOpenHelper.getReadableDatabase().query(
                        "moments",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            case CLOUD_SYNC:
                retCursor = mOpenHelper.getReadableDatabase().query(
                        "cloud_sync",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            default:
                // Thrown before the cursor exists, so an unknown URI never reaches
                // setNotificationUri.
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // The final step is telling retCursor what kind of URI it should watch for
        retCursor.setNotificationUri(getContext().getContentResolver(), uri);
        return retCursor;
    }



    /**
     * Maps a URI to its MIME type using the same codes as query; every type is a cursor.dir type
     * because each registered path names a whole table, not a single row.
     */
    @Override
    public String getType(Uri uri) {
        final int match = sUriMatcher.match(uri);
        final String type;
        switch (match) {
            case PROGRESS:
                // Each type string ends with the path segment that selects it, for example
                // "progress" for PROGRESS.
                type = "vnd.android.cursor.dir/com.quarinia.reign.provider/progress";
                break;
            case STRIDES:
                type = "vnd.android.cursor.dir/com.quarinia.reign.provider/strides";
                break;
            case SLEEP:
                type = "vnd.android.cursor.dir/com.quarinia.reign.provider/sleep";
                break;
            case SLEEP_RECOMMENDATION:
                type = "vnd.android.cursor.dir/com.quarinia.reign.provider/sleep_recommendation";
                break;
            case SYNC:
                type = "vnd.android.cursor.dir/com.quarinia.reign.provider/sync";
                break;
            case ACTIVITY_SUMMARY:
                type = "vnd.android.cursor.dir/com.quarinia.reign.provider/activity_summary";
                break;
            case GO_ZONE:
                type = "vnd.android.cursor.dir/com.quarinia.reign.provider/go_zone";
                break;
            case ACTIVITY_GOAL_RECOMMENDATION:
                type = "vnd.android.cursor.dir/com.quarinia.reign.provider/activity_goal_recommendation";
                break;
            case USER:
                type = "vnd.android.cursor.dir/com.quarinia.reign.provider/user";
                break;
            case MOMENT:
                type = "vnd.android.cursor.dir/com.quarinia.reign.provider/moments";
                break;
            case CLOUD_SYNC:
                type = "vnd.android.cursor.dir/com.quarinia.reign.provider/cloud_sync";
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The writable database is fetched before matching, so even a URI that will be rejected
        // opens the database.
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        // Stays null unless the insert succeeds; callers receive null both on a failed insert and
        // when they need to tell failure apart.
        Uri returnUri = null;
        long _id;

        switch (match) {
            case PROGRESS:
                // SQLiteDatabase.insert returns the new row id, or -1 on failure; with a null
                // nullColumnHack, an empty ContentValues makes the insert fail rather than add an
                // all-default row.
                _id = db.insert("Progress", null, values);
                // Row ids start at 1, so a positive id means success; for example, an id of 7
                // builds a row URI for 7 through the contract class, while -1 only logs a warning.
                if (_id > 0) {
                    returnUri = ReignContract.ProgressEntry.buildProgressUri(_id);
                } else {
                    Log.w(TAG ,"Failed to insert row into " + uri);
                }
                break;
            case STRIDES:
                _id = db.insert("Strides", null, values);
                if (_id > 0) {
                    returnUri = ReignContract.StridesEntry.buildStridesUri(_id);
                } else {
                    Log.w(TAG ,"Failed to insert row into " + uri);
                }
                break;
            case SLEEP:
                _id = db.insert("sleep", null, values);
                if (_id > 0) {
                    returnUri = ReignContract.SleepEntry.buildSleepUri(_id);
                } else {
                    Log.w(TAG ,"Failed to insert row into " + uri);
                }
                break;
            case SLEEP_RECOMMENDATION:
                _id = db.insert("sleep_recommendation", null, values);
                if (_id > 0) {
                    returnUri = ReignContract.SleepRecommendationEntry.buildSleepRecommendationUri(_id);
                } else {
                    Log.w(TAG ,"Failed to insert row into " + uri);
                }
                break;
            case SYNC:
                _id = db.insert("sync", null, values);
                if (_id > 0) {
                    returnUri = ReignContract.SyncEntry.buildSyncUri(_id);
                } else {
                    Log.w(TAG ,"Failed to insert row into " + uri);
                }
                break;
            case ACTIVITY_SUMMARY:
                _id = db.insert("activity_summary", null, values);
                if (_id > 0) {
                    returnUri = ReignContract.ActivitySummaryEntry.buildActivitySummaryUri(_id);
                } else {
                    Log.w(TAG ,"Failed to insert row into " + uri);
                }
                break;
            case GO_ZONE:
                _id = db.insert("go_zone", null, values);
                if (_id > 0) {
                    returnUri = ReignContract.GoZoneEntry.buildGoZoneUri(_id);
                } else {
                    Log.w(TAG ,"Failed to insert row into " + uri);
                }
                break;
            case ACTIVITY_GOAL_RECOMMENDATION:
                _id = db.insert("activity_goal_recommendation", null, values);
                if (_id > 0) {
                    returnUri = ReignContract.ActivityGoalRecommendationEntry.buildActivityGoalRecommendationUri(_id);
                } else {
                    Log.w(TAG ,"Failed to insert row into " + uri);
                }
                break;
            case USER:
                _id = db.insert("user", null, values);
                if (_id > 0) {
                    returnUri = ReignContract.UserEntry.buildUserUri(_id);
                } else {
                    Log.w(TAG ,"Failed to insert row into " + uri);
                }
                break;
            case MOMENT:
                _id = db.insert("moments", null, values);
                if (_id > 0) {
                    returnUri = ReignContract.MomentEntry.buildMomentUri(_id);
                } else {
                    Log.w(TAG ,"Failed to insert row into " + uri);
                }
                break;
            case CLOUD_SYNC:
                _id = db.insert("cloud_sync", null, values);
                if (_id > 0) {
                    returnUri = ReignContract.CloudSyncEntry.buildCloudSyncUri(_id);
                } else {
                    Log.w(TAG ,"Failed to insert row into " + uri);
                }
                break;
            default:
                // Unknown URIs throw instead of returning null, so a null result here always means
                // a failed insert into a known table.
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Observers are notified on the table URI that was passed in, not on the returned row URI,
        // which matches the URI that query registers on its cursors.
        if (returnUri != null) {
            // use this on the URI passed into the function to notify any observers that the uri has
            // changed
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return returnUri;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {

        // Inserts every ContentValues in one transaction and returns how many rows got a positive
        // id; only PROGRESS and STRIDES are handled, and every other path throws.
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        int numberValuesInserted = 0;
        ContentValues cV;

        switch (match) {
            case PROGRESS:
                try {
                    // A single transaction around the loop makes the whole batch one commit
                    // instead of one commit per row.
                    db.beginTransaction();
                    int numberInsertFailed = 0;

                    // A failed row only raises numberInsertFailed and does not stop the loop; for
                    // example, 10 values with 2 failures return 8 and log "Failed to insert 2
                    // rows".
                    for (int index = 0; index < values.length; index++) {
                        cV = values[index];

                        if (db.insert("Progress", null, cV) > 0) {
                            numberValuesInserted++;
                        } else {
                            numberInsertFailed++;
                        }
                    }

                    if (numberInsertFailed > 0) {
                        Log.w(TAG, "Failed to insert " + numberInsertFailed + " rows into " + uri);
                    }

                    // Reached only when the loop ends without an exception; the rows that were
                    // inserted are then committed even if some others failed.
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    // The exception is logged and swallowed, so the method still returns the count
                    // it had reached; without setTransactionSuccessful, endTransaction in the
                    // finally block rolls the transaction back.
                    Log.w(TAG, "Exception: " + e.getMessage());
                } finally {
                    // In finally so the transaction always ends, whether the loop finished or
                    // threw.
                    db.endTransaction();
                }
                break;
            case STRIDES:
                try {
                    db.beginTransaction();
                    int numberInsertFailed = 0;

                    for (int index = 0; index < values.length; index++) {
                        cV = values[index];

                        if (db.insert("Strides", null, cV) > 0) {
                            numberValuesInserted++;
                        } else {
                            numberInsertFailed++;
                        }
                    }

                    if (numberInsertFailed > 0) {
                        Log.w(TAG, "Failed to insert " + numberInsertFailed + " rows into " + uri);
                    }

                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    Log.w(TAG, "Exception: " + e.getMessage());
                } finally {
                    db.endTransaction();
                }
                break;
            default:
                // bulkInsert has no cases for the other nine paths, so callers must use insert or
                // applyBatch for those tables.
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return numberValuesInserted;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // Holds one result per operation, in order; later operations can read earlier entries
        // through back-references while the loop is still filling the array.
        final ContentProviderResult[] result = new ContentProviderResult[operations.size()];
        int i = 0;
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Begun before the loop so that the operations, which call back into this provider's
        // insert, update and delete, run their writes inside this transaction when the helper
        // returns the same database object.
        db.beginTransaction();
        try {
            for (ContentProviderOperation operation : operations) {
                // The operation applies itself against this provider; the third argument tells it
                // how many result slots it may use for back-references, here all earlier slots
                // plus the current index.
                result[i] = operation.apply(this, result, i + 1);
                i++;
            }
            // Only reached when every operation succeeded, so a single failure leaves the whole
            // batch uncommitted.
            db.setTransactionSuccessful();
        } catch (OperationApplicationException e) {
            Log.d(TAG, "batch failed: " + e.getLocalizedMessage());
            // Rethrown after logging so the caller sees the failure; endTransaction in finally
            // then rolls back every operation in the batch.
            throw e;
        } finally {
            // Runs for any exception, including runtime ones that are not caught above, so the
            // transaction never stays open.
            db.endTransaction();
        }
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // delete a row in the database and return number of rows affected
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // A URI with no registered path throws before any rows are touched.
        final int match = sUriMatcher.match(uri);

        // Holds the row count that SQLiteDatabase.delete returns for the chosen table; it is
        // passed back to the caller unchanged.
        int rowsDeleted;
        switch (match) {
            case PROGRESS:
                rowsDeleted = db.delete("Progress", selection, selectionArgs);
                break;
            case STRIDES:
                rowsDeleted = db.delete("Strides", selection, selectionArgs);
                break;
            case SLEEP:
                rowsDeleted = db.delete("sleep", selection, selectionArgs);
                break;
            case SLEEP_RECOMMENDATION:
                rowsDeleted = db.delete("sleep_recommendation", selection, selectionArgs);
                break;
            case SYNC:
                rowsDeleted = db.delete("sync", selection, selectionArgs);
                break;
            case ACTIVITY_SUMMARY:
                rowsDeleted = db.delete("activity_summary", selection, selectionArgs);
                break;
            case GO_ZONE:
                rowsDeleted = db.delete("go_zone", selection, selectionArgs);
                break;
            case ACTIVITY_GOAL_RECOMMENDATION:
                rowsDeleted = db.delete("activity_goal_recommendation", selection, selectionArgs);
                break;
            case USER:
                rowsDeleted = db.delete("user", selection, selectionArgs);
                break;
            case MOMENT:
                rowsDeleted = db.delete("moments", selection, selectionArgs);
                break;
            case CLOUD_SYNC:
                rowsDeleted = db.delete("cloud_sync", selection, selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Notify when rows were deleted, or when a null selection deleted the whole table
        if (selection == null || rowsDeleted != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // update a row in the database and return number of rows affected, if 0, none
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Uses the same path-to-table mapping as query, so a URI that can be read can also be
        // updated.
        final int match = sUriMatcher.match(uri);

        // Holds the row count that SQLiteDatabase.update returns; a selection that matches nothing
        // gives 0.
        int rowsUpdated;
        switch (match) {
            case PROGRESS:
                rowsUpdated = db.update("Progress", values, selection, selectionArgs);
                break;
            case STRIDES:
                rowsUpdated = db.update("Strides", values, selection, selectionArgs);
                break;
            case SLEEP:
                rowsUpdated = db.update("sleep", values, selection, selectionArgs);
                break;
            case SLEEP_RECOMMENDATION:
                rowsUpdated = db.update("sleep_recommendation", values, selection, selectionArgs);
                break;
            case SYNC:
                rowsUpdated = db.update("sync", values, selection, selectionArgs);
                break;
            case ACTIVITY_SUMMARY:
                rowsUpdated = db.update("activity_summary", values, selection, selectionArgs);
                break;
            case GO_ZONE:
                rowsUpdated = db.update("go_zone", values, selection, selectionArgs);
                break;
            case ACTIVITY_GOAL_RECOMMENDATION:
                rowsUpdated = db.update("activity_goal_recommendation", values, selection, selectionArgs);
                break;
            case USER:
                rowsUpdated = db.update("user", values, selection, selectionArgs);
                break;
            case MOMENT:
                rowsUpdated = db.update("moments", values, selection, selectionArgs);
                break;
            case CLOUD_SYNC:
                rowsUpdated = db.update("cloud_sync", values, selection, selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Observers are notified only when at least one row changed; an update that matches no
        // rows sends no notification.
        if (rowsUpdated != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsUpdated;
    }

    private static UriMatcher buildUriMatcher() {
        // NO_MATCH is the code returned for every unregistered URI, and it reaches the default
        // branch in each switch.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        // each path maps to the match code of its table
        matcher.addURI(CONTENT_PROVIDER, "progress", PROGRESS);
        // Paths are registered in lowercase; the switches map "progress" and "strides" to the
        // capitalized tables "Progress" and "Strides", and the path "moments" to the MOMENT code.
        matcher.addURI(CONTENT_PROVIDER, "strides", STRIDES);
        matcher.addURI(CONTENT_PROVIDER, "sleep", SLEEP);
        matcher.addURI(CONTENT_PROVIDER, "sleep_recommendation", SLEEP_RECOMMENDATION);
        matcher.addURI(CONTENT_PROVIDER, "sync", SYNC);
        matcher.addURI(CONTENT_PROVIDER, "activity_summary", ACTIVITY_SUMMARY);
        matcher.addURI(CONTENT_PROVIDER, "go_zone", GO_ZONE);
        matcher.addURI(CONTENT_PROVIDER, "activity_goal_recommendation", ACTIVITY_GOAL_RECOMMENDATION);
        matcher.addURI(CONTENT_PROVIDER, "user", USER);
        matcher.addURI(CONTENT_PROVIDER, "moments", MOMENT);
        matcher.addURI(CONTENT_PROVIDER, "cloud_sync", CLOUD_SYNC);

        // Each path is registered without a wildcard segment, so only the bare table URI matches
        // its code.
        return matcher;
    }
}
