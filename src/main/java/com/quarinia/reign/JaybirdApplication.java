/*
 * Process-wide Application that starts Crashlytics, Twitter, Loggly logging, Facebook and Intercom
 * once, then serves static singletons to the rest of the app. Most static getters go through
 * getContext, so they need onCreate to have stored the instance first. The current user and the
 * Otto bus are created lazily and cached. The TorteVanDataSource has a lifecycle spread over
 * several calls: getTorteVan() restores it from a DB string in SharedPreferences, backupTorteVan
 * saves that string back, and removeTorteVan drops both the instance and the saved copy. The FOTA
 * fields are plain public statics that any code in the process can read or overwrite.
 */
package com.quarinia.reign;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.multidex.MultiDex;
import android.util.DisplayMetrics;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.github.tony19.timber.loggly.LogglyTree;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.data.api.datasource.tortevan.TorteVanDataSource;
import com.quarinia.reign.data.db.DataServiceLayer;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;

import io.fabric.sdk.android.Fabric;
import io.intercom.android.sdk.Intercom;

import net.tortevan.TorteVan;

import timber.log.Timber;

public class JaybirdApplication extends Application {
    private static final String TAG = JaybirdApplication.class.getSimpleName();

    /**
     * The trailing && false keeps this false even in debug builds.
     */
    public static final boolean STRICT_MODE = BuildConfig.DEBUG && false;

    // FOTA related static variables
    public static String currentLocalFirmware = "";
    public static String currentLibaryVersion = "";
    /**
     * Three slots, all null until something fills them.
     */
    public static Integer[] latestAvailableFirmware = new Integer[3];
    public static boolean latestAvailableFirmwareDownloaded = false;
    public static String fwVersionURL = "";
    public static String fwImageURL = "";
    public static String fwCSKeysURL = "";

    private static Application sApplication;
    /**
     * ThreadEnforcer.ANY lets events be posted and handlers registered from any thread, not only
     * the main thread.
     */
    private static Bus sBus;
    private static User sUser;
    private static TorteVanDataSource sTorteVanDataSource;

    @Override
    public void onCreate() {
        super.onCreate();

        // Stored before any SDK setup, so static getters used during that setup can reach the
        // context.
        sApplication = this;

        Fabric.with(getApplicationContext(),
                new Crashlytics(),
                new TwitterCore(new TwitterAuthConfig(Constants.TWITTER_CONSUMER_KEY, Constants.TWITTER_CONSUMER_SECRET)));

        Timber.plant(new LogglyTree(Constants.LOGGLY_API_KEY));
        Timber.tag(Constants.LOGGLY_TAG);

        FacebookSdk.sdkInitialize(getApplicationContext());

        Intercom.initialize(this, Constants.INTERCOM_API_KEY, Constants.INTRERCOM_APP_ID);

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so classes in secondary dex files are loadable
        // by the time onCreate uses them.
        MultiDex.install(this);
    }


    public static Application getApplication() {
        return sApplication;
    }

    public static Context getContext() {
        // Throws NullPointerException if called before onCreate has set sApplication.
        return getApplication().getApplicationContext();
    }

    public static Bus getBus() {
        if (sBus == null) {
            sBus = new Bus(ThreadEnforcer.ANY);
        }

        return sBus;
    }

    public static User getCurrentUser() {
        // If the data layer returns null, nothing is cached and each call queries it again;
        // setUser replaces the cached value directly.
        if (sUser == null) {
            sUser = DataServiceLayer.getCurrentUser(getContext());
        }
        return sUser;
    }

    public static void setUser(User user) {
        sUser = user;
    }

    /**
     * Replaces any held instance without resetting it, unlike getTorteVan(String).
     */
    public static TorteVanDataSource initTorteVanFromUser(User user) {
        sTorteVanDataSource = new TorteVanDataSource("");

        sTorteVanDataSource.initUser(user);

        return sTorteVanDataSource;
    }

    public static TorteVanDataSource getTorteVan(String db) {
        // The old instance has all its user state reset before it is dropped, so nothing carries
        // over into the instance built from db.
        if (sTorteVanDataSource != null) {
            sTorteVanDataSource.resetUser(TorteVan.resetTypes.All);
            sTorteVanDataSource = null;
        }
        sTorteVanDataSource = new TorteVanDataSource(db);

        sTorteVanDataSource.initUser(getCurrentUser());
        return sTorteVanDataSource;
    }


    /**
     * On first use, restores the instance from the DB string saved by backupTorteVan(). The
     * user is initialized only if that has not already happened.
     */
    public static TorteVanDataSource getTorteVan() {
        if (sTorteVanDataSource == null) {

            SharedPreferences settings = JaybirdApplication.getContext().getSharedPreferences(Constants.RA_BACKUP_SETTINGS_FILE, Context.MODE_PRIVATE);
            // Falls back to an empty DB string when nothing was ever backed up or after
            // removeTorteVan cleared the file.
            String db = settings.getString(Constants.RA_BACKUP_USER_DB, "");
            Log.d(TAG, "TorteVan loaded from DB: " + db);
            sTorteVanDataSource = new TorteVanDataSource(db);

        }

        if (!sTorteVanDataSource.isUserInitialized()) {
            Log.d(TAG, "Initializing user for TorteVan");

            sTorteVanDataSource.initUser(getCurrentUser());
        }

        return sTorteVanDataSource;
    }

    public static void backupTorteVan() {

        // Does nothing when no instance exists, so any earlier backup stays as it was.
        if (sTorteVanDataSource != null) {

            SharedPreferences.Editor editor = JaybirdApplication.getContext().getSharedPreferences(Constants.RA_BACKUP_SETTINGS_FILE,
                    Context.MODE_PRIVATE).edit();

            String db = sTorteVanDataSource.getTorteVanDB();
            Log.d(TAG, "TorteVan backed up DB: " + db);
            editor.putString(Constants.RA_BACKUP_USER_DB, db);
            // apply() updates the in-memory preferences at once and writes to disk asynchronously.
            editor.apply();
        }
    }

    public static void removeTorteVan() {
        // With the field null and the file cleared, the next getTorteVan() builds a fresh instance
        // from the empty default.
        sTorteVanDataSource = null;

        SharedPreferences.Editor editor = JaybirdApplication.getContext().getSharedPreferences(Constants.RA_BACKUP_SETTINGS_FILE,
                Context.MODE_PRIVATE).edit();

        // commit() writes synchronously, so a following getTorteVan() no longer sees the old
        // backup.
        editor.clear().commit();

    }


    public static int getAppVersion() {
        // Returns 0 until setAppVersion has stored a value.
        int appVersion = getContext().getSharedPreferences(Constants.APP_SETTINGS_FILE,
                Context.MODE_PRIVATE).getInt(Constants.APP_VERSION_KEY, 0);

        return appVersion;
    }

    public static void setAppVersion(int appVersion) {

        getContext().getSharedPreferences(Constants.APP_SETTINGS_FILE,
                Context.MODE_PRIVATE).edit().putInt(Constants.APP_VERSION_KEY, appVersion).apply();
    }


    /**
     * Instance method, so it needs the Application object itself; densityDpi is, for example, 480
     * on an xxhdpi screen.
     */
    public int getDisplayDensity() {
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        return metrics.densityDpi;
    }

}
