/*
 * Sends Google Analytics screen-view and event hits through one lazily created tracker shared by
 * the whole process. Both send methods get that tracker from getTracker, which builds it from the
 * global_tracker XML config on the first call. Every hit they send carries the build's version
 * name and version code under two custom keys.
 */
package com.quarinia.reign.helpers;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quarinia.reign.BuildConfig;
import com.quarinia.reign.R;

public class GAHelper {

    /**
     * Category and action names that callers may pass to sendEventHit; the send methods pass
     * whatever strings they receive and don't check them against these.
     */
    public static final String SYNC = "sync";
    public static final String CONNECTION = "connection";
    public static final String DISCONNECT = "disconnect";
    public static final String NOT_FOUND = "not_found";
    public static final String DATA_ANALYSIS = "data_analysis";
    public static final String WARNING = "warning";
    public static final String UI_ACTION = "ui_action";
    public static final String BUTTON_PRESS = "button_press";

    private static final String APP_VERSION = "APP_VERSION";
    private static final String APP_CODE = "APP_CODE";

    private static Tracker tracker = null;

    /**
     * Synchronized so that two threads making the first call at once cannot each build a tracker.
     * After the first call, the same instance is returned and the context passed in is not used.
     */
    public static synchronized Tracker getTracker(Context context) {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            tracker = analytics.newTracker(R.xml.global_tracker);
        }
        return tracker;
    }

    public static void sendScreenHit(Context context, String screenName) {
        Tracker t = getTracker(context);
        // The screen name is set on the shared tracker itself, not on the hit, so it stays set for
        // later hits sent through the same tracker.
        t.setScreenName(screenName);
        t.send(new HitBuilders.ScreenViewBuilder()
                .set(APP_VERSION, BuildConfig.VERSION_NAME)
                .set(APP_CODE, String.valueOf(BuildConfig.VERSION_CODE))
                .build());
    }

    /**
     * Category, action and label go straight onto the event; the version name and code are added
     * as custom fields exactly as in sendScreenHit.
     */
    public static void sendEventHit(Context context, String category, String action, String label) {
        Tracker t = getTracker(context);
        t.send(new HitBuilders.EventBuilder()
                .set(APP_VERSION, BuildConfig.VERSION_NAME)
                .set(APP_CODE, String.valueOf(BuildConfig.VERSION_CODE))
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

}
