package com.quarinia.reign.band;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.R;
import com.quarinia.reign.activity.settings.AboutActivity;
import com.quarinia.reign.activity.settings.LedSettingsActivity;
import com.quarinia.reign.communications.BluetoothOperations.HeartRateStreamRunnerBase;
import com.quarinia.reign.data.db.DataServiceLayer;
import com.quarinia.reign.data.models.Progress;
import com.quarinia.reign.data.models.Strides;
import com.quarinia.reign.stubs.CloudServer;
import com.quarinia.reign.stubs.ShadowNativeECG;
import com.quarinia.reign.stubs.StandInBand;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The band jobs, each started as the app starts it and run through HardwareBcReignService against
 * the stand-in band.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeECG.class)
public class BandTest {
    private static final long MINUTE = 60000;

    private Application mApp;
    private StandInBand mBand;
    private CloudServer mCloud;

    @Before
    public void setUp() throws Exception {
        mCloud = new CloudServer();
        System.setProperty("reign.endpoint", mCloud.start());
        mApp = RuntimeEnvironment.getApplication();
        mBand = StandInBand.install(mApp);
    }

    @After
    public void tearDown() {
        mBand.runUntilIdle(MINUTE);
        mCloud.stop();
    }

    private Intent sent(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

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
        assertEquals(0, mBand.erasHeld());
    }

    @Test
    public void ledLevelIsSetAndReadBack() {
        mBand.pair().ledConfiguration = 1;
        LedSettingsActivity activity = Robolectric.buildActivity(LedSettingsActivity.class).setup().get();
        final SwitchCompat goal = (SwitchCompat) activity.findViewById(R.id.goal_switch);
        final SwitchCompat time = (SwitchCompat) activity.findViewById(R.id.time_switch);
        mBand.runUntil(MINUTE, new StandInBand.Until() {
            @Override
            public boolean done() {
                return goal.isEnabled();
            }
        });
        assertTrue(time.isChecked());
        assertFalse(goal.isChecked());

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
    public void swimmingDetectionIsSetAndReadBack() {
        mBand.pair();

        mApp.sendBroadcast(new Intent("com.quarinia.reign.set_swimming_detection").putExtra("swimming_detection", true));

        assertTrue(waitFor("com.quarinia.reign.swimming_detection_result"));
        assertTrue(mBand.swimmingDetection);
        assertTrue(sent("com.quarinia.reign.swimming_detection_result").getBooleanExtra("swimming_detection", false));
    }

    @Test
    public void firmwareVersionIsReadFromTheBand() {
        mBand.pair().firmwareVersion = new int[]{3, 9, 2};
        JaybirdApplication.currentLocalFirmware = "";
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

        assertTrue(waitFor("com.quarinia.reign.firmware_version_received"));
        assertEquals("v3.9.2", ((TextView) activity.findViewById(R.id.app_fw_version)).getText().toString());
    }

    @Test
    public void goalIsWrittenToTheBandAfterAnalysis() {
        mBand.pair();

        mApp.sendBroadcast(new Intent("com.quarinia.reign.reign_sync_complete"));

        assertTrue(waitFor("com.quarinia.reign.update_band_goal"));
        mBand.runUntilIdle(MINUTE);
        Intent goal = sent("com.quarinia.reign.update_band_goal");
        assertEquals(goal.getIntExtra("activity_goal", -1), mBand.todayGoal);
        assertEquals(goal.getIntExtra("tomorrow_activity_goal", -1), mBand.tomorrowGoal);
        assertTrue(mBand.todayGoal > 0);
    }

    @Test
    public void heartRateStreamGivesTheHeartRate() {
        mBand.pair().heartRate = 75;

        mApp.sendBroadcast(new Intent("com.quarinia.reign.initiate_go_zone_test")
                .putExtra("go_zone_test_type", HeartRateStreamRunnerBase.TestType.HEART_RATE));

        assertTrue(mBand.runUntil(MINUTE, new StandInBand.Until() {
            @Override
            public boolean done() {
                Intent hr = sent("com.quarinia.reign.hr_data");
                return hr != null && hr.getIntExtra("com.quarinia.reign.hr_data", 0) == 75;
            }
        }));
        // The test ends once the band loses skin contact
        mBand.skinContact = false;
        assertTrue(waitFor("com.quarinia.reign.end_go_zone_test_error"));
        mBand.runUntilIdle(MINUTE);
        assertFalse(mBand.isConnected());
    }
}
