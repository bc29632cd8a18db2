/*
 * Drives the dashboard activity under Robolectric against a local CloudServer stub and checks
 * where its screens lead: the share screen with its screenshot and preset text, the records dialog
 * after a sync whose analysis beats a day already in the cloud, the activities and links its
 * drawer and quick links start, and the token refresh after the cloud refuses a call. Each test
 * signs in a user with a registered pod through DataPathTest's helpers and opens the dashboard
 * through dashboard(). It then steps the main looper with DataPathTest.idle so that queued work
 * and callbacks have run before each assertion.
 */
package com.quarinia.reign.dashboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.quarinia.reign.FeedbackActivity;
import com.quarinia.reign.R;
import com.quarinia.reign.TestSupport;
import com.quarinia.reign.Start;
import com.quarinia.reign.activity.ShareActivity;
import com.quarinia.reign.activity.achievements.AchievementsActivity;
import com.quarinia.reign.activity.dashboard.DashboardActivity;
import com.quarinia.reign.activity.history.HistoryActivity;
import com.quarinia.reign.activity.settings.SettingsActivity;
import com.quarinia.reign.api.JaybirdAPIClient;
import com.quarinia.reign.api.objects.ReignCloudEpoch;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.communications.AchievementsService;
import com.quarinia.reign.data.db.DataServiceLayer;
import com.quarinia.reign.data.models.Progress;
import com.quarinia.reign.enums.APIErrorType;
import com.quarinia.reign.helpers.NavDrawerHelper;
import com.quarinia.reign.stubs.CloudServer;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard's own screens and dialogs: share, the new-records dialog and the drawer. */
@RunWith(RobolectricTestRunner.class)
public class DashboardScreensTest {
    /**
     * JUnit makes a new test instance per method, so each test gets its own stub, started in setUp
     * and stopped in tearDown; server state such as expired tokens does not carry from one test to
     * the next.
     */
    private final CloudServer mCloud = new CloudServer();
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        // The stub's start result is published as reign.endpoint after newProcess and before the
        // test body builds any activity or JaybirdAPIClient.
        System.setProperty("reign.endpoint", mCloud.start());
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        mCloud.stop();
    }

    @Test
    public void shareSendsTheTabScreenshotAndMessageToTheShareScreen() throws Exception {
        DataPathTest.userWithPod("cy@example.com");
        Activity dashboard = dashboard();

        shadowOf(dashboard).clickMenuItem(R.id.action_share);
        Activity share = Start.follow(dashboard);

        assertTrue(share instanceof ShareActivity);
        // The screenshot is checked as shareimage.jpg in the app's external files directory; a
        // length above zero rules out an empty file.
        assertTrue(new File(mApp.getExternalFilesDir(null), "shareimage.jpg").length() > 0);
        assertEquals(dashboard.getString(R.string.activity_dial_share),
                ((EditText) share.findViewById(R.id.share_text)).getText().toString());
        // The preview is checked only after this idle, so main-thread work still queued after the
        // share screen opened has run.
        DataPathTest.idle();
        assertNotNull(((ImageView) share.findViewById(R.id.bitmap)).getDrawable());
        // Twitter starts selected; its icon and its box each switch it.
        CheckBox twitter = (CheckBox) share.findViewById(R.id.twitter_share_checkbox);
        assertTrue(twitter.isChecked());
        share.findViewById(R.id.twitter_image).performClick();
        assertFalse(twitter.isChecked());
        twitter.performClick();
        assertTrue(twitter.isChecked());
        // The right-hand button sends while Twitter is checked; the started intent is a plain
        // ACTION_SEND carrying the same preset text as the edit field.
        share.findViewById(R.id.button_bar_right_button).performClick();
        Intent tweet = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, tweet.getAction());
        assertEquals(dashboard.getString(R.string.activity_dial_share), tweet.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aDayAboveTheCloudRecordsShowsTheRecordsDialog() throws Exception {
        User user = DataPathTest.userWithPod("dee@example.com");
        // Saved again below so the stored user carries this join date, two days back, the same day
        // as the uploaded walk.
        user.setJoinDate(DateTime.now().minusDays(2));
        DataServiceLayer.saveUser(mApp, user);
        // Two days ago the cloud got a short walk of few points.
        List<Progress> walk = new ArrayList<>();
        // 30 epochs of 10 s and 1 point each from noon two days ago: 300 s of walking worth 30
        // points in all.
        for (int i = 0; i < 30; i++) {
            Progress epoch = new Progress();
            epoch.setActivity(1);
            epoch.setDuration(10f);
            epoch.setPoints(1f);
            epoch.setDate(DateTime.now().minusDays(2).withTime(12, 0, 0, 0).plusSeconds(10 * i));
            walk.add(epoch);
        }
        // The walk is never saved through DataServiceLayer; it reaches the cloud only through this
        // upload.
        assertEquals(APIErrorType.NONE, new JaybirdAPIClient(user).uploadEpochs(user.getAuthToken(),
                DataPathTest.POD, ReignCloudEpoch.progressToEpochs(walk)));
        Activity dashboard = dashboard();

        // Today's sync beats it: the analysis' end asks for the records.
        DataPathTest.storeSyncedEpochs(DateTime.now().minusMinutes(65).withMillisOfSecond(0), 360);
        mApp.sendBroadcast(new Intent("com.quarinia.reign.reign_sync_complete"));
        DataPathTest.idle();
        DataPathTest.runDataAnalysisService();
        // nextService discards any services queued before AchievementsService and fails the test
        // if it never started; the records request is told apart by its action.
        Intent records = DataPathTest.nextService(AchievementsService.class);
        assertEquals("records", records.getAction());
        // Robolectric builds the service and startCommand hands it the intent; the idle after it
        // gives the dialog time to be posted and shown.
        Robolectric.buildIntentService(AchievementsService.class, records).create().startCommand(0, 1);
        DataPathTest.idle();

        // getLatestAlertDialog gives the most recent AlertDialog Robolectric saw; its message must
        // name the points record type.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.contains(dashboard.getString(R.string.records_type_points)));
    }

    @Test
    public void theDrawerReachesEveryScreen() throws Exception {
        DataPathTest.userWithPod("eve@example.com");
        Activity dashboard = dashboard();

        // clickDrawerItem pops the next started activity from the shadow, so each assertion reads
        // only the intent its own tap produced.
        Intent history = clickDrawerItem(dashboard, NavDrawerHelper.SELECTION_HISTORY);
        assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals(AchievementsActivity.class.getName(), clickDrawerItem(dashboard, NavDrawerHelper.SELECTION_ACHIEVEMENTS).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), clickDrawerItem(dashboard, NavDrawerHelper.SELECTION_SETTINGS).getComponent().getClassName());
        assertEquals(FeedbackActivity.class.getName(), clickDrawerItem(dashboard, NavDrawerHelper.SELECTION_FEEDBACK).getComponent().getClassName());
        // The dashboard's own item keeps it; from another screen it leads back.
        assertEquals(null, clickDrawerItem(dashboard, NavDrawerHelper.SELECTION_DASHBOARD));
        // The history intent captured above is reused to start a real HistoryActivity, whose own
        // drawer is then tapped.
        Activity other = Start.start(HistoryActivity.class, history);
        assertEquals(DashboardActivity.class.getName(), clickDrawerItem(other, NavDrawerHelper.SELECTION_DASHBOARD).getComponent().getClassName());
        Intent support = clickDrawerItem(dashboard, NavDrawerHelper.SELECTION_SUPPORT);
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        // Only the start of the scheme is checked, so both http and https pass.
        assertTrue(support.getData().getScheme().startsWith("http"));
        assertEquals(Intent.ACTION_VIEW, clickDrawerItem(dashboard, NavDrawerHelper.SELECTION_SHOP).getAction());
        // The activity tab's quick links open history and achievements too.
        dashboard.findViewById(R.id.history_quicklink).performClick();
        assertEquals(HistoryActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        dashboard.findViewById(R.id.achievements_quicklink).performClick();
        assertEquals(AchievementsActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefusedTokenIsRefreshedByTheDashboard() throws Exception {
        User user = DataPathTest.userWithPod("fay@example.com");
        // The token before the refresh; the loop and the assertion below compare the stored user's
        // token against it.
        String old = user.getAuthToken();
        dashboard();

        // The access token ran out: a call with it is refused and the dashboard gets new tokens.
        mCloud.expireAccessTokens();
        // cloudEpochs turns an error callback into an empty list, and this user has no epochs in
        // the cloud either, so the list is empty whichever callback runs.
        assertTrue(DataPathTest.cloudEpochs(user, DateTime.now().minusHours(1)).isEmpty());
        // Up to 200 idles of about 200 ms each, roughly 40 s, for the dashboard to store a new
        // token; the loop stops at the first change.
        for (int i = 0; i < 200 && old.equals(DataServiceLayer.getCurrentUser(mApp).getAuthToken()); i++) {
            DataPathTest.idle();
        }
        User stored = DataServiceLayer.getCurrentUser(mApp);
        assertFalse(old.equals(stored.getAuthToken()));
        // The refreshed token is accepted: an upload of an empty epoch list with it returns
        // APIErrorType.NONE.
        assertEquals(APIErrorType.NONE, new JaybirdAPIClient(stored).uploadEpochs(stored.getAuthToken(),
                DataPathTest.POD, new ArrayList<ReignCloudEpoch>()));
    }

    // Helpers

    /** The dashboard as a signed-in user's start reaches it (DataPathTest starts it from the launcher). */
    private Activity dashboard() throws Exception {
        Activity dashboard = Start.start(DashboardActivity.class, new Intent(mApp, DashboardActivity.class));
        DataPathTest.idle();
        // Emptying the started-service queue here means a later nextService sees only services
        // started after the dashboard opened.
        DataPathTest.drainStartedServices();
        return dashboard;
    }

    /** Taps the drawer item with this identifier and returns the activity it started. */
    private static Intent clickDrawerItem(Activity activity, int identifier) throws Exception {
        // The idle after the tap lets the resulting startActivity run before the shadow is read.
        TestSupport.tapDrawer(activity, identifier);
        DataPathTest.idle();
        // getNextStartedActivity removes the intent it returns and gives null when nothing was
        // started, which is how the dashboard's own item is checked.
        return shadowOf(activity).getNextStartedActivity();
    }
}
