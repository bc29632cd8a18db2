// Stand-in for the Crashlytics crash reporter (not served by any registry): logs what it is given, sends nothing anywhere.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void setUserIdentifier(String identifier) {
        Log.d(TAG, "User identifier: " + identifier);
    }

    public static void setUserEmail(String email) {
        Log.d(TAG, "User email: " + email);
    }

    public static void setUserName(String name) {
        Log.d(TAG, "User name: " + name);
    }
}
