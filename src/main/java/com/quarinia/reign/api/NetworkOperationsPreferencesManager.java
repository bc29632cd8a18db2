package com.quarinia.reign.api;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Singleton object for holding the state of the network requests that are still outstanding.
 * The state is kept in SharedPreferences so it survives the calling activity or fragment being
 * killed, and callers can check whether network operations are still pending before continuing.
 * Operations are stored under the String.valueOf() of their {@link NetworkOperationsType}.
 */
public class NetworkOperationsPreferencesManager {

    public static final String OPERATIONS_PREFS_KEY = "com.quarinia.reign.network_operations_prefs_key";

    private static NetworkOperationsPreferencesManager sPreferencesManager;

    private SharedPreferences mPreferences;
    private Context mContext;

    /**
     * Singleton accessor. Get NetworkOperationsPreferencesManager.get(Context context)
     * @param context
     * @return the shared manager instance
     */
    public static NetworkOperationsPreferencesManager get(Context context) {
        // The instance keeps the Context from the first call; contexts passed later are ignored.
        if (sPreferencesManager == null) {
            sPreferencesManager = new NetworkOperationsPreferencesManager(context);
        }
        return sPreferencesManager;
    }

    /**
     * Private constructor that initializes the preferences with the key
     * @param context
     */
    private NetworkOperationsPreferencesManager(Context context) {
        mContext = context;
        mPreferences = mContext.getSharedPreferences(OPERATIONS_PREFS_KEY, Context.MODE_PRIVATE);
    }

    /**
     * This method must be called once an operation is complete
     */
    public void removeOutstandingNetworkOperation(NetworkOperationsType operation) {
        //You must delete this operation from app prefs
        SharedPreferences.Editor editor = mPreferences.edit();
        // Removing a key that is not stored is harmless.
        editor.remove(String.valueOf(operation));
        // commit() writes synchronously, so the change is on disk before this returns.
        editor.commit();
    }
    public void addOutstandingNetworkOperation(NetworkOperationsType operation) {
        //Add this operation to keep track of it in app prefs
        SharedPreferences.Editor editor = mPreferences.edit();
        // Only true is ever stored; a pending operation is one whose key exists.
        editor.putBoolean(String.valueOf(operation), true);
        editor.commit();
    }
    //Check if a specific operation is still pending
    public boolean hasOutstandingNetworkOperation(NetworkOperationsType operation) {
        // A missing key reads as false, meaning not pending.
        return mPreferences.getBoolean(String.valueOf(operation), false);
    }
    //Checks for any pending network operation to complete
    public boolean hasOutstandingNetworkOperations() {
        boolean hasOperations = false;
        // Only keys named after current enum constants are checked.
        for (NetworkOperationsType networkOperationsType : NetworkOperationsType.values()) {
            if (mPreferences.getBoolean(String.valueOf(networkOperationsType), false)) {
                hasOperations = true;
                break;
            }
        }

        return hasOperations;
    }

    public void clearAllNetworkOperations() {
        // Removes every key in this preferences file, so all operations read as not pending.
        mPreferences.edit().clear().commit();
    }
}
