/*
 * Drives the dashboard screen: a three-page pager of activity, sleep and Go Zone fragments under a
 * pull-to-refresh layout, fed by a data loader and by app broadcasts about the paired device. On
 * resume it registers with the Otto bus and with two broadcast receivers, loads fragment data, and
 * may start a sync once Bluetooth, location permission and location services have been checked; on
 * pause it unregisters both the bus and the receivers. Each loaded payload is cached in a field,
 * posted on the bus and also returned by a producer method, so a subscriber that registers later
 * still gets the latest data. The mBtResetStatus state machine answers a wrong bonding state by
 * turning Bluetooth off and on once, and shows a pairing prompt if the problem comes back.
 */
package com.quarinia.reign.activity.dashboard;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.quarinia.reign.Constants;
import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.R;
import com.quarinia.reign.activity.settings.PairingActivity;
import com.quarinia.reign.activity.user.activities.UserLoginActivity;
import com.quarinia.reign.api.JaybirdAPIClient;
import com.quarinia.reign.api.JaybirdFWClient;
import com.quarinia.reign.api.callbacks.ReignCloudCallback;
import com.quarinia.reign.api.callbacks.ReignCloudUserLoginCallback;
import com.quarinia.reign.api.objects.ReignCloudTorteVan;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.communications.AchievementsService;
import com.quarinia.reign.data.DashboardDataLoader;
import com.quarinia.reign.data.IDashboardDataLoaderListener;
import com.quarinia.reign.data.db.DataServiceLayer;
import com.quarinia.reign.enums.APIErrorType;
import com.quarinia.reign.enums.UserRecordType;
import com.quarinia.reign.fragments.dashboard.ActivityPrimaryFragment;
import com.quarinia.reign.fragments.dashboard.DashboardPrimaryFragment;
import com.quarinia.reign.fragments.dashboard.GoZonePrimaryFragment;
import com.quarinia.reign.fragments.dashboard.SleepPrimaryFragment;
import com.quarinia.reign.helpers.BatteryIconHelper;
import com.quarinia.reign.helpers.CloudHelper;
import com.quarinia.reign.helpers.FirmwareHelper;
import com.quarinia.reign.helpers.GAHelper;
import com.quarinia.reign.helpers.LocationServicesHelper;
import com.quarinia.reign.helpers.NavDrawerHelper;
import com.quarinia.reign.helpers.NetworkHelper;
import com.quarinia.reign.helpers.PermissionRequestor;
import com.quarinia.reign.helpers.Randomizer;
import com.quarinia.reign.helpers.ShareHelper;
import com.quarinia.reign.helpers.UiHelper;
import com.quarinia.reign.payloads.AchievementsPayload;
import com.quarinia.reign.payloads.ActivityDataPayload;
import com.quarinia.reign.payloads.ActivitySecondaryDataPayload;
import com.quarinia.reign.payloads.GoZoneDataPayload;
import com.quarinia.reign.payloads.GoZoneTrendChartPayload;
import com.quarinia.reign.payloads.GoalPayload;
import com.quarinia.reign.payloads.NetworkChangePayload;
import com.quarinia.reign.payloads.SleepDataPayload;
import com.quarinia.reign.payloads.SleepTrendChartPayload;
import com.quarinia.reign.view.StatusManager;
import com.mikepenz.materialdrawer.Drawer;
import com.squareup.otto.Bus;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class DashboardActivity extends AppCompatActivity {

    private final String TAG = getClass().getSimpleName();

    /**
     * Created in onCreate with a DashboardDataLoaderListener. Each load call made on it reports
     * back through that listener, which caches the payload and posts it on the bus.
     */
    private DashboardDataLoader mDataLoader;

    /**
     * Assigned in onResume and again in onPause. The loader listener posts through this field, so
     * it stays null until the first onResume has run.
     */
    Bus bus;

    /**
     * Index of the page shown when the pager is first configured. In DashboardPagerAdapter, 0 is
     * the activity page.
     */
    private final int VIEW_PAGER_START_PAGE = 0;

    /**
     * Receives every app broadcast before this activity's own switch runs, and shows or clears the
     * toolbar status through StatusListener.
     */
    private StatusManager mStatusManager;
    private TextView mStatusText;

    // Primary Fragments
    private ActivityPrimaryFragment activityPrimaryFragment;
    private SleepPrimaryFragment sleepPrimaryFragment;
    private GoZonePrimaryFragment goZonePrimaryFragment;

    // Fragment View Pager
    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;

    /**
     * Remembered so that onResume, page changes and the back button can re-apply or undo the panel
     * state on all three fragments.
     */
    private boolean isPanelOpen;
    private Drawer drawer;
    private User mUser;

    // Broadcast receiver
    private BroadcastReceiver mBroadcastReceiver;
    private IntentFilter mIntentFilter;

    /**
     * Set when the adapter reaches a state opposite to the transition seen just before it, or
     * reports ERROR. The error flag is only logged and is never cleared in this class.
     */
    private boolean bluetoothError = false;
    private boolean bluetoothShouldTurnOn = false;
    private boolean bluetoothShouldTurnOff = false;

    /**
     * Guard the Bluetooth-disabled and no-pod-paired dialogs against being stacked. Only those
     * dialogs' own buttons clear these flags.
     */
    private boolean showingBluetoothDisabled = false;
    private boolean showingNoPodPaired = false;
    /**
     * Kept so that a later event can dismiss or replace the instance that is showing, instead of
     * opening a second copy.
     */
    private AlertDialog bluetoothDisabledDialog;
    private AlertDialog reignNotConnectedDialog;
    private AlertDialog connectionTimeoutDialog;
    private AlertDialog reignPairRequiredDialog;

    /**
     * Stays null until onCreateOptionsMenu finds the battery action view. Battery broadcasts that
     * arrive earlier are only logged.
     */
    private ImageView mBatteryImage;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * A null value means the next sync attempt creates a new requestor and runs the first-time
     * permission check. A pull to refresh resets it to null.
     */
    private PermissionRequestor mPermissionRequestor;

    /**
     * Tracks the Bluetooth off/on reset that a wrong bonding state starts. The adapter receiver
     * reads this value to tell a reset-driven toggle from one the user made.
     */
    private BluetoothResetStatus mBtResetStatus = BluetoothResetStatus.NOT_REQUIRED;
    private ProgressDialog mBluetoothResetDialog;
    private BroadcastReceiver mBluetoothBroadcastReceiver;
    private IntentFilter mBluetoothIntentFilter;

    private RelativeLayout mNoInternetLayout;
    private ImageView mHideInternetPanelImage;

    private SleepDataPayload mSleepDataPayload = null;
    private GoZoneDataPayload mGoZoneDataPayLoad = null;
    private ActivityDataPayload mActivityDataPayload = null;
    private ActivitySecondaryDataPayload mActivitySecondaryPayload = null;
    private SleepTrendChartPayload mSleepTrendChartPayload = null;
    private GoZoneTrendChartPayload mGoZoneTrendChartPayload = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dashboard2);

        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        toolbar.setTitle("Reign");

        mStatusText = (TextView) toolbar.findViewById(R.id.status_text);
        // The listener writes into mStatusText, so the view is looked up before the StatusManager
        // is built.
        mStatusManager = new StatusManager(new StatusListener(), getApplicationContext());

        // init must run before configViews, because configViews uses the views and fragment fields
        // that init assigns.
        setSupportActionBar(toolbar);

        // init view pager and tabs
        init();

        // Configure view pager, tabs and pull to refresh
        configViews();

        // Create NavigationDrawer
        drawer = NavDrawerHelper.make(this, toolbar, 0);

        // Create a listener for when a data payload is loaded for a fragment
        IDashboardDataLoaderListener listener = new DashboardDataLoaderListener();
        // Only created here. Data is first requested in onResume through loadFragmentData.
        mDataLoader = new DashboardDataLoader(getApplicationContext(), listener);

        // Both receivers are built here but are registered only between onResume and onPause.
        setupBroadcastReceiver();
        setupBluetoothBroadcastReceiver();

        // Ask for any epochs to be downloaded
        getApplicationContext().sendBroadcast(new Intent("com.quarinia.reign.download_epochs"));

    }

    /**
     * Shows the refresh spinner and starts all four loads. The spinner is cleared when the
     * activity payloads come back, through onActivityPayloadsLoaded, or through
     * StatusListener.hideStatus.
     */
    private void loadFragmentData() {
        swipeRefreshLayout.setRefreshing(true);
        mDataLoader.loadActivityData();
        mDataLoader.loadSleepData();
        mDataLoader.loadGoZoneData();
        mDataLoader.loadHistoricalCharts();
    }

    /**
     * Otto calls a producer when a subscriber for this type registers, handing over the cached
     * payload. While the field is still null, no event is delivered.
     */
    @Produce public ActivityDataPayload sendActivityDataPayload() {
        return mActivityDataPayload;
    }

    @Produce public ActivitySecondaryDataPayload sendActivitySecondaryDataPayload() {
        return mActivitySecondaryPayload;
    }

    /**
     * Copies the goal values from the bus event into a cloud object, adds the app-wide user state,
     * and uploads it for the payload's date using the current user's auth token and pod MAC.
     */
    @Subscribe public void getGoalPayload(GoalPayload goalPayload) {
        ReignCloudTorteVan cloudTorteVan = new ReignCloudTorteVan();
        cloudTorteVan.setUserDate(goalPayload.getDate());
        cloudTorteVan.setActivityGoal(goalPayload.getActivityGoal());
        cloudTorteVan.setDefaultActivityGoal(goalPayload.getDefaultActivityGoal());
        cloudTorteVan.setGoZoneScore(goalPayload.getGoZoneScore());
        // The user state is read from the application-wide object at the moment the event arrives,
        // not from the payload.
        cloudTorteVan.setUserState(JaybirdApplication.getTorteVan().getTorteVanDB());
        Log.d(TAG, "TorteVan state: " + JaybirdApplication.getTorteVan().isUserInitialized());
        Log.d(TAG, "setting goal RA DB: " + JaybirdApplication.getTorteVan().getTorteVanDB());

        Log.d(TAG, "setting goal at server: " + cloudTorteVan.getActivityGoal());
        JaybirdAPIClient client = new JaybirdAPIClient(mUser);
        // Both outcomes are only logged. A failed upload is not retried and nothing changes in the
        // UI.
        client.addTorteVan(mUser.getAuthToken(), mUser.getPodMAC(), goalPayload.getDate(),
                cloudTorteVan, new ReignCloudCallback() {
            @Override
            public void onError(APIErrorType apiErrorType) {
                Log.d(TAG, "addTorteVan error: " + apiErrorType);
            }

            @Override
            public void onSuccess() {
                Log.d(TAG, "addTorteVan successful");
            }
        });

    }

    /**
     * Exchanges the stored refresh token for new tokens. Any login error sends the user to the
     * forced-logout dialog; on success the new tokens are saved to the device.
     */
    private void refreshUserTokens() {
        Log.d(TAG, "Refreshing auth tokens");
        JaybirdAPIClient jaybirdAPIClient = new JaybirdAPIClient(mUser);
        jaybirdAPIClient.refreshToken(mUser.getRefreshToken(), new ReignCloudUserLoginCallback() {
            @Override
            public void onLoginError(APIErrorType type) {
                sendToLogin();
            }

            @Override
            public void onLoginSuccess(String authToken, String refreshToken, int expiresIn) {
                mUser.setAuthToken(authToken);
                mUser.setRefreshToken(refreshToken);
                // The expiry is stored as absolute epoch milliseconds. For example, expiresIn 3600
                // stores the current time plus one hour.
                mUser.setTokenExpiration(new DateTime().plusSeconds(expiresIn).getMillis());
                mUser.saveUserToDevice(getApplicationContext());
            }
        });
    }

    /**
     * A dialog that cannot be cancelled, so the only exit is OK. OK wipes the saved tokens and
     * then starts the login screen.
     */
    private void sendToLogin() {
        new android.app.AlertDialog.Builder(this)
                .setMessage(R.string.logout_forced_message)
                .setTitle(R.string.logout_forced_title)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Blank tokens and a zero expiry are saved before the login screen starts,
                        // so the stored user no longer holds usable credentials.
                        mUser.setAuthToken("");
                        mUser.setRefreshToken("");
                        mUser.setTokenExpiration(0L);
                        mUser.saveUserToDevice(getApplicationContext());
                        Intent intent = new Intent(DashboardActivity.this, UserLoginActivity.class);
                        // NEW_TASK together with CLEAR_TASK starts login in a fresh task and
                        // clears the existing one, this dashboard included, so back cannot return
                        // here.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                })
                .show();
    }

    /**
     * Producers for the sleep, Go Zone and two trend-chart payloads work like the activity
     * producers: they return the cached field, and a null field produces nothing.
     */
    @Produce
    public SleepDataPayload sendSleepDataPayload() {
        return mSleepDataPayload;
    }

    @Produce public GoZoneDataPayload sendGoZonePayload() {
        return mGoZoneDataPayLoad;
    }

    @Produce public SleepTrendChartPayload sendSleepTrendChartPayLoad() {
        return mSleepTrendChartPayload;
    }

    @Produce public GoZoneTrendChartPayload sendGoZoneTrendChartPayLoad() {
        return mGoZoneTrendChartPayload;
    }

    /**
     * Checks whether more than 15 minutes have passed since the last sync and no Go Zone
     * test is running.
     */
    public boolean hasBeenMinimumTimeBetweenSync() {
        // Starts from "no sync". A missing last-sync time, or a gap longer than the minimum,
        // switches it on; a running Go Zone test then switches it off again, whichever branch was
        // taken.
        boolean runSync = false;
        DateTime lastSync = DataServiceLayer.getTimeOfLastSync(getApplicationContext());
        if (lastSync == null) {
            Log.d(TAG, "Sync needed - no previous sync");
            runSync = true;
        } else {
            Duration timeSincePreviousSync = new Duration(lastSync, DateTime.now());
            // The comparison is strictly greater than the constant. For example, a last sync 1200
            // seconds ago syncs only if Constants.SECONDS_MINIMUM_BETWEEN_SYNC is below 1200.
            if (timeSincePreviousSync.toStandardSeconds().getSeconds() > Constants.SECONDS_MINIMUM_BETWEEN_SYNC) {
                runSync = true;
                Log.d(TAG, "Sync needed: " + timeSincePreviousSync.toString());
            } else {
                Log.d(TAG, "Sync skipped: " + timeSincePreviousSync.toString());
            }
        }

        // This check comes after the time test, so a Go Zone test blocks the sync even when no
        // sync has ever run.
        if (goZonePrimaryFragment.isInGoZoneTest()) {
            runSync = false;
            Log.d(TAG, "Sync skipped - in Go Zone test");
        }

        // Side effect: when a sync is about to happen, any open "not found" dialog is closed so it
        // does not stay over the new attempt.
        if (runSync && reignNotConnectedDialog != null && reignNotConnectedDialog.isShowing()) {
            reignNotConnectedDialog.dismiss();
        }
        return runSync;
    }

    /**
     * Init all views.
     */
    private void configViews() {

        // Set up the fragment view pager
        viewPager.setAdapter(new DashboardPagerAdapter(getSupportFragmentManager()));
        viewPager.setCurrentItem(VIEW_PAGER_START_PAGE);
        // With three pages, a limit of 3 keeps every page fragment alive. Broadcast handlers can
        // then call into any of them whichever tab is showing.
        viewPager.setOffscreenPageLimit(3);

        // Without this, a sideways swipe on the pager could be read as a pull to refresh.
        setDefaultViewPagerTouchListener();

        swipeRefreshLayout.setColorSchemeResources(R.color.primary_500);
        // The spinner is scaled in and moves between offsets 250 and 350 pixels, so it appears
        // below the toolbar and tabs.
        swipeRefreshLayout.setProgressViewOffset(true, 250, 350);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // close the Reign not found dialog
                if (reignNotConnectedDialog != null && reignNotConnectedDialog.isShowing()) {
                    reignNotConnectedDialog.dismiss();
                }

                // refresh if not in GoZone Test
                if (!goZonePrimaryFragment.isInGoZoneTest()) {
                    // Clearing the requestor makes checkBluetoothThenSync run its first-time
                    // permission check again, so a pull can re-ask for a permission that was
                    // denied earlier.
                    mPermissionRequestor = null;
                    checkBluetoothThenSync();
                } else {
                    Log.d(TAG, "Unable to sync due to Go Zone Test");
                }

            }
        });

        tabStrip.setViewPager(viewPager);
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                // Re-applies the current panel state when the page changes, which also keeps
                // refresh disabled while the panels are open.
                swipeRefreshLayout.setEnabled(!isPanelOpen);
                setPanelOpen(isPanelOpen);
            }
            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });

        mHideInternetPanelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the no-internet panel only until checkForInternetConnection runs again, on
                // resume or on a network change event.
                mNoInternetLayout.setVisibility(View.GONE);
            }
        });

    }

    /**
     * The pager must be looked up before findPagerFragment, which builds its tag from the pager's
     * view id.
     */
    private void init() {

        // Reference fragment pager
        viewPager = (ViewPager) findViewById(R.id.dashboard_view_pager);

        // Reference tab strip
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.dashboard_swipe_refresh);

        // No Internet Layout
        mNoInternetLayout = (RelativeLayout) findViewById(R.id.activity_no_internet_layout);

        // Hide No Internet Image
        mHideInternetPanelImage = (ImageView) findViewById(R.id.activity_no_internet_close_imageview);

        // Set the primary swipable fragments that underly the sliding panels
        Fragment existing = findPagerFragment(2);
        // After a recreation, the fragment manager has already restored the pager fragments.
        // Reusing them keeps these fields pointing at the attached instances rather than at
        // unattached new ones.
        goZonePrimaryFragment = existing instanceof GoZonePrimaryFragment
                ? (GoZonePrimaryFragment) existing : GoZonePrimaryFragment.newInstance();
        existing = findPagerFragment(0);
        activityPrimaryFragment = existing instanceof ActivityPrimaryFragment
                ? (ActivityPrimaryFragment) existing : ActivityPrimaryFragment.newInstance();
        existing = findPagerFragment(1);
        sleepPrimaryFragment = existing instanceof SleepPrimaryFragment
                ? (SleepPrimaryFragment) existing : SleepPrimaryFragment.newInstance();
    }

    /**
     * Builds the tag FragmentPagerAdapter gives its fragments, made from the container id and the
     * position. Returns null when no fragment with that tag exists yet.
     */
    private Fragment findPagerFragment(int position) {
        return getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + viewPager.getId() + ":" + position);
    }

    /**
     * Handles opening or closing sliding panel and adjusts the behavior of the swipeRefresh
     * and swiping of the tabs.
     * @param open boolean whether the panel is open or not
     */
    public void setPanelOpen(boolean open) {
        // Opening stops any running refresh and disables pull to refresh before the panels open,
        // so a pull on an open panel cannot start a sync. Closing enables refresh again and closes
        // the panels on all three fragments.
        isPanelOpen = open;
        if (open) {
            // Turn off swipe actions
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.setEnabled(false);

            // open sliding panels
            sleepPrimaryFragment.openPanel();
            activityPrimaryFragment.openPanel();
            goZonePrimaryFragment.openPanel();
        } else {
            // Turn on swipe actions
            swipeRefreshLayout.setEnabled(true);

            // closes sliding panels
            sleepPrimaryFragment.closePanel();
            activityPrimaryFragment.closePanel();
            goZonePrimaryFragment.closePanel();
        }
    }

    private void setupBroadcastReceiver() {

        // Every action this receiver handles must be listed here. An action the switch names but
        // the filter omits is never delivered.
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.quarinia.reign.rr_data");
        mIntentFilter.addAction("com.quarinia.reign.hr_data");
        mIntentFilter.addAction("com.quarinia.reign.hr_detected");
        mIntentFilter.addAction("com.quarinia.reign.reign_connected_event");
        mIntentFilter.addAction("com.quarinia.reign.reign_disconnected_event");
        mIntentFilter.addAction("com.quarinia.reign.data_updated");
        mIntentFilter.addAction("com.quarinia.reign.sync_progress");
        mIntentFilter.addAction("com.quarinia.reign.analysis_progress");
        mIntentFilter.addAction("com.quarinia.reign.reign_disconnect_error_event");
        mIntentFilter.addAction("com.quarinia.reign.reign_cloud_token_expired");
        mIntentFilter.addAction("com.quarinia.reign.bluetooth_disabled");
        mIntentFilter.addAction("com.quarinia.reign.status_connecting");
        mIntentFilter.addAction("com.quarinia.reign.data_analysis_complete");
        mIntentFilter.addAction("com.quarinia.reign.no_reign_paired");
        mIntentFilter.addAction("com.quarinia.reign.initiate_sync");
        mIntentFilter.addAction("com.quarinia.reign.reign_not_found");
        mIntentFilter.addAction("com.quarinia.reign.wrong_bonding_state");
        mIntentFilter.addAction("com.quarinia.reign.connection_timeout");
        mIntentFilter.addAction("com.quarinia.reign.battery_level");
        mIntentFilter.addAction("com.quarinia.reign.reign_sync_complete");
        mIntentFilter.addAction("com.quarinia.reign.sync_complete_no_data");
        mIntentFilter.addAction("com.quarinia.reign.end_go_zone_test");
        mIntentFilter.addAction("com.quarinia.reign.end_go_zone_test_error");
        mIntentFilter.addAction("com.quarinia.reign.initiate_go_zone_test");
        mIntentFilter.addAction("com.quarinia.reign.go_zone_time_left");

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The status manager sees every action first, including the actions that have no
                // case in the switch below.
                mStatusManager.handleBroadcast(intent);

                switch (intent.getAction()) {

                    case "com.quarinia.reign.reign_cloud_token_expired":
                        Log.d(TAG, "Cloud token expired");
                        // A token-expired event triggers a refresh. If the refresh fails, the user
                        // is forced to log in.
                        refreshUserTokens();
                        break;

                    case "com.quarinia.reign.rr_data":
                        // A missing extra is read as 0 and still passed to the fragment. The
                        // hr_data and battery_level extras below use the same default.
                        int rrValue = intent.getIntExtra("com.quarinia.reign.rr_data", 0);
                        goZonePrimaryFragment.displayRRData(rrValue);

                        break;
                    case "com.quarinia.reign.hr_data":
                        int hrValue = intent.getIntExtra("com.quarinia.reign.hr_data", 0);
                        goZonePrimaryFragment.updateHR(hrValue);

                        break;
                    case "com.quarinia.reign.hr_detected":
                        boolean hrDetected = intent.getBooleanExtra("com.quarinia.reign.hr_detected", false);
                        goZonePrimaryFragment.setHeartRateDetected(hrDetected);

                        break;
                    case "com.quarinia.reign.reign_connected_event":
                        // The screen is kept on while the device is connected, and released again
                        // on a normal disconnect or on a disconnect with an error.
                        UiHelper.keepScreenOn(DashboardActivity.this, true);
                        goZonePrimaryFragment.reignConnected();
                        break;

                    case "com.quarinia.reign.reign_disconnected_event":
                        UiHelper.keepScreenOn(DashboardActivity.this, false);
                        goZonePrimaryFragment.reignDisconnected();
                        break;

                    case "com.quarinia.reign.reign_disconnect_error_event":
                        Log.d(TAG, "Reign disconnected with an error");
                        UiHelper.keepScreenOn(DashboardActivity.this, false);
                        break;

                    case "com.quarinia.reign.data_analysis_complete":
                    case "com.quarinia.reign.data_updated":

                        // Finished data means the bonding-reset cycle succeeded or is no longer
                        // needed. The next wrong bonding state therefore starts a fresh reset
                        // instead of the pairing prompt.
                        mBtResetStatus = BluetoothResetStatus.NOT_REQUIRED;

                        // check for new records
                        checkForNewRecords();

                        // reload fragment data
                        loadFragmentData();

                        break;

                    case "com.quarinia.reign.go_zone_time_left":
                        // Unlike the other extras, this one is read under the key
                        // "go_zone_time_left", without the action prefix, and defaults to 0.
                        long timeLeft = intent.getLongExtra("go_zone_time_left", 0L);
                        goZonePrimaryFragment.updateGoZoneTimer(timeLeft);
                        break;

                    case "com.quarinia.reign.connection_timeout":

                        showConnectionTimeoutAlert();

                        // The alert is shown first, then a running Go Zone test is ended with a
                        // reason that matches the event.
                        if (goZonePrimaryFragment.isInGoZoneTest()) {
                            goZonePrimaryFragment.endGoZone(GoZonePrimaryFragment.GoZoneEndType.NOT_FOUND);
                        }

                        break;
                    case "com.quarinia.reign.bluetooth_disabled":
                        showBluetoothDisabledAlert();

                        if (goZonePrimaryFragment.isInGoZoneTest()) {
                            goZonePrimaryFragment.endGoZone(GoZonePrimaryFragment.GoZoneEndType.NO_BLUETOOTH);
                        }

                        break;
                    case "com.quarinia.reign.no_reign_paired":
                        showNoReignPairedAlert();
                        break;

                    case "com.quarinia.reign.reign_not_found":

                        showNoReignConnectedAlert();

                        if (goZonePrimaryFragment.isInGoZoneTest()) {

                            goZonePrimaryFragment.endGoZone(GoZonePrimaryFragment.GoZoneEndType.NOT_FOUND);

                        }

                        // send reign not found to GA for tracking..
                        GAHelper.sendEventHit(getApplicationContext(),
                                "connection", "not_found",
                                "In Go-Zone: " + goZonePrimaryFragment.isInGoZoneTest());

                        break;

                    case "com.quarinia.reign.initiate_sync":
                        Log.d(TAG, "Syncing");

                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                        // A missing adapter counts the same as a disabled one. Either case is
                        // rebroadcast as bluetooth_disabled, which brings up the Bluetooth alert
                        // through this same receiver.
                        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {

                            // if we're unable to sync because the bluetooth is disabled
                            Log.d(TAG, "Unable to sync due to bluetooth disabled");
                            sendBroadcast(new Intent("com.quarinia.reign.bluetooth_disabled"));

                        } else {

                            // This receiver only shows the spinner here and starts no sync itself.
                            // A running Go Zone test suppresses the spinner.
                            if (!goZonePrimaryFragment.isInGoZoneTest()) {
                                Log.d(TAG, "setting refreshing");
                                swipeRefreshLayout.setRefreshing(true);
                            }

                        }

                        break;

                    case "com.quarinia.reign.wrong_bonding_state":

                        Log.d(TAG, "encryption - Wrong bonding state - reset status: " + mBtResetStatus.name());
                        // Any reset spinner still showing is closed first, so it never stays under
                        // the next dialog.
                        if (mBluetoothResetDialog != null && mBluetoothResetDialog.isShowing()) {
                            mBluetoothResetDialog.cancel();
                        }

                        // A second wrong bonding state while a reset is in progress, finished or
                        // failed gives up on resetting, sets the state back to NOT_REQUIRED and
                        // asks the user to pair again.
                        if (mBtResetStatus != BluetoothResetStatus.NOT_REQUIRED) {
                            Log.d(TAG, "encryption - failed once - show pairing screen");
                            mBtResetStatus = BluetoothResetStatus.NOT_REQUIRED;
                            showPairRequiredAlert();
                        } else {
                            Log.d(TAG, "encryption - first catch - turning off bluetooth");
                            showBtResetDialog();
                            // The state must be REQUIRED before disable is called. The adapter
                            // receiver reads it to continue the cycle, and turnOffBluetooth only
                            // marks FAILED when the state is not NOT_REQUIRED.
                            mBtResetStatus = BluetoothResetStatus.REQUIRED;
                            turnOffBluetooth();
                        }

                        break;

                    case "com.quarinia.reign.battery_level":
                        int batteryLevel = intent.getIntExtra("com.quarinia.reign.battery_level", 0);
                        updateBatteryLevelIcon(batteryLevel);
                        break;

                    case "com.quarinia.reign.end_go_zone_test":
                        goZonePrimaryFragment.endGoZone(GoZonePrimaryFragment.GoZoneEndType.COMPLETED);
                        break;
                    case "com.quarinia.reign.end_go_zone_test_error":
                        goZonePrimaryFragment.endGoZone(GoZonePrimaryFragment.GoZoneEndType.ERROR);
                        break;

                    case "com.quarinia.reign.sync_complete_no_data":
                        // A sync with no new data produces no data_updated event, so no load would
                        // clear the spinner. It is stopped here instead.
                        swipeRefreshLayout.setRefreshing(false);
                        break;

                    case "com.quarinia.reign.status_connecting":
                        break;

                }
            }
        };
    }


    /**
     * Shown when location services are needed but turned off. OK opens the system location
     * settings, and the dialog gives no other action.
     */
    private void showNoLocationServicesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.location_services_disabled_message)
                .setTitle(R.string.location_services_disabled_title)

                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Use the BatteryIconHelper to update the correct battery level icon.
     *
     * @param batteryLevel battery level reported by the Reign.
     */
    private void updateBatteryLevelIcon(int batteryLevel) {
        Log.d(TAG, "Battery level: " + batteryLevel);
        // The icon choice is left to BatteryIconHelper. This method only shows the image view and
        // sets the resource on it.
        int iconResourceId = BatteryIconHelper.getBatteryIconResourceId(batteryLevel);
        if (mBatteryImage != null) {
            mBatteryImage.setVisibility(View.VISIBLE);
            mBatteryImage.setImageResource(iconResourceId);
        } else {
            Log.w(TAG, "Warning, couldn't update battery icon because it is not yet loaded.");
        }
    }

    private void setupBluetoothBroadcastReceiver() {
        // Listens only for system adapter state changes, which drive both the reset cycle and the
        // user-facing Bluetooth alerts.
        mBluetoothIntentFilter = new  IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

        mBluetoothBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();

                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // A missing state extra falls back to ERROR, which sets bluetoothError in the
                    // switch below.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.ERROR);
                    Log.d(TAG, "encryption - bt receiver state : " + state + " encryption state: " +
                    mBtResetStatus.name());
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:

                            // Reset path, step two: Bluetooth was turned off on purpose, so the
                            // state is recorded and Bluetooth is enabled again.
                            if (mBtResetStatus == BluetoothResetStatus.REQUIRED) {
                                Log.d(TAG, "encryption - bt is turned off");
                                mBtResetStatus = BluetoothResetStatus.BT_TURNED_OFF;
                                turnOnBluetooth();
                            } else if (mBtResetStatus == BluetoothResetStatus.BT_TURNED_OFF) {
                                Log.d(TAG, "encryption - bt is turned off --ignoring");
                            } else {
                                // An OFF that the reset did not cause is reported as
                                // bluetooth_disabled. If the adapter had been seen turning on just
                                // before, the mismatch is flagged as an error.
                                bluetoothShouldTurnOff = false;
                                if (bluetoothShouldTurnOn) {
                                    bluetoothError = true;
                                }
                                Log.d(TAG, "Device BT is now off");
                                sendBroadcast(new Intent("com.quarinia.reign.bluetooth_disabled"));
                            }
                            break;

                        case BluetoothAdapter.STATE_TURNING_ON:
                            // During a reset, the turn-on is expected and does not count as a user
                            // transition.
                            if (mBtResetStatus != BluetoothResetStatus.BT_TURNED_OFF) {
                                bluetoothShouldTurnOn = true;
                            }
                            Log.d(TAG, "Device BT is turning on...");
                            break;

                        case BluetoothAdapter.STATE_ON:

                            // Reset path, final step: Bluetooth is back on, so the spinner dialog
                            // is closed and a sync is requested. The state stays BT_TURNED_ON
                            // until data arrives or another bonding error comes in.
                            if (mBtResetStatus == BluetoothResetStatus.BT_TURNED_OFF) {
                                Log.d(TAG, "encryption - bt is now on");
                                if (mBluetoothResetDialog != null && mBluetoothResetDialog.isShowing()) {
                                    mBluetoothResetDialog.cancel();
                                }
                                mBtResetStatus = BluetoothResetStatus.BT_TURNED_ON;
                                sendBroadcast(new Intent("com.quarinia.reign.initiate_sync"));
                            } else {
                                // An ON reached while an OFF transition was pending is flagged as
                                // an error.
                                bluetoothShouldTurnOn = false;
                                if (bluetoothShouldTurnOff) {
                                    bluetoothError = true;
                                }
                            }

                            Log.d(TAG, "Device BT is now on");
                            break;

                        case BluetoothAdapter.STATE_TURNING_OFF:
                            // While a reset is turning Bluetooth off, the transition is expected
                            // and is not recorded as pending.
                            if (mBtResetStatus != BluetoothResetStatus.REQUIRED) {
                                bluetoothShouldTurnOff = true;
                            }
                            Log.d(TAG, "Device BT is turning off...");
                            break;

                        case BluetoothAdapter.ERROR:
                            bluetoothError = true;
                            Log.d(TAG, "BT Error");
                            break;

                        default:
                            break;
                    }

                    // The error flag is only logged. No dialog or retry follows from it.
                    if (bluetoothError) {

                        Log.d(TAG, "Bluetooth Error!");

                    }
                }
            }
        };
    }

    /**
     * The spinner cannot be cancelled by the user. It is closed only by the code, when the reset
     * reaches ON, fails, or hits a second bonding error.
     */
    private void showBtResetDialog() {
        mBluetoothResetDialog = new ProgressDialog(this);
        mBluetoothResetDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mBluetoothResetDialog.setCancelable(false);
        mBluetoothResetDialog.setTitle(getResources().getString(R.string.reset_bt_dialog_title));
        mBluetoothResetDialog.setMessage(getResources().getString(R.string.reset_bt_dialog_message));
        mBluetoothResetDialog.show();
    }


    /**
     * The sync path runs Bluetooth first, then location permission, then location services. Each
     * step either moves to the next or stops with a dialog or a wait.
     */
    private void checkBluetoothThenSync() {
        Log.d(TAG, "checkBluetoothAndPermissions() called with: " + "");
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {

            // if we're unable to sync because the bluetooth is disabled
            sendBroadcast(new Intent("com.quarinia.reign.bluetooth_disabled"));

        } else {
            // check if we have permission, and if we don't, request it
            if (mPermissionRequestor == null) {
                // if this is the first time cycling through, we don't have this
                mPermissionRequestor = new PermissionRequestor(this);
                // The first pass asks the requestor. Syncing continues right away only when it
                // reports true; otherwise it continues from onRequestPermissionsResult.
                if (mPermissionRequestor.checkLocationPermission()) {
                    checkForLocationServicesEnabledAndSync();
                }
            } else if (mPermissionRequestor.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                checkForLocationServicesEnabledAndSync();

            } else {
                Log.d(TAG, "does not have permission yet -- do nothing");
            }

        }
    }

    private void checkForLocationServicesEnabledAndSync() {
        // When the helper reports that location services are required, the spinner is stopped and
        // the settings dialog is shown instead of syncing.
        if (LocationServicesHelper.getLocationServicesRequired(this)) {

            // if we're unable to sync because the location services are disabled on this device
            swipeRefreshLayout.setRefreshing(false); // shut off the built in spinner
            Log.d(TAG, "Unable to sync due to Location Disabled");

            showNoLocationServicesDialog();


        } else {

            // already has permission, attempt sync
            Log.d(TAG, "already has permission - going to do a sync instead");
            sendBroadcast(new Intent("com.quarinia.reign.initiate_sync"));
        }
    }

    /**
     * Only request code 1 is handled. An empty result array, as Android gives for an interrupted
     * request, is treated as a denial and shows the requestor's denial dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.d(TAG, "coarse location permission granted");
                    checkForLocationServicesEnabledAndSync();
                } else {
                    mPermissionRequestor.getLocationPermissionDeniedDialog().show();
                }
                break;
        }
    }

    /**
     * Any earlier copy is dismissed, so at most one "not found" dialog is open. The field is
     * cleared when OK is pressed, and dismissed from elsewhere when a new sync starts.
     */
    private void showNoReignConnectedAlert() {

        if (reignNotConnectedDialog != null) {
            reignNotConnectedDialog.dismiss();
        }

        reignNotConnectedDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.reign_not_found_title))
                .setMessage(getString(R.string.reign_not_found_message))
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                reignNotConnectedDialog = null;
                            }
                        })
                .show();
    }

    /**
     * Replaces any open pairing prompt. Both buttons clear the field, and only "yes" opens the
     * pairing screen.
     */
    private void showPairRequiredAlert() {

        if (reignPairRequiredDialog != null) {
            reignPairRequiredDialog.cancel();
        }

        reignPairRequiredDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.reign_pair_required_title))
                .setMessage(getString(R.string.reign_pair_required_message))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                reignPairRequiredDialog = null;
                            }
                        })
                .setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                reignPairRequiredDialog = null;
                                showPairingScreen();
                            }
                        })
                .show();
    }

    /**
     * Replaces any open timeout dialog. The dialog cannot be cancelled, so OK is the only way to
     * close it.
     */
    private void showConnectionTimeoutAlert() {
        if (connectionTimeoutDialog != null) {
            connectionTimeoutDialog.dismiss();
        }

        connectionTimeoutDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.connection_timeout_title))
                .setMessage(getString(R.string.connection_timeout_message))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                connectionTimeoutDialog = null;
                            }
                        })
                .show();
    }

    /**
     * Shows alert if there is no Reign paired.
     */
    private void showNoReignPairedAlert() {

        // The flag blocks repeats while a copy is showing. Because the dialog cannot be cancelled,
        // its two buttons are the only places the flag is cleared.
        if (!showingNoPodPaired) {
            showingNoPodPaired = true;

            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.no_device_paired_title))
                    .setMessage(getString(R.string.no_device_paired_message))
                    .setCancelable(false)
                    .setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showingNoPodPaired = false;
                                }
                            })
                    .setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showingNoPodPaired = false;
                                    showPairingScreen();
                                }
                            })
                    .show();

        }

    }

    /**
     * Starts the pairing screen on top of the dashboard, with no flags and no result expected.
     */
    private void showPairingScreen() {
        Intent i = new Intent(getApplicationContext(),PairingActivity.class);
        startActivity(i);

    }

    private void showBluetoothDisabledAlert() {

        // The flag is cleared by either button. "Yes" asks the adapter to enable Bluetooth, and
        // the change then comes back through the adapter receiver.
        if (!showingBluetoothDisabled) {
            showingBluetoothDisabled = true;

            bluetoothDisabledDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.reign_bt_status_disabled))
                    .setMessage(getString(R.string.reign_bt_status_disabled_message))
                    .setCancelable(false)
                    .setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showingBluetoothDisabled = false;
                                }
                            })
                    .setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showingBluetoothDisabled = false;
                                    turnOnBluetooth();
                                }
                            })
                    .show();

        }

    }

    /**
     * Enables Bluetooth only when an adapter exists and is off. Otherwise the request cannot take
     * effect.
     */
    private void turnOnBluetooth() {

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {

            Log.d(TAG, "encryption - turning on bluetooth");
            bluetoothAdapter.enable();

        } else {
            Log.d(TAG, "encryption - can't turn on bluetooth");
            // FAILED is recorded only during a reset cycle. Calls from the user's Bluetooth dialog
            // leave the state at NOT_REQUIRED. Either way, any reset spinner is closed.
            if (mBtResetStatus != BluetoothResetStatus.NOT_REQUIRED) {
                mBtResetStatus = BluetoothResetStatus.FAILED;
            }
            if (mBluetoothResetDialog != null && mBluetoothResetDialog.isShowing()) {
                mBluetoothResetDialog.cancel();
            }
        }

    }

    /**
     * The mirror of turnOnBluetooth. A missing or already disabled adapter ends an active reset as
     * FAILED and closes its spinner.
     */
    private void turnOffBluetooth() {

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {

            Log.d(TAG, "encryption - turning off bluetooth");
            bluetoothAdapter.disable();

        } else {
            Log.d(TAG, "encryption - can't turn off bluetooth");
            if (mBtResetStatus != BluetoothResetStatus.NOT_REQUIRED) {
                mBtResetStatus = BluetoothResetStatus.FAILED;
            }

            if (mBluetoothResetDialog != null && mBluetoothResetDialog.isShowing()) {
                mBluetoothResetDialog.cancel();
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume called");

        bus = JaybirdApplication.getBus();
        // Registering makes Otto call the producer methods at once for this activity's
        // subscriptions. It happens before any data is loaded.
        bus.register(this);

        // get user and add the user as custom data
        mUser = JaybirdApplication.getCurrentUser();

        // mUser is used here without a null check, and later by the token check and the API calls.
        Crashlytics.setUserEmail(mUser.getEmail());
        Crashlytics.setUserName(mUser.getFirstName() + " " + mUser.getLastName());
        Crashlytics.setUserIdentifier(String.valueOf(mUser.getUserId()));

        // This will check for automatic time zone and send updates to cloud
        CloudHelper.checkForNewTimeZone(getApplicationContext(), mUser);

        // register the broadcast receivers
        registerReceiver(mBroadcastReceiver, mIntentFilter, "com.quarinia.reign.permission.BROADCAST", null);
        // The app receiver is registered with a sender permission, so only broadcasts from holders
        // of that permission reach it. The adapter receiver takes the system state broadcasts and
        // needs none.
        registerReceiver(mBluetoothBroadcastReceiver,mBluetoothIntentFilter);

        // Data is reloaded on every resume, and the saved panel state is re-applied to the
        // fragments, which may have been recreated.
        loadFragmentData();
        setPanelOpen(isPanelOpen);

        // Sync if enough time has passed since the last one
        if (hasBeenMinimumTimeBetweenSync()) {
            // Sync runs automatically only after the minimum interval and outside a Go Zone test.
            // A manual pull skips the interval check.
            checkBluetoothThenSync();
        }

        if (drawer != null) {
            // Select the dashboard entry in the nav drawer
            drawer.setSelection(0);
        }

        // Checks for fw updates
        getAppConfig();
        // The token refresh and the connectivity panel are re-checked on every resume, not just at
        // creation.
        checkForExpiringTokens();
        checkForInternetConnection();

        GAHelper.sendScreenHit(getApplicationContext(), this.getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        // Mirrors onResume: both receivers and the bus subscription are released, so no broadcast
        // or bus event reaches a paused activity.
        super.onPause();
        Log.d(TAG, "onPause");

        // unregister the broadcast receiver
        unregisterReceiver(mBroadcastReceiver);
        unregisterReceiver(mBluetoothBroadcastReceiver);

        bus = JaybirdApplication.getBus();
        bus.unregister(this);

    }

    @Override
    protected void onDestroy() {
        // Only the Bluetooth dialog is dismissed here, so it does not outlive the activity window.
        // Other dialogs are not closed.
        super.onDestroy();

        Log.d(TAG, "onDestroy");

        // if we had launched a bluetooth enabled dialog, still showing, dismiss it
        if (bluetoothDisabledDialog != null && bluetoothDisabledDialog.isShowing()) {
            bluetoothDisabledDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the drawer first, then the sliding panels, and only then leaves the
        // activity.
        if (drawer != null && drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else if (isPanelOpen) {
            setPanelOpen(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dashboard_menu, menu);

        // get the battery image
        MenuItem batteryMenuItem = menu.findItem(R.id.battery_menu_item);

        // The battery image is taken from the action view's layout, so battery updates can only
        // show after the menu is inflated.
        if (batteryMenuItem != null && batteryMenuItem.getActionView() != null) {
            mBatteryImage = (ImageView) batteryMenuItem.getActionView().findViewById(R.id.battery_image);
        }
        Drawable shareItem = menu.findItem(R.id.action_share).getIcon();
        if (shareItem != null) {
            // mutate gives this menu its own drawable state, so the colour filter does not change
            // other users of the same icon resource.
            shareItem.mutate();
            shareItem.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.share_icon), PorterDuff.Mode.SRC_ATOP);
        }

        return super.onCreateOptionsMenu(menu);
    }

    private void getAppConfig() {

        new JaybirdFWClient().getFirmwareVersion(new ReignCloudCallback() {
            @Override
            public void onError(APIErrorType apiErrorType) {
                Log.e(TAG, "Unable to retrieve Firmware");
            }

            @Override
            public void onSuccess() {
                FirmwareHelper.getLatestAvailableFwVersion(getApplicationContext());
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_share:

                // Shares the screenshot container of the current tab along with a message chosen
                // from that tab's data.
                ShareHelper.share(this, getCurrentView(), getShareMessage());
                break;
            default:
                break;

        }
        // False is returned for every item, even the handled share item.
        return false;
    }


    private View getCurrentView() {
        View view;
        // Maps the pager position to that page's screenshot container. Any position outside 0 to 2
        // falls back to the activity container.
        switch (viewPager.getCurrentItem()) {

            case 0:
                view = findViewById(R.id.activity_screen_shot_container);
                break;
            case 1:
                view = findViewById(R.id.sleep_screen_shot_container);
                break;
            case 2:
                view = findViewById(R.id.go_zone_screen_shot_container);
                break;
            default:
                view = findViewById(R.id.activity_screen_shot_container);
                break;
        }
        return view;
    }

    private String getShareMessage() {
        String shareMessage = "";
        Log.d(TAG, "Sharing for tab# " + viewPager.getCurrentItem());
        // The sleep and Go Zone messages depend on fragment data. When that data is still null,
        // the message stays an empty string.
        switch (viewPager.getCurrentItem()) {
            case 0:
                shareMessage = getString(R.string.activity_dial_share);
                break;
            case 1:
                if (sleepPrimaryFragment.sleepData != null) {
                    if (sleepPrimaryFragment.sleepData.getSleepDebt()<=0) {
                        // no sleep debt
                        shareMessage = getString(R.string.sleep_dial_share_debt_less_0);
                    } else {
                        // in sleep debt
                        shareMessage = getString(R.string.sleep_dial_share_debt_0_or_greater);
                    }
                }
                break;
            case 2:
                if (goZonePrimaryFragment.goZoneInfo != null) {
                    // A score of 33 or lower picks the first message; 34 or higher picks the other
                    // one.
                    if (goZonePrimaryFragment.goZoneInfo.getGoZoneScore()<=33) {
                        shareMessage = getString(R.string.go_zone_dial_below_equal_33);
                    } else {
                        shareMessage = getString(R.string.go_zone_dial_above_33);
                    }
                }
                break;
            default:
                shareMessage = getString(R.string.activity_dial_share);
                break;
        }
        return shareMessage;
    }

    /**
     * Checks for expiring API tokens and silently update behind the scenes.
     * This happens if they are within 7 days from expiring.
     */
    private void checkForExpiringTokens() {
        // Refreshes when the expiry falls before a point 7 days from now. An expiry 3 days away,
        // or one already past, triggers a refresh; one 10 days away does not.
        if (DateTime.now().plusDays(7).isAfter(mUser.getTokenExpiration())) {
            // refresh the tokens
            refreshUserTokens();
        }
    }

    /**
     * Bridges StatusManager to the toolbar. While a status is shown it replaces the title, and it
     * restores the title when the status is cleared.
     */
    private class StatusListener implements StatusManager.StatusManagerListener {
        @Override
        public void hideStatus() {
            Log.d(TAG, "hiding status and stopping refresh");
            // Clearing the status also stops the refresh spinner, so a finished status ends the
            // pull-to-refresh animation.
            if (mStatusText.getVisibility() == View.VISIBLE) {
                mStatusText.setText("");
                mStatusText.setVisibility(View.GONE);
            }
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowTitleEnabled(true);
            }

            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }

        }

        @Override
        public void setStatus(String status) {
            // The toolbar title is hidden while status text is shown, so the two never display
            // together.
            if (mStatusText.getVisibility() == View.GONE) {
                mStatusText.setVisibility(View.VISIBLE);
            }

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
            mStatusText.setText(status);
        }
    }

    /**
     * Disables pull to refresh while the view pager is touched and re-enables it on release,
     * so that swiping tabs does not trigger a refresh.
     */
    private void setDefaultViewPagerTouchListener() {
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch event disables refresh and only ACTION_UP enables it again.
                // Returning false leaves the event to the pager, so paging still works.
                swipeRefreshLayout.setEnabled(false);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        swipeRefreshLayout.setEnabled(true);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Public so that code outside this class can hide or show the tab strip. It changes only the
     * strip's visibility.
     */
    public void setTabVisibility(int visibility) {
        tabStrip.setVisibility(visibility);
    }

    /**
     * Pager adapter for the three primary dashboard fragments.
     */
    private class DashboardPagerAdapter extends FragmentPagerAdapter {

        public DashboardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            // Returns the instances assigned in init. FragmentPagerAdapter only calls this when no
            // fragment with the page's tag is attached, and init reuses tagged fragments in that
            // case.
            DashboardPrimaryFragment f;
            switch (pos) {
                case 0:
                    f = activityPrimaryFragment;
                    break;
                case 1:
                    f = sleepPrimaryFragment;
                    break;
                case 2:
                    f = goZonePrimaryFragment;
                    break;
                default:
                    f = activityPrimaryFragment;
            }
            return f;
        }

        @Override
        public int getCount() {
            // Must match the three cases handled in getItem, getPageTitle, getCurrentView and
            // getShareMessage.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String s;
            switch (position) {
                case 0:
                    s = "ACTIVITY";
                    break;

                case 1:
                    s = "SLEEP";
                    break;

                case 2:
                    s = "GO-ZONE";
                    break;
                default:
                    s = "ACTIVITY";
                    break;
            }

            return s;
        }

    }

    /**
     * Shows the no-internet panel when the helper reports no network and hides it otherwise. It is
     * run on resume and on every network change event.
     */
    private void checkForInternetConnection() {
        if (!NetworkHelper.isNetworkAvailable(getApplicationContext())) {
            mNoInternetLayout.setVisibility(View.VISIBLE);
        } else {
            mNoInternetLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Reset cycle: NOT_REQUIRED, then REQUIRED once Bluetooth is asked to turn off, BT_TURNED_OFF
     * when it is off, and BT_TURNED_ON when it is back on. A toggle that cannot happen gives
     * FAILED. Finished data returns the state to NOT_REQUIRED.
     */
    private enum BluetoothResetStatus {
        NOT_REQUIRED,
        REQUIRED,
        BT_TURNED_OFF,
        BT_TURNED_ON,
        FAILED
    }

    /**
     * Caches each loaded payload before posting it, so the producer methods can replay it to
     * fragments that register later.
     */
    private class DashboardDataLoaderListener implements IDashboardDataLoaderListener {

        @Override
        public void onActivityPayloadsLoaded(ActivityDataPayload primaryPayload, ActivitySecondaryDataPayload secondaryPayload) {
            mActivityDataPayload = primaryPayload;
            mActivitySecondaryPayload = secondaryPayload;
            bus.post(mActivityDataPayload);
            bus.post(mActivitySecondaryPayload);
            // Only the activity callback stops the spinner. The sleep, Go Zone and chart loads may
            // still be running at that point.
            swipeRefreshLayout.setRefreshing(false);
        }

        @Override
        public void onSleepPayloadLoaded(SleepDataPayload sleepPayload) {
            mSleepDataPayload = sleepPayload;
            bus.post(mSleepDataPayload);
        }

        @Override
        public void onGoZonePayloadLoaded(GoZoneDataPayload goZonePayload) {
            mGoZoneDataPayLoad = goZonePayload;
            bus.post(mGoZoneDataPayLoad);
        }

        @Override
        public void onHistoricalChartsLoaded(SleepTrendChartPayload sleepTrendChartPayload, GoZoneTrendChartPayload goZoneTrendChartPayload) {
            mSleepTrendChartPayload = sleepTrendChartPayload;
            mGoZoneTrendChartPayload = goZoneTrendChartPayload;
            bus.post(mSleepTrendChartPayload);
            bus.post(mGoZoneTrendChartPayload);
        }
    }

    /**
     * Asks AchievementsService to check records. Any result comes back as an AchievementsPayload
     * through getAchievementsPayload.
     */
    private void checkForNewRecords() {
        // check for records achieved
        Intent intent = new Intent(getApplicationContext(), AchievementsService.class);
        intent.setAction("records");
        getApplicationContext().startService(intent);
    }

    @Subscribe
    public void getAchievementsPayload(final AchievementsPayload payload) {

        // Otto delivers on the posting thread, which may not be the main thread. The dialog work
        // is therefore moved onto the UI thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "achievement payload received: " + payload.getPayloadType().name());
                if (payload.getPayloadType() == AchievementsPayload.PayloadType.RECORDS_ACHIEVED) {
                    List<UserRecordType> newRecords = payload.getRecordsAchieved();
                    // Only RECORDS_ACHIEVED payloads with at least one record show a dialog. Other
                    // types and empty lists are ignored.
                    if (newRecords.size() > 0) {
                        showNewRecordsAchieved(newRecords);
                    }
                }
            }
        });

    }

    private void showNewRecordsAchieved(List<UserRecordType> recordsAchieved) {

        // this is what will be added to the string
        Log.d(TAG, "Going to show records for: " + new Gson().toJson(recordsAchieved));
        // Picks one of three title and message variants at random. Any value other than 2 or 3
        // keeps variant 1.
        int n = Randomizer.rand(1, 3);
        String newRecords = "";
        // Joins the record names with " and ". For example, DISTANCE then STEPS gives the distance
        // string, " and ", then the steps string. A record type outside these four adds only the
        // separator.
        for (int i = 0; i < recordsAchieved.size(); i++) {
            if (i > 0) {
                newRecords = newRecords + " and ";
            }
            if (recordsAchieved.get(i) == UserRecordType.DISTANCE) {
                newRecords = newRecords + getString(R.string.records_type_distance);
            } else if (recordsAchieved.get(i) == UserRecordType.POINTS) {
                newRecords = newRecords + getString(R.string.records_type_points);
            } else if (recordsAchieved.get(i) == UserRecordType.STEPS) {
                newRecords = newRecords + getString(R.string.records_type_steps);
            } else if (recordsAchieved.get(i) == UserRecordType.TIME) {
                newRecords = newRecords + getString(R.string.records_type_time);
            }
        }


        String randomTitle = getString(R.string.records_notification_title_1);
        String randomMessage = getString(R.string.records_notification_message_1, newRecords);
        if (n == 2) {
            randomTitle = getString(R.string.records_notification_title_2);
            randomMessage = getString(R.string.records_notification_message_2, newRecords);
        }
        if (n == 3) {
            randomTitle = getString(R.string.records_notification_title_3);
            randomMessage = getString(R.string.records_notification_message_3, newRecords);
        }
        new android.app.AlertDialog.Builder(this)
                .setTitle(randomTitle)
                .setMessage(randomMessage)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Subscribe
    public void getNetworkChangePayload(NetworkChangePayload payload) {
        // Re-checks connectivity each time the bus reports a network change, while the activity is
        // registered between onResume and onPause.
        checkForInternetConnection();
    }
}
