/*
 * Robolectric tests of the settings list and the screens it opens, using the same server and band
 * setup as the other screen tests. They also keep the signed-in User, so its token can read cloud
 * state back. Rows are found by preference key in the list adapter and clicked through the
 * ListView, the same way a user's tap goes, and the started screen is read back from the shadow
 * activity. Steps that depend on the cloud poll with short sleeps and looper idling, because their
 * callbacks arrive off the main thread. ScreensTest reuses awaitDialog.
 */
package com.quarinia.reign.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarinia.reign.Constants;
import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.R;
import com.quarinia.reign.Start;
import com.quarinia.reign.TestSupport;
import com.quarinia.reign.activity.settings.AboutActivity;
import com.quarinia.reign.activity.settings.BedtimeSettingsActivity;
import com.quarinia.reign.activity.settings.LedSettingsActivity;
import com.quarinia.reign.activity.settings.LicensesActivity;
import com.quarinia.reign.activity.settings.PairingActivity;
import com.quarinia.reign.activity.settings.SettingsActivity;
import com.quarinia.reign.activity.user.activities.UserCreationActivity;
import com.quarinia.reign.activity.user.activities.UserGoalActivity;
import com.quarinia.reign.activity.user.activities.UserProfileActivity;
import com.quarinia.reign.api.JaybirdAPIClient;
import com.quarinia.reign.api.callbacks.ReignCloudUserInfoCallback;
import com.quarinia.reign.api.objects.ReignCloudUser;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.data.api.datasource.tortevan.TorteVanDataSource;
import com.quarinia.reign.enums.APIErrorType;
import com.quarinia.reign.stubs.CloudServer;
import com.quarinia.reign.stubs.ShadowNativeECG;
import com.quarinia.reign.stubs.StandInBand;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The settings: each entry, the swimming checkbox through the band, the engine reset, bedtime, about. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeECG.class)
public class SettingsTest {
    private static final long MINUTE = 60000;

    private final CloudServer mCloud = new CloudServer();
    private Application mApp;
    private StandInBand mBand;
    /**
     * The signed-in user, whose auth token is reused to read the profile back from the cloud.
     */
    private User mUser;

    @Before
    public void setUp() throws Exception {
        System.setProperty("reign.endpoint", mCloud.start());
        mApp = RuntimeEnvironment.getApplication();
        mBand = StandInBand.install(mApp);
        mUser = TestSupport.signedInUser("ada@example.com", "secret12");
    }

    @After
    public void tearDown() {
        mBand.runUntilIdle(MINUTE);
        mCloud.stop();
    }

    /** The settings row with this key. */
    private static Preference row(Activity settings, String key) {
        // Preferences sit in the activity's standard list, and any list items that are not
        // preferences are skipped.
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                return (Preference) item;
            }
        }
        // Fails the test naming the missing key; the return only satisfies Java's rule that the
        // method returns a value, since fail throws.
        fail("no settings row " + key);
        return null;
    }

    /** Taps the settings row with this key, as the user does, and gives the screen it starts. */
    private static Intent tap(Activity settings, String key) {
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        Preference row = row(settings, key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches by identity against the row found above, then clicks at its adapter position
            // with its item id, as a user's tap would.
            if (list.getAdapter().getItem(i) == row) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
            }
        }
        // Idling lets the click's posted work run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric gives null here if the tap started nothing.
        return shadowOf(settings).getNextStartedActivity();
    }

    /** Lets the app's network callbacks land until a dialog other than a progress one and before shows. */
    static AlertDialog awaitDialog(AlertDialog before) throws InterruptedException {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // Waits at most 400 × 25 ms = 10 s, and keeps waiting while the latest dialog is the
        // earlier one or a progress dialog. On timeout it returns whatever is latest, which may be
        // the earlier dialog or null.
        for (int i = 0; i < 400 && (latest == before || latest instanceof ProgressDialog); i++) {
            // The sleep gives background network threads time to finish, and the looper then runs
            // the callbacks they posted.
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            latest = ShadowAlertDialog.getLatestAlertDialog();
        }
        return latest;
    }

    private static Activity settings() {
        return Start.start(SettingsActivity.class, new Intent());
    }

    @Test
    public void eachEntryOpensItsScreen() {
        Activity settings = settings();
        // Pairs each row key with the activity class its tap must start.
        Object[][] entries = {
                {"settings_profile", UserProfileActivity.class},
                {"settings_account_settings", UserCreationActivity.class},
                {"settings_change_activity_goal", UserGoalActivity.class},
                {"settings_change_bedtime", BedtimeSettingsActivity.class},
                {"settings_pod_leds", LedSettingsActivity.class},
                {"settings_pairing", PairingActivity.class},
                {"settings_about", AboutActivity.class}};
        for (Object[] entry : entries) {
            Intent intent = tap(settings, (String) entry[0]);
            // Each intent must name the expected class, and the screen it starts must not finish
            // itself at once.
            assertEquals(((Class<?>) entry[1]).getName(), intent.getComponent().getClassName());
            Activity screen = Start.start((Class<?>) entry[1], intent);
            assertFalse(screen.isFinishing());
        }
    }

    @Test
    public void swimmingCheckboxShowsAndSetsTheBandsFlag() {
        // The band reports swimming detection as on, and the checkbox must reflect this once the
        // band answers.
        mBand.pair().swimmingDetection = true;
        Activity settings = settings();
        final Preference swimming = row(settings, "settings_swimming_detection");
        // The row being enabled is taken as the sign that the band has answered, and the same
        // check is reused after the tap.
        StandInBand.Until answered = new StandInBand.Until() {
            @Override
            public boolean done() {
                return swimming.isEnabled();
            }
        };
        assertTrue(mBand.runUntil(MINUTE, answered));
        assertTrue(((CheckBoxPreference) swimming).isChecked());

        // Tapping flips the checkbox, and the new value goes to the band.
        tap(settings, "settings_swimming_detection");

        assertTrue(mBand.runUntil(MINUTE, answered));
        // Both sides are checked: the band's own flag and the checkbox.
        assertFalse(mBand.swimmingDetection);
        assertFalse(((CheckBoxPreference) swimming).isChecked());
    }

    @Test
    public void resetStartsTheRecommendationEngineAfresh() {
        TorteVanDataSource learned = JaybirdApplication.getTorteVan();
        // Gives the engine some learned state and backs it up, so the reset has both an instance
        // and a backup to clear.
        learned.updateSleepBedtime(45);
        JaybirdApplication.backupTorteVan();
        Activity settings = settings();

        tap(settings, "settings_reset_pod_ra");
        // Confirms the reset in its dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A new engine instance and no backup entry show that the reset replaced both.
        assertNotSame(learned, JaybirdApplication.getTorteVan());
        assertFalse(mApp.getSharedPreferences(Constants.RA_BACKUP_SETTINGS_FILE, 0).contains(Constants.RA_BACKUP_USER_DB));
    }

    @Test
    public void bedtimeChangeReachesTheCloud() throws Exception {
        Activity bedtime = Start.start(BedtimeSettingsActivity.class, new Intent());
        // 23:00 is the bedtime this screen shows for the new user before any change.
        assertEquals("23:00", ((TextView) bedtime.findViewById(R.id.tv_button_bed_time_selection)).getText().toString());

        bedtime.findViewById(R.id.tv_button_bed_time).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 22:30 is picked and confirmed, and the bar's right button then saves it.
        picker.updateTime(22, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        bedtime.findViewById(R.id.button_bar_right_button).performClick();

        // Polls for up to 10 s for the screen to close, which the test requires once the save has
        // gone through.
        for (int i = 0; i < 400 && !bedtime.isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(bedtime.isFinishing());
        final AtomicReference<ReignCloudUser> cloud = new AtomicReference<>();
        // Reads the profile back with the user's token; on error it stores an empty
        // ReignCloudUser, so the wait still ends.
        new JaybirdAPIClient().getUserInfo("self", mUser.getAuthToken(), new ReignCloudUserInfoCallback() {
            public void onGetUserSuccess(ReignCloudUser user) { cloud.set(user); }
            public void onGetUserError(APIErrorType error) { cloud.set(new ReignCloudUser()); }
        });
        // Average bedtime is in seconds after midnight: 22 × 3600 + 30 × 60 = 81000.
        assertEquals(22 * 3600 + 30 * 60, TestSupport.await(cloud).getProfile().getAverageBedtime());
    }

    @Test
    public void bedtimeThatCannotBeSentKeepsTheScreenOpen() throws Exception {
        // With the server stopped, saving must show the no-internet dialog and leave the screen
        // open.
        mCloud.stop();
        Activity bedtime = Start.start(BedtimeSettingsActivity.class, new Intent());

        bedtime.findViewById(R.id.button_bar_right_button).performClick();

        assertEquals(bedtime.getString(R.string.no_internet_dialog),
                shadowOf(awaitDialog(null)).getMessage().toString());
        assertFalse(bedtime.isFinishing());
    }

    @Test
    public void aboutShowsTheAppVersionAndOpensTheLicenses() {
        Activity about = Start.start(AboutActivity.class, new Intent());

        assertEquals("1.2.4", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
        about.findViewById(R.id.oss_licenses).performClick();
        Intent licenses = shadowOf(about).getNextStartedActivity();
        assertEquals(LicensesActivity.class.getName(), licenses.getComponent().getClassName());
        WebView page = (WebView) Start.start(LicensesActivity.class, licenses).findViewById(R.id.licenses_web_view);
        // Only the end of the loaded address is checked.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("Licenses.html"));
    }
}
