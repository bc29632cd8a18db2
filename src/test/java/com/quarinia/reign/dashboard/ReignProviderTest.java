/*
 * Checks the app's content provider through the ContentResolver: for each table in TABLES it
 * inserts one row keyed by a single column, queries it, moves the key to a new value and deletes
 * the row, asserting the row count after each step.
 */
package com.quarinia.reign.dashboard;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quarinia.reign.TestSupport;
import com.quarinia.reign.data.db.ReignContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The content provider, as the app reaches it: through the ContentResolver and the contract's URIs. */
@RunWith(RobolectricTestRunner.class)
public class ReignProviderTest {

    /** Each table's URI and the column that keys its rows. */
    private static final Object[][] TABLES = {
            {ReignContract.ProgressEntry.CONTENT_URI, "date"},
            {ReignContract.StridesEntry.CONTENT_URI, "date"},
            {ReignContract.SleepEntry.CONTENT_URI, "date"},
            {ReignContract.SleepRecommendationEntry.CONTENT_URI, "date"},
            {ReignContract.SyncEntry.CONTENT_URI, "date"},
            {ReignContract.ActivitySummaryEntry.CONTENT_URI, "end_time"},
            {ReignContract.GoZoneEntry.CONTENT_URI, "date"},
            {ReignContract.ActivityGoalRecommendationEntry.CONTENT_URI, "date"},
            {ReignContract.UserEntry.CONTENT_URI, "user_id"},
            {ReignContract.MomentEntry.CONTENT_URI, "start_date"},
            {ReignContract.CloudSyncEntry.CONTENT_URI, "cloud_sync_date"},
    };

    @Before
    public void setUp() {
        TestSupport.newProcess();
    }

    @Test
    public void eachTableInsertsQueriesUpdatesAndDeletes() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Tables are checked in array order; each assertion carries the table's URI as its
        // message, so a failure names the table.
        for (Object[] table : TABLES) {
            Uri uri = (Uri) table[0];
            String key = (String) table[1];
            ContentValues row = new ContentValues();
            // Every key column, user_id included, gets the same timestamp string.
            row.put(key, "2026-03-01 08:00:00+00:00");
            assertNotNull(uri.toString(), resolver.insert(uri, row));
            // cloud_sync_date is the only key left out of the duplicate rule, so its table's
            // second insert is never tried.
            if (!key.equals("cloud_sync_date")) {
                // A row stored again under the same key is dropped, so a re-sync adds nothing.
                assertNull(uri.toString(), resolver.insert(uri, row));
            }
            // Exactly one row under the key shows that the second insert, where it was tried,
            // added nothing.
            assertEquals(uri.toString(), 1, count(resolver, uri, key, "2026-03-01 08:00:00+00:00"));

            ContentValues moved = new ContentValues();
            moved.put(key, "2026-03-02 08:00:00+00:00");
            // update returns the number of rows changed: one, the row moved to the next day's key.
            assertEquals(uri.toString(), 1, resolver.update(uri, moved, key + " = ?", new String[]{"2026-03-01 08:00:00+00:00"}));
            assertEquals(uri.toString(), 1, count(resolver, uri, key, "2026-03-02 08:00:00+00:00"));

            // delete also returns its row count, and the count after it must be zero.
            assertEquals(uri.toString(), 1, resolver.delete(uri, key + " = ?", new String[]{"2026-03-02 08:00:00+00:00"}));
            assertEquals(uri.toString(), 0, count(resolver, uri, key, "2026-03-02 08:00:00+00:00"));
        }
    }

    private static int count(ContentResolver resolver, Uri uri, String key, String value) {
        // A null projection asks for all columns; the selection binds the value to the key column.
        Cursor cursor = resolver.query(uri, null, key + " = ?", new String[]{value}, null);
        int count = cursor.getCount();
        // Closed before returning, since only the count is used.
        cursor.close();
        return count;
    }
}
