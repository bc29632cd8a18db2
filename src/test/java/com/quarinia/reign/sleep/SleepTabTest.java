/*
 * Runs the sleep feature end to end under Robolectric. setUp signs in a user whose bedtime was
 * nine hours ago and stores ten-second epochs: an hour awake, eight hours asleep, then awake until
 * five minutes ago. It then broadcasts sync completion and runs the analysis service started in
 * response until that service broadcasts completion. The test checks the one stored night against
 * the dashboard's second pager page, moves its bedtime later through the edit dialog's pickers,
 * and deletes it. After each change it waits for a data-updated broadcast before re-reading the
 * store and the views.
 */
package com.quarinia.reign.sleep;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.R;
import com.quarinia.reign.Start;
import com.quarinia.reign.TestSupport;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.data.analysis.DataAnalysisService;
import com.quarinia.reign.data.api.objects.SleepData;
import com.quarinia.reign.data.db.DataServiceLayer;
import com.quarinia.reign.data.models.Progress;
import com.quarinia.reign.data.models.Sleep;
import com.quarinia.reign.enums.ActivityType;
import com.quarinia.reign.helpers.DateHelpers;
import com.quarinia.reign.stubs.CloudServer;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sleep tab: a night that the analysis finds after a sync shows on it; the user edits and deletes it. */
@RunWith(RobolectricTestRunner.class)
public class SleepTabTest {
    private final CloudServer mCloud = new CloudServer();
    private Application mApp;
    private DateTime mBed;

    @Before
    public void setUp() throws Exception {
        // Starts the stub cloud server and stores what start() returns as the reign.endpoint
        // system property; tearDown stops the server after each test.
        System.setProperty("reign.endpoint", mCloud.start());
        mApp = RuntimeEnvironment.getApplication();
        // Sets the 12-hour clock, which matches the test's picker values below: a 1-12 hour picker
        // plus an AM/PM picker.
        Settings.System.putString(mApp.getContentResolver(), Settings.System.TIME_12_24, "12");
        DateTime now = DateTime.now();
        // Bedtime is nine hours before now, cut to the whole minute; for example, now 07:42:31
        // gives 22:42:00 the previous day, so the eight sleep hours end at 06:42.
        mBed = now.minusHours(9).withSecondOfMinute(0).withMillisOfSecond(0);
        User user = TestSupport.signedInUser("sleeper@example.com", "secret12");
        // The bedtime is stored as seconds since midnight: 22:42 gives 22*3600 + 42*60 = 81720.
        user.setBedTime(mBed.getSecondOfDay());
        DataServiceLayer.saveUser(mApp, user);
        JaybirdApplication.setUser(user);

        // The synced epochs: an hour up, eight hours asleep, then up again.
        List<Progress> epochs = new ArrayList<>();
        // Epochs run from one hour before bed, in ten-second steps, to five minutes before now:
        // (10 h - 5 min) / 10 s = 3570 epochs, of which 2880 are asleep.
        for (DateTime t = mBed.minusHours(1); t.isBefore(now.minusMinutes(5)); t = t.plusSeconds(10)) {
            // Sleep covers the half-open range [mBed, mBed + 8 h): the epoch exactly at mBed is
            // asleep, and the one exactly eight hours later is not.
            boolean asleep = !t.isBefore(mBed) && t.isBefore(mBed.plusHours(8));
            Progress epoch = new Progress();
            epoch.setDate(t);
            epoch.setDuration(10);
            epoch.setActivity(asleep ? ActivityType.SLEEP.getValue() : ActivityType.SEDENTARY.getValue());
            epoch.setIntensity(asleep ? 0 : 5);
            epochs.add(epoch);
        }
        DataServiceLayer.saveProgress(mApp, epochs);

        // The end of a sync starts the analysis service; it runs as the host runs it.
        mApp.sendBroadcast(new Intent("com.quarinia.reign.reign_sync_complete"));
        // Idles the main looper so the broadcast is delivered, and any service its receivers start
        // is recorded on the shadow application.
        shadowOf(Looper.getMainLooper()).idle();
        Intent analysis;
        // Takes started-service intents in order and skips any that are not for
        // DataAnalysisService; if none is left, getNextStartedService returns null and the
        // condition throws on null.
        do {
            analysis = shadowOf(mApp).getNextStartedService();
        } while (analysis.getComponent() == null
                || !analysis.getComponent().getClassName().equals(DataAnalysisService.class.getName()));
        // Registered before the service runs, so its completion broadcast is recorded.
        AtomicReference<Intent> analysed = expect("com.quarinia.reign.data_analysis_complete");
        // Robolectric only records started services, so the test builds the IntentService itself
        // and delivers the captured intent with start id 1.
        Robolectric.buildIntentService(DataAnalysisService.class, analysis).create().get().onStartCommand(analysis, 0, 1);
        TestSupport.await(analysed);
    }

    @After
    public void tearDown() {
        mCloud.stop();
    }

    /**
     * Registers a receiver for one action and returns the reference it fills with the latest
     * matching intent; the reference stays null until such a broadcast is sent. A receiver is
     * never unregistered, so each call adds one more.
     */
    private AtomicReference<Intent> expect(String action) {
        final AtomicReference<Intent> received = new AtomicReference<>();
        mApp.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.set(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    private List<Sleep> stored() {
        // The range starts two hours before bed, an hour before the first epoch, and ends now, so
        // it covers the whole synthetic night and its edits.
        return DataServiceLayer.loadSleepPeriods(mApp, mBed.minusHours(2), DateTime.now());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static NumberPicker picker(Dialog dialog, int id) {
        return (NumberPicker) dialog.findViewById(id);
    }

    /** Asserts that the tab's details show this sleep. */
    private void assertShown(Activity dashboard, Sleep sleep) {
        // The total sleep duration is in seconds and is turned into milliseconds for the Period;
        // for example, 27900 s gives 7 hours and 45 minutes.
        Period slept = new Period((long) (sleep.getTotalSleepDuration() * 1000));
        assertEquals(String.valueOf(slept.getHours()), text(dashboard, R.id.sleep_grid_sleep_hours));
        assertEquals(String.valueOf(slept.getMinutes()), text(dashboard, R.id.sleep_grid_sleep_min));
        assertEquals(DateHelpers.formatTime12or24(sleep.getStart(), mApp), text(dashboard, R.id.sleep_grid_bed));
        assertEquals(DateHelpers.formatTime12or24(sleep.getEnd(), mApp), text(dashboard, R.id.sleep_grid_wake));
    }

    @Test
    public void nightShowsOnTheTabAndIsEditedAndDeleted() throws Exception {
        List<Sleep> sleeps = stored();
        assertEquals(1, sleeps.size());
        Sleep night = sleeps.get(0);
        // Sleep plus awake time must be within 300 s of eight hours, which leaves room for where
        // the analysis puts the night's edges.
        assertTrue(Math.abs(night.getTotalSleepAndAwakeDuration() - 8 * 3600) < 300);

        Activity dashboard = Start.launch();
        ((ViewPager) dashboard.findViewById(R.id.dashboard_view_pager)).setCurrentItem(1);
        Start.follow(dashboard);
        assertShown(dashboard, night);
        assertTrue(text(dashboard, R.id.sleep_category_sleep_time).startsWith("7 hrs"));
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.graph_sleep).getVisibility());
        assertEquals("08:00", text(dashboard, R.id.ideal_sleep_time));
        // The 30-day trend draws the night rather than placeholder data.
        assertEquals(1, ((ViewGroup) dashboard.findViewById(R.id.sleep_trend_chart_container)).getChildCount());
        assertEquals(View.INVISIBLE, dashboard.findViewById(R.id.sleep_trend_chart_no_data_text).getVisibility());
        // This is the recommendation before the edit; the score after the edit must differ from
        // it.
        SleepData recommendation = DataServiceLayer.loadLastSleepRecommendation(mApp);

        // Bedtime half an hour later.
        dashboard.findViewById(R.id.sleep_grid_edit_sleep).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        DateTime newBed = night.getStart().plusMinutes(30);
        // Maps a 0-23 hour to the 1-12 hour picker: 0 gives 12, 12 gives 12, 13 gives 1, and 23
        // gives 11.
        picker(dialog, R.id.edit_sleep_start_hours).setValue((newBed.getHourOfDay() + 11) % 12 + 1);
        picker(dialog, R.id.edit_sleep_start_minutes).setValue(newBed.getMinuteOfHour());
        // Gives 0 for hours 0-11 and 1 for hours 12-23, which is the value set on the AM/PM
        // picker.
        picker(dialog, R.id.edit_sleep_start_am_pm).setValue(newBed.getHourOfDay() / 12);
        // Registered before the save click, so a broadcast sent during the click is not missed.
        AtomicReference<Intent> updated = expect("com.quarinia.reign.data_updated");
        dialog.findViewById(R.id.edit_sleep_save_button).performClick();
        TestSupport.await(updated);
        Start.follow(dashboard);
        sleeps = stored();
        assertEquals(1, sleeps.size());
        Sleep edited = sleeps.get(0);
        assertEquals(newBed.getMinuteOfDay(), edited.getStart().getMinuteOfDay());
        // A bedtime 30 minutes later must remove more than 25 minutes of sleep; the 5-minute
        // margin allows for the period's edges.
        assertTrue(edited.getTotalSleepDuration() < night.getTotalSleepDuration() - 25 * 60);
        assertShown(dashboard, edited);
        // The recommendation is looked up by the edited night's wake time and must exist with a
        // changed score.
        SleepData changed = DataServiceLayer.loadSleepRecommendationForWakeTime(mApp, edited.getEnd());
        assertNotNull(changed);
        assertNotEquals(recommendation.getSleepScore(), changed.getSleepScore());

        // Delete it.
        dashboard.findViewById(R.id.sleep_grid_edit_sleep).performClick();
        // A fresh receiver for the delete; the one from the edit still holds its earlier intent.
        updated = expect("com.quarinia.reign.data_updated");
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_sleep_delete).performClick();
        TestSupport.await(updated);
        Start.follow(dashboard);
        assertEquals(0, stored().size());
        // With no sleep stored, the hours field shows 0 and the bedtime field is hidden.
        assertEquals("0", text(dashboard, R.id.sleep_grid_sleep_hours));
        assertEquals(View.INVISIBLE, dashboard.findViewById(R.id.sleep_grid_bed).getVisibility());
        // With no sleep the editor offers the user's optimal amount (8 h) before now.
        dashboard.findViewById(R.id.sleep_grid_edit_sleep).performClick();
        // Computed after the dialog opens; it matches the picker unless the hour changes between
        // the two moments.
        DateTime placeholder = DateTime.now().minusHours(8);
        assertEquals((placeholder.getHourOfDay() + 11) % 12 + 1, picker(ShadowDialog.getLatestDialog(), R.id.edit_sleep_start_hours).getValue());
    }
}
