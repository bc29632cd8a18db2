package com.quarinia.reign.band;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.R;
import com.quarinia.reign.Start;
import com.quarinia.reign.TestSupport;
import com.quarinia.reign.activity.dashboard.DashboardActivity;
import com.quarinia.reign.activity.settings.AboutActivity;
import com.quarinia.reign.activity.settings.LedSettingsActivity;
import com.quarinia.reign.activity.settings.PairingActivity;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.communications.Broadcasts;
import com.quarinia.reign.communications.BluetoothOperations.HeartRateStreamRunnerBase;
import com.quarinia.reign.data.db.DataServiceLayer;
import com.quarinia.reign.data.models.Progress;
import com.quarinia.reign.data.models.Strides;
import com.quarinia.reign.stubs.CloudServer;
import com.quarinia.reign.stubs.FirmwareServer;
import com.quarinia.reign.stubs.ShadowNativeECG;
import com.quarinia.reign.stubs.StandInBand;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The band jobs, each started as the app starts it and run through HardwareBcReignService against
 * the stand-in band.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeECG.class)
public class BandTest {
    /**
     * Milliseconds in a minute, the limit passed to every runUntil and runUntilIdle here.
     */
    private static final long MINUTE = 60000;

    @Rule
    public final TemporaryFolder mFolder = new TemporaryFolder();

    private Application mApp;
    private StandInBand mBand;
    private CloudServer mCloud;
    private String mCloudUrl;

    @Before
    public void setUp() throws Exception {
        mCloud = new CloudServer();
        mCloudUrl = mCloud.start();
        System.setProperty("reign.endpoint", mCloudUrl);
        TestSupport.newProcess();
        mApp = RuntimeEnvironment.getApplication();
        // The installed band is the one every test pairs, configures and steps.
        mBand = StandInBand.install(mApp);
    }

    @After
    public void tearDown() {
        mBand.runUntilIdle(MINUTE);
        mCloud.stop();
    }

    private Intent sent(String action) {
        Intent last = null;
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        // The list is locked while it is walked, because band jobs can add broadcasts to it
        // meanwhile.
        synchronized (sent) {
            for (Intent intent : sent) {
                if (action.equals(intent.getAction())) {
                    last = intent;
                }
            }
        }
        // Returns the newest matching broadcast, or null if none was sent.
        return last;
    }

    /**
     * True once the action has been broadcast, and false if the MINUTE limit passes first.
     */
    private boolean waitFor(final String action) {
        return mBand.runUntil(MINUTE, new StandInBand.Until() {
            @Override
            public boolean done() {
                return sent(action) != null;
            }
        });
    }

    @Test
    public void syncWritesTheBandsActivityIntoTheDatabase() {
        // The two eras come back as two Strides, their second and third numbers being the walk and
        // run counts; the values after each era's first five numbers, four and two of them, make
        // the six Progress epochs.
        mBand.pair()
                .addEra(0, 120, 30, 0, 0, 0x13, 0x25, 0x25, 0x70)
                .addEra(2, 15, 0, 0, 0, 0x81, 0x81);

        mApp.sendBroadcast(new Intent("com.quarinia.reign.initiate_sync"));

        assertTrue(waitFor("com.quarinia.reign.reign_sync_complete"));
        List<Strides> strides = DataServiceLayer.loadStrides(mApp, DateTime.now().minusHours(1), DateTime.now());
        assertEquals(2, strides.size());
        assertEquals(120, strides.get(0).getWalk());
        assertEquals(30, strides.get(0).getRun());
        assertEquals(15, strides.get(1).getWalk());
        List<Progress> epochs = DataServiceLayer.loadProgress(mApp, DateTime.now().minusHours(1), DateTime.now());
        assertEquals(6, epochs.size());
        assertEquals(1, epochs.get(0).getActivity());
        assertEquals(3, epochs.get(0).getIntensity());
        assertEquals(8, epochs.get(5).getActivity());
        mBand.runUntilIdle(MINUTE);
        // After the run, the band holds no eras.
        assertEquals(0, mBand.erasHeld());
    }

    @Test
    public void syncReportsWhyItFindsNoActivity() {
        // With no band paired, the sync reports NO_REIGN_PAIRED.
        mApp.sendBroadcast(new Intent("com.quarinia.reign.initiate_sync"));
        assertTrue(waitFor(Broadcasts.NO_REIGN_PAIRED));

        mBand.pair().inRange = false;
        mApp.sendBroadcast(new Intent("com.quarinia.reign.initiate_sync"));
        // Since sent searches every broadcast so far, each stage waits for a different action, so
        // an earlier outcome cannot satisfy a later wait.
        assertTrue(waitFor(Broadcasts.REIGN_NOT_FOUND));

        mBand.inRange = true;
        mApp.sendBroadcast(new Intent("com.quarinia.reign.initiate_sync"));
        assertTrue(waitFor("com.quarinia.reign.sync_complete_no_data"));
        mBand.runUntilIdle(MINUTE);
        // After an idle run, the full sync-complete broadcast has still never been sent, so an
        // empty sync ends only in the no-data broadcast.
        assertNull(sent("com.quarinia.reign.reign_sync_complete"));
    }

    @Test
    public void pairingSavesTheBandAndRegistersItWithTheCloud() throws Exception {
        final User user = TestSupport.signedInUser("ada@example.com", "secret12");
        // The permission is granted up front so pairing can run without a permission prompt.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

        Start.start(PairingActivity.class, new Intent());

        assertTrue(mBand.runUntil(MINUTE, new StandInBand.Until() {
            @Override
            public boolean done() {
                return podRegistered(user);
            }
        }));
        // The paired address is kept in the library's shared preferences under the key read here.
        assertEquals(StandInBand.ADDRESS, mApp.getSharedPreferences("bc_reign_lib_dat", 0)
                .getString("bc_reign_paired_device_address", null));
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle);
        assertEquals(mApp.getString(R.string.settings_pair_reign_successful_title), title.getText().toString());
    }

    /** Whether the stand-in cloud knows the band as one of the user's pods. */
    private boolean podRegistered(User user) {
        // The pod's id is the band's address with its colons removed; a 200 answer for a
        // one-millisecond epoch window, sent with the user's bearer token, counts as registered.
        try {
            HttpURLConnection pod = (HttpURLConnection) new URL(mCloudUrl + "/v2/raw/epochs/"
                    + StandInBand.ADDRESS.replace(":", "") + "?minTime=0&maxTime=1").openConnection();
            pod.setRequestProperty("Authorization", "Bearer " + user.getAuthToken());
            return pod.getResponseCode() == 200;
        } catch (IOException e) {
            // The IOException is wrapped as unchecked because this method declares no checked
            // exceptions and is called from the runUntil condition.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void ledLevelIsSetAndReadBack() {
        mBand.pair().ledConfiguration = 1;
        LedSettingsActivity activity = Robolectric.buildActivity(LedSettingsActivity.class).setup().get();
        final SwitchCompat goal = (SwitchCompat) activity.findViewById(R.id.goal_switch);
        final SwitchCompat time = (SwitchCompat) activity.findViewById(R.id.time_switch);
        // The switches are read only once the goal switch is enabled; with the band set to 1, time
        // shows on and goal off.
        assertTrue(mBand.runUntil(MINUTE, new StandInBand.Until() {
            @Override
            public boolean done() {
                return goal.isEnabled();
            }
        }));
        assertTrue(time.isChecked());
        assertFalse(goal.isChecked());

        // Turning goal on leaves the band at 3, with both switches then checked.
        goal.performClick();

        assertTrue(mBand.runUntil(MINUTE, new StandInBand.Until() {
            @Override
            public boolean done() {
                return goal.isEnabled();
            }
        }));
        assertEquals(3, mBand.ledConfiguration);
        assertTrue(goal.isChecked());
        assertTrue(time.isChecked());
    }

    @Test
    public void firmwareVersionIsReadFromTheBand() {
        mBand.pair().firmwareVersion = new int[]{3, 9, 2};
        JaybirdApplication.currentLocalFirmware = "";
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

        assertTrue(waitFor("com.quarinia.reign.firmware_version_received"));
        // The band's three version numbers are shown joined by dots, with a leading v.
        assertEquals("v3.9.2", ((TextView) activity.findViewById(R.id.app_fw_version)).getText().toString());
    }

    @Test
    public void firmwareCheckReadsTheServersConfig() throws Exception {
        TestSupport.signedInUser("ada@example.com", "secret12");
        File folder = mFolder.getRoot();
        FirmwareServer server = new FirmwareServer();
        String url = server.start(folder);
        System.setProperty("reign.firmware.endpoint", url);
        // The config lists 3.8.1 at the top and two entries gated by MIN_CLIENT_VERSION_CODE; the
        // expected result is the 3.9.4 entry gated at 100, not the 4.0.0 entry gated at 200.
        write(folder, "android/android_config.json", "{\"VERSION_NUMBER_FILE\": \"" + url + "/fw/3.8.1.txt\", "
                + "\"VERSION_IMAGE_FILE\": \"\", \"VERSION_CSKEYS_FILE\": \"\", \"FW_VERSIONS\": ["
                + "{\"VERSION_NUMBER_FILE\": \"" + url + "/fw/4.0.0.txt\", \"MIN_CLIENT_VERSION_CODE\": 200},"
                + "{\"VERSION_NUMBER_FILE\": \"" + url + "/fw/3.9.4.txt\", \"MIN_CLIENT_VERSION_CODE\": 100}]}");
        write(folder, "fw/3.8.1.txt", "3.8.1\n");
        write(folder, "fw/3.9.4.txt", "3.9.4\n");
        write(folder, "fw/4.0.0.txt", "4.0.0\n");

        Start.start(DashboardActivity.class, new Intent());

        assertTrue(mBand.runUntil(MINUTE, new StandInBand.Until() {
            @Override
            public boolean done() {
                // Waits for the application's downloaded flag before reading the version, and
                // stops the server only after that.
                return JaybirdApplication.latestAvailableFirmwareDownloaded;
            }
        }));
        server.stop();
        assertArrayEquals(new Integer[]{3, 9, 4}, JaybirdApplication.latestAvailableFirmware);
    }

    @Test
    public void firmwareCheckReportsAFailedRequest() throws Exception {
        TestSupport.signedInUser("ada@example.com", "secret12");
        FirmwareServer server = new FirmwareServer();
        // The folder holds no config, so the server answers 404.
        System.setProperty("reign.firmware.endpoint", server.start(mFolder.getRoot()));

        Start.start(DashboardActivity.class, new Intent());

        assertTrue(mBand.runUntil(MINUTE, new StandInBand.Until() {
            @Override
            public boolean done() {
                // The failure shows only as this log line under the DashboardActivity tag, so the
                // wait scans the logs for it.
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DashboardActivity")) {
                    if ("Unable to retrieve Firmware".equals(item.msg)) {
                        return true;
                    }
                }
                return false;
            }
        }));
        server.stop();
    }

    private static void write(File folder, String path, String text) throws Exception {
        File file = new File(folder, path);
        // Parent folders are created first, because paths such as fw/3.9.4.txt name folders the
        // temporary root does not have yet.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    @Test
    public void goalIsWrittenToTheBandAfterAnalysis() {
        mBand.pair();

        // Announcing a completed sync is enough to start the analysis that writes the goals to the
        // band.
        mApp.sendBroadcast(new Intent("com.quarinia.reign.reign_sync_complete"));

        assertTrue(mBand.runUntil(MINUTE, new StandInBand.Until() {
            @Override
            public boolean done() {
                return mBand.todayGoal > 0;
            }
        }));
        Intent goal = sent("com.quarinia.reign.update_band_goal");
        // The defaults of -1 make an intent that lacks either extra fail these checks.
        assertEquals(goal.getIntExtra("activity_goal", -1), mBand.todayGoal);
        assertEquals(goal.getIntExtra("tomorrow_activity_goal", -1), mBand.tomorrowGoal);
    }

    @Test
    public void heartRateStreamGivesTheHeartRate() {
        mBand.pair().heartRate = 60;

        mApp.sendBroadcast(new Intent("com.quarinia.reign.initiate_go_zone_test")
                .putExtra("go_zone_test_type", HeartRateStreamRunnerBase.TestType.HEART_RATE));

        assertTrue(mBand.runUntil(MINUTE, new StandInBand.Until() {
            @Override
            public boolean done() {
                Intent hr = sent("com.quarinia.reign.hr_data");
                // The default of 0 means an hr_data intent without the extra never counts as a
                // match.
                return hr != null && hr.getIntExtra("com.quarinia.reign.hr_data", 0) == 60;
            }
        }));
        // The test ends once the band loses skin contact
        mBand.skinContact = false;
        assertTrue(waitFor("com.quarinia.reign.end_go_zone_test_error"));
        mBand.runUntilIdle(MINUTE);
        // The band ends up disconnected once the stream has stopped.
        assertFalse(mBand.isConnected());
    }
}
