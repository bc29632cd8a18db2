/*
 * Runs the dashboard's data path end to end under Robolectric against a local CloudServer stub. A
 * pull to refresh asks the band service for a sync, a faked sync stores epochs and strides and
 * broadcasts completion, and DataAnalysisService is then run by hand; the test checks the stored
 * analysis, the activity tab, the cloud upload and the TorteVan state sent to the cloud. A second
 * test seeds the cloud, empties the device, runs DownloadCloudDataService and checks what it
 * restores. The static helpers, shared with the other dashboard tests, work on the started-service
 * and broadcast queues of Robolectric's shadow application and on the main looper, so the order of
 * nextService calls and idles decides which work has run and which intents are still queued.
 */
package com.quarinia.reign.dashboard;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.R;
import com.quarinia.reign.Start;
import com.quarinia.reign.TestSupport;
import com.quarinia.reign.activity.dashboard.DashboardActivity;
import com.quarinia.reign.activity.dashboard.view.rings.ActivityRing;
import com.quarinia.reign.api.JaybirdAPIClient;
import com.quarinia.reign.api.callbacks.ReignCloudCallback;
import com.quarinia.reign.api.callbacks.ReignCloudEpochCallback;
import com.quarinia.reign.api.callbacks.ReignCloudTorteVanCallback;
import com.quarinia.reign.api.objects.ReignCloudEpoch;
import com.quarinia.reign.api.objects.ReignCloudTorteVan;
import com.quarinia.reign.data.api.DownloadCloudDataService;
import net.tortevan.TorteVan;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.communications.BluetoothOperations.BluetoothOperation;
import com.quarinia.reign.communications.BluetoothOperations.BluetoothOperationService;
import com.quarinia.reign.data.analysis.DataAnalysisService;
import com.quarinia.reign.data.db.DataServiceLayer;
import com.quarinia.reign.data.models.ActivityGoalRecommendation;
import com.quarinia.reign.data.models.ActivitySummary;
import com.quarinia.reign.data.models.Progress;
import com.quarinia.reign.data.models.Strides;
import com.quarinia.reign.enums.APIErrorType;
import com.quarinia.reign.helpers.BatteryIconHelper;
import com.quarinia.reign.stubs.CloudServer;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The data path around the dashboard: sync from pull to refresh, the analysis that a completed
 * sync starts, the upload that follows it, and the cloud download on the dashboard's start.
 */
@RunWith(RobolectricTestRunner.class)
public class DataPathTest {
    /**
     * The pod address userWithPod stores on the user and registers with the cloud; other tests
     * pass it to the API client's upload calls.
     */
    static final String POD = "A0B1C2D3E4F5";

    private final CloudServer mCloud = new CloudServer();
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        System.setProperty("reign.endpoint", mCloud.start());
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        mCloud.stop();
    }

    @Test
    public void syncFromPullToRefreshIsAnalysedShownAndUploaded() throws Exception {
        User user = userWithPod("ada@example.com");
        // Bluetooth on, coarse location granted and the network location provider on: the device
        // state set before the dashboard starts and the refresh asks for a sync.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(mApp.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The app passed its upgrade gate at an earlier start.
        JaybirdApplication.setAppVersion(124);
        Activity dashboard = Start.launch();
        assertTrue(dashboard instanceof DashboardActivity);
        // Clears the services the launch started, so nextService below finds the sync request and
        // not an earlier start.
        drainStartedServices();

        // Pull to refresh asks the band service for a sync.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) dashboard.findViewById(R.id.dashboard_swipe_refresh);
        // The listener is read from the SwipeRefreshLayout's private mListener field and called
        // directly, which triggers the refresh without a swipe gesture.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        idle();
        // The sync request is the BluetoothOperationService start whose bluetooth_operation_type
        // extra is BluetoothOperation.SYNC.
        Intent sync = nextService(BluetoothOperationService.class);
        assertEquals(BluetoothOperation.SYNC, sync.getSerializableExtra("bluetooth_operation_type"));
        mApp.sendBroadcast(new Intent("com.quarinia.reign.sync_progress").putExtra("com.quarinia.reign.sync_progress", 55));
        mApp.sendBroadcast(new Intent("com.quarinia.reign.battery_level").putExtra("com.quarinia.reign.battery_level", 80));
        idle();
        TextView status = (TextView) dashboard.findViewById(R.id.status_text);
        assertEquals(dashboard.getString(R.string.syncing) + " - 50%", status.getText().toString());
        ImageView battery = (ImageView) dashboard.findViewById(R.id.battery_image);
        assertEquals(View.VISIBLE, battery.getVisibility());
        // The icon is compared by the resource id it was created from, which BatteryIconHelper
        // gives for the same level of 80.
        assertEquals(BatteryIconHelper.getBatteryIconResourceId(80), shadowOf(battery.getDrawable()).getCreatedFromResId());

        // The band's sync stores an hour of epochs (half walking) and reports it complete.
        DateTime start = DateTime.now().minusMinutes(65).withMillisOfSecond(0);
        // 360 epochs of 10 s make one hour, from 65 to 5 minutes ago; the first 180 walk, and 12
        // of the 24 stride eras carry 300 steps.
        storeSyncedEpochs(start, 360);
        mApp.sendBroadcast(new Intent("com.quarinia.reign.reign_sync_complete"));
        idle();
        // Runs the analysis and waits for its completion broadcast before the assertions below
        // read the database.
        runDataAnalysisService();

        // The analysis wrote points, a summary, moments and today's goal.
        List<Progress> epochs = DataServiceLayer.loadProgress(mApp, start, DateTime.now());
        assertTrue(epochs.get(0).getPoints() > 0);
        // The first era's 300 walking steps are spread over its 15 epochs.
        float steps = 0;
        // subList(0, 15) is exactly the first era, because one Strides entry is stored every 15
        // epochs, at i = 0, 15, 30 and so on; the delta of 1 absorbs float rounding in the sum.
        for (Progress epoch : epochs.subList(0, 15)) {
            steps += epoch.getSteps();
        }
        assertEquals(300f, steps, 1f);
        ActivitySummary summary = DataServiceLayer.loadLastActivitySummary(mApp);
        assertTrue(summary.getTotalScore() > 0);
        assertFalse(DataServiceLayer.loadMoments(mApp, start, DateTime.now()).isEmpty());
        ActivityGoalRecommendation goal = DataServiceLayer.loadLastActivityGoalRecommendation(mApp);
        assertTrue(goal.getRecommendedActivityGoal() > 0);

        // The activity tab shows them: ring score over goal, the grid, the timeline.
        assertEquals("", status.getText().toString());
        ActivityRing ring = (ActivityRing) dashboard.findViewById(R.id.view_ring);
        assertEquals(summary.getTotalScore() + "/" + goal.getCurrentActivityGoal(),
                ReflectionHelpers.getField(ring, "mActivityScoreSpan").toString());
        assertEquals(String.valueOf(summary.getTotalCalories()),
                ((TextView) dashboard.findViewById(R.id.activity_grid_calories)).getText().toString());
        // The percent is truncated, not rounded: a score of 150 over a goal of 400 gives 37.5 and
        // so "37%".
        assertEquals((int) (100f * summary.getTotalScore() / goal.getCurrentActivityGoal()) + "%",
                ((TextView) dashboard.findViewById(R.id.activity_grid_goal_percent)).getText().toString());
        // A timeline row opens on a tap and closes on the next.
        ListView timeline = (ListView) dashboard.findViewById(R.id.list_graph);
        // The same row view is kept and checked after each of the two taps.
        View row = timeline.getChildAt(0);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.vg_data).getVisibility());
        timeline.performItemClick(row, 0, timeline.getItemIdAtPosition(0));
        // idleFor advances the main looper's clock by two seconds and runs the work that comes
        // due, so the row's change is complete before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, row.findViewById(R.id.vg_data).getVisibility());
        assertEquals(1f, row.findViewById(R.id.text_hours).getAlpha(), 0f);
        timeline.performItemClick(row, 0, timeline.getItemIdAtPosition(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The close is checked by the hours label's alpha alone, back to 0.
        assertEquals(0f, row.findViewById(R.id.text_hours).getAlpha(), 0f);

        // The completed analysis uploaded the epochs to the cloud.
        for (int i = 0; i < 200 && DataServiceLayer.loadLastCloudSync(mApp) == null; i++) {
            idle();
        }
        assertNotNull(DataServiceLayer.loadLastCloudSync(mApp));
        // All 360 epochs stored from start are in the cloud; cloudEpochs asks for those from start
        // up to now.
        assertEquals(360, cloudEpochs(user, start).size());
        // The dashboard sent the new goal with the TorteVan state to the cloud.
        final AtomicReference<ReignCloudTorteVan> sent = new AtomicReference<>();
        // The date is formatted with the same Joda pattern the other test uses when it stores its
        // TorteVan record.
        new JaybirdAPIClient(user).getTorteVanForDate(user.getAuthToken(), POD, DateTime.now().toString("YYYY-MM-dd"),
                new ReignCloudTorteVanCallback() {
            public void onGetTorteVanSuccess(ReignCloudTorteVan torteVan) { sent.set(torteVan); }
            // The error callback also sets the reference, with an empty TorteVan, so when the call
            // fails the assertions below run against that empty object.
            public void onGetTorteVanError(APIErrorType error) { sent.set(new ReignCloudTorteVan()); }
        });
        assertEquals(goal.getRecommendedActivityGoal(), TestSupport.await(sent).getActivityGoal());
        // The cloud's user state must equal the in-memory TorteVan's database string exactly.
        assertEquals(JaybirdApplication.getTorteVan().getTorteVanDB(), sent.get().getUserState());
    }

    @Test
    public void freshDashboardDownloadsTheCloudEpochsGoalAndTorteVan() throws Exception {
        // Another device of this user left epochs, a goal, a GoZone score and its TorteVan state.
        User user = userWithPod("ben@example.com");
        // Two hours back, 90 epochs of 10 s make 15 minutes, 45 walking then 45 sitting.
        DateTime start = DateTime.now().minusHours(2).withMillisOfSecond(0);
        List<Progress> epochs = storeSyncedEpochs(start, 90);
        assertEquals(APIErrorType.NONE, new JaybirdAPIClient(user).uploadEpochs(user.getAuthToken(), POD,
                ReignCloudEpoch.progressToEpochs(epochs)));
        // The state captured next is taken after this GoZone recommendation for yesterday.
        JaybirdApplication.getTorteVan().activityRecommendation(321, TorteVan.analysisModes.GoZone,
                TorteVan.switchStateFlags.No, DateTime.now().minusDays(1));
        String state = JaybirdApplication.getTorteVan().getTorteVanDB();
        ReignCloudTorteVan torteVan = new ReignCloudTorteVan();
        String today = DateTime.now().toString("YYYY-MM-dd");
        torteVan.setUserDate(today);
        torteVan.setActivityGoal(420);
        torteVan.setDefaultActivityGoal(380);
        torteVan.setGoZoneScore(64);
        torteVan.setUserState(state);
        final AtomicReference<Object> put = new AtomicReference<>();
        new JaybirdAPIClient(user).addTorteVan(user.getAuthToken(), POD, today, torteVan, new ReignCloudCallback() {
            public void onSuccess() { put.set(Boolean.TRUE); }
            public void onError(APIErrorType error) { put.set(error); }
        });
        // Either callback sets the reference; a failure shows up as its APIErrorType in the
        // assertion.
        assertEquals(Boolean.TRUE, TestSupport.await(put));
        // This device has none of it.
        DataServiceLayer.deleteProgress(mApp, start.minusDays(1), DateTime.now());
        JaybirdApplication.removeTorteVan();

        // Started without drainStartedServices, so nextService below skips whatever the dashboard
        // queued before the download service.
        Start.start(DashboardActivity.class, new Intent(mApp, DashboardActivity.class));
        Intent download = nextService(DownloadCloudDataService.class);
        // startCommand hands the queued intent to the service built here, as a system start would.
        Robolectric.buildIntentService(DownloadCloudDataService.class, download).create().startCommand(0, 1);
        // Its answers land on the main thread; data_updated comes with the last but one.
        for (int i = 0; i < 100 && !broadcast("com.quarinia.reign.data_updated"); i++) {
            idle();
        }
        idle();

        // The range opens one second before start, so the epoch stamped exactly at start is
        // counted: 90 in all.
        assertEquals(90, DataServiceLayer.countProgress(mApp, start.minusSeconds(1), DateTime.now()));
        // nextService fails the test unless the download has started an analysis.
        nextService(DataAnalysisService.class);
        assertEquals(64, DataServiceLayer.loadLatestGoZoneInfo(mApp).getGoZoneScore());
        ActivityGoalRecommendation goal = DataServiceLayer.loadLastActivityGoalRecommendation(mApp);
        // 420 and 380 come from the cloud TorteVan record, not from the local recommendation of
        // 321 made before the upload.
        assertEquals(420, goal.getRecommendedActivityGoal());
        assertEquals(380, goal.getDefaultActivityGoal());
        assertEquals(state, JaybirdApplication.getTorteVan().getTorteVanDB());
    }

    // Helpers

    /** A signed-in user whose paired band's pod is registered with the cloud (pairing's result). */
    static User userWithPod(String email) throws Exception {
        User user = TestSupport.signedInUser(email, "Secret123");
        // Wake three hours ago, so that the day's start is the same whenever the test runs.
        int wake = DateTime.now().minusHours(3).getSecondOfDay();
        // Bed time is wake minus the optimal sleep, wrapped into 0 to 86399; Java's % keeps the
        // sign, so with wake 7200 and a sleep of 28800 the first % gives -21600, adding 86400
        // gives 64800, and the last % leaves it.
        user.setBedTime(((wake - user.getOptimalSleepAmount()) % 86400 + 86400) % 86400);
        user.setPodMAC(POD);
        DataServiceLayer.saveUser(RuntimeEnvironment.getApplication(), user);
        final AtomicReference<Object> added = new AtomicReference<>();
        // Registers POD for this user in the cloud stub; the error callback stores the
        // APIErrorType, so the assertion reports it.
        new JaybirdAPIClient(user).addUserPod("self", user.getAuthToken(), POD, new ReignCloudCallback() {
            public void onSuccess() { added.set(Boolean.TRUE); }
            public void onError(APIErrorType error) { added.set(error); }
        });
        assertEquals(Boolean.TRUE, TestSupport.await(added));
        return user;
    }

    /** Stores epochs and their eras' strides as the band's sync does: walking first, then sitting. */
    static List<Progress> storeSyncedEpochs(DateTime start, int count) {
        List<Progress> epochs = new ArrayList<>();
        List<Strides> strides = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // count / 2 rounds down, so an odd count has one more sitting epoch than walking ones.
            boolean walking = i < count / 2;
            Progress epoch = new Progress();
            epoch.setActivity(walking ? 1 : 7);
            epoch.setIntensity(walking ? 40 : 0);
            epoch.setDuration(10f);
            // Epochs are 10 s apart, matching their 10 s duration, so they join without gaps.
            epoch.setDate(start.plusSeconds(10 * i));
            epochs.add(epoch);
            // One Strides entry per 15 epochs, stamped at the era's first epoch; its steps depend
            // only on whether that first epoch walks, so with 90 epochs the era at i = 30 covers
            // walking epochs 30 to 44 and the one at 45 is all sitting.
            if (i % 15 == 0) {
                strides.add(new Strides(epoch.getDate(), walking ? 300 : 0, 0));
            }
        }
        DataServiceLayer.saveProgress(RuntimeEnvironment.getApplication(), epochs);
        DataServiceLayer.saveStridesList(RuntimeEnvironment.getApplication(), strides);
        // The returned list is the one saved, so callers can upload the same epochs to the cloud.
        return epochs;
    }

    static List<ReignCloudEpoch> cloudEpochs(User user, DateTime start) throws Exception {
        final AtomicReference<List<ReignCloudEpoch>> found = new AtomicReference<>();
        // The API takes seconds since the epoch, so both bounds are milliseconds divided by 1000;
        // the window ends now.
        new JaybirdAPIClient(user).getUserEpochs(start.getMillis() / 1000, DateTime.now().getMillis() / 1000,
                user.getAuthToken(), new ReignCloudEpochCallback() {
            public void onGetEpochSuccess(List<ReignCloudEpoch> epochs) { found.set(epochs); }
            // On failure callers get an empty list rather than the error type.
            public void onGetEpochError(APIErrorType error) { found.set(new ArrayList<ReignCloudEpoch>()); }
        });
        return TestSupport.await(found);
    }

    /** Runs the analysis service that the sync-complete broadcast started, as Android would. */
    static void runDataAnalysisService() throws Exception {
        // nextService pops started services up to the analysis one, discarding any others queued
        // before it.
        Intent intent = nextService(DataAnalysisService.class);
        // create().get() gives the service instance, and onStartCommand gets the same intent that
        // was taken from the queue.
        Robolectric.buildIntentService(DataAnalysisService.class, intent).create().get().onStartCommand(intent, 0, 1);
        // The service's worker thread ends with data_analysis_complete.
        for (int i = 0; i < 400 && !broadcast("com.quarinia.reign.data_analysis_complete"); i++) {
            Thread.sleep(25);
        }
        // Runs the main-thread work queued by the time the broadcast was seen.
        idle();
    }

    /**
     * True if any broadcast sent so far had this action; the list keeps earlier broadcasts, so a
     * match from an earlier send of the same action counts too.
     */
    static boolean broadcast(String action) {
        // A synchronized list that the service's worker thread adds to: read it under its lock.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        synchronized (sent) {
            for (Intent intent : sent) {
                if (action.equals(intent.getAction())) {
                    return true;
                }
            }
        }
        return false;
    }

    static Intent nextService(Class<?> service) {
        Intent intent;
        // Each call removes one intent from the queue, so services of other classes popped here
        // are gone for later nextService calls; intents without a component are skipped too.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        // Reached when the queue runs dry without a match.
        throw new AssertionError(service.getSimpleName() + " was not started");
    }

    static void drainStartedServices() {
        // Pops until the queue returns null, leaving it empty.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // skip
        }
    }

    static void idle() throws InterruptedException {
        // Ten rounds of a 20 ms real sleep, giving other threads time to post, then running all
        // pending main-looper work: about 200 ms per call.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
