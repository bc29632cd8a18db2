package com.quarinia.reign.data.db;

import android.content.Context;

import org.joda.time.DateTime;

/**
 * <h1>DatabaseCleaner</h1>
 * Removes progress, strides and moments data older than a given date from the database.
 */

public class DatabaseCleaner {
    public static final String TAG = DatabaseCleaner.class.getSimpleName();

    /**
     * Deletes rows dated before the cutoff from progress, strides and moments only; every other
     * table keeps its rows.
     */
    public void removeDataOlderThan(Context context, DateTime dateTime) {
        DataServiceLayer.deleteProgressOlderThan(context, dateTime);
        DataServiceLayer.deleteStridesOlderThan(context, dateTime);
        DataServiceLayer.deleteMomentsOlderThan(context, dateTime);
    }
}
