package com.ixmezo.bcreign.lib.model;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

/**
 * Simple file-based persistent database that stores arbitrary data in the form of key-value pair,
 * based on the bluetooth address
 */
public class DeviceDB {
    private static final String TAG = DeviceDB.class.getSimpleName();

    private Context mContext;
    private String mFilename;
    private Hashtable<String, DeviceData> mDatabase;

    /**
     * Simple class used to store the data in the database.
     */
    public static class DeviceData implements Serializable {
        /**
         * There is no explicit serialVersionUID, so changing these fields can make an existing
         * file unreadable. createDatabase then logs the error and returns the default table.
         */
        private int[] mBluetoothAddress;
        private Integer mXtalTrim;
        public DeviceData(int[] bluetoothAddress, Integer xtalTrim) {
            mBluetoothAddress = bluetoothAddress;
            mXtalTrim = xtalTrim;
        }

        public int[] getBluetoothAddress() {
            return mBluetoothAddress;
        }

        /**
         * Unboxes mXtalTrim, so a null trim throws NullPointerException here.
         */
        public int getXtaltrim() {
            return mXtalTrim;
        }
    }

    /**
     * Create the private database object. Private constructor only accessible by the open function
     *
     * @param filename Name of the file to be used for database storage
     */
    private DeviceDB(Context context, String filename, Hashtable<String, DeviceData> database) {
        mFilename = filename;
        mContext = context;
        mDatabase = database;
    }

    /**
     * Create a database object. If it exists, load it from the file.
     *
     * @param filename Name of the file to be created to use for database storage
     */
    private static Hashtable<String, DeviceData> createDatabase(Context context, String filename, Hashtable<String, DeviceData> defaultDatabase) {
        // On a read or write failure the error is only logged and the default table is returned,
        // so callers get a map even without a usable file.
        Hashtable<String, DeviceData> database = defaultDatabase;

        try {
            File file = new File(context.getFilesDir(), filename);

            if (file.exists()) {
                ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));
                try {
                    // The cast is unchecked. A file holding another type gives ClassCastException, and
                    // the catches below do not cover it.
                    database = (Hashtable<String, DeviceData>) ois.readObject();
                } finally {
                    ois.close();
                }
            } else {
                // An empty file is written with the default table so that the next open finds a
                // readable object stream.
                file.createNewFile();
                ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
                try {
                    oos.writeObject(database);
                } finally {
                    oos.close();
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "[DeviceDB#createDatabase] Couldn't read/write from the device database: " + e.getMessage());
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "[DeviceDB#createDatabase] Couldn't load device database :" + e.getMessage());
        }

        return database;
    }

    /**
     * Open the database using the given filename for database storage.
     *
     * @param filename Name of the file to be created to use for database storage
     */
    public static DeviceDB open(Context context, String filename) {
        // Every open starts from a new empty table, which is replaced by the stored one when the
        // file exists.
        return new DeviceDB(context, filename, createDatabase(context, filename, new Hashtable<String, DeviceData>()));
    }

    /**
     * Writes the database file
     *
     * @throws FileNotFoundException
     * @throws IOException
     */
    private void write() throws FileNotFoundException, IOException {
        // Rewrites the whole table on every call, replacing the previous file content.
        ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(new File(mContext.getFilesDir(), mFilename)));
        try {
            oos.writeObject(mDatabase);
        } finally {
            oos.close();
        }
    }

    /**
     * Writes the database in flash. If the flash write fails, the entry is removed from the RAM
     * copy of the database
     *
     * @param deviceData Extra data that can be stored with the device address in the database
     */
    public boolean put(String btAddress, DeviceData deviceData) {
        // The entry goes in before writing so that the file includes it. On failure it is removed
        // again, which also drops any earlier value stored for that address.
        mDatabase.put(btAddress, deviceData);
        boolean success = false;
        try {
            write();
            success = true;
        } catch (FileNotFoundException e) {
            Log.w(TAG, "[DeviceDB#put] Device database file not found : " + e.getMessage() + ". Try to open the database again.");
            mDatabase.remove(btAddress);
        } catch (IOException e) {
            Log.w(TAG, "[DeviceDB#put] Could not write to the database : " + e.getMessage());
            mDatabase.remove(btAddress);
        } finally {
            // Also runs for unchecked exceptions from write. The entry is removed and the
            // exception still propagates.
            if (!success) {
                mDatabase.remove(btAddress);
            }
        }
        return success;
    }

    /**
     * Retrieve the device data stored in the database corresponding to the given address
     *
     * @param btAddress The bluetooth address for this pod
     * @return The device data,  or null if the address does not correspond to an entry
     */
    public DeviceData get(String btAddress) {
        return mDatabase.get(btAddress);
    }

    /**
     * Deletes the file and recreate the empty database
     */
    public void clear() {
        // Delete the file and create one
        File file = new File(mContext.getFilesDir(), mFilename);
        //noinspection ResultOfMethodCallIgnored
        file.delete();
        // The result of delete is ignored. If deletion fails, createDatabase finds the old file
        // and reloads the old table.
        mDatabase = createDatabase(mContext, mFilename, new Hashtable<String, DeviceData>());
    }
}
