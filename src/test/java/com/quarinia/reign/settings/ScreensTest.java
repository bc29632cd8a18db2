/*
 * Robolectric tests that drive app screens against a local cloud server and a simulated band.
 * setUp points the app at the server through the reign.endpoint system property, then installs the
 * band and signs a user in. tearDown lets the band finish its work before it stops the server.
 * Network results arrive on other threads, so the tests wait for them in one of two ways: they
 * poll for dialogs through SettingsTest.awaitDialog, or they advance the band with runUntil until
 * a view shows the expected text.
 */
package com.quarinia.reign.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quarinia.reign.FeedbackActivity;
import com.quarinia.reign.GoZoneRing2Test;
import com.quarinia.reign.R;
import com.quarinia.reign.RingPlayground;
import com.quarinia.reign.Start;
import com.quarinia.reign.TestSupport;
import com.quarinia.reign.activity.dashboard.fragment.dashboard.view.upper.gozone.GoZoneRingView2;
import com.quarinia.reign.activity.heartrate.HeartRateActivity;
import com.quarinia.reign.activity.settings.NotificationsActivity;
import com.quarinia.reign.activity.settings.SettingsActivity;
import com.quarinia.reign.activity.settings.ShareActivity;
import com.quarinia.reign.helpers.NavDrawerHelper;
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
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Feedback, the heart-rate test, the notification and share settings and the debug screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeECG.class)
public class ScreensTest {
    /**
     * One minute in milliseconds, the limit given to each band run.
     */
    private static final long MINUTE = 60000;
    private static final String EMAIL = "ada@example.com";

    private final CloudServer mCloud = new CloudServer();
    private StandInBand mBand;

    @Before
    public void setUp() throws Exception {
        // Set first, before the band and the signed-in user, so every later step of the test has
        // the server's address in place.
        System.setProperty("reign.endpoint", mCloud.start());
        mBand = StandInBand.install(RuntimeEnvironment.getApplication());
        TestSupport.signedInUser(EMAIL, "secret12");
    }

    @After
    public void tearDown() {
        // Drains the band's pending work, up to a minute of its time, before the server stops.
        mBand.runUntilIdle(MINUTE);
        mCloud.stop();
    }

    private static void idle() {
        // Runs the main looper's queued tasks, so posted UI updates take effect before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the view once (its touch areas are made there), then taps its centre. */
    private static void tapCentre(View view) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        // Both events share one down time, and the up comes 50 ms after it, making a short tap.
        long now = SystemClock.uptimeMillis();
        // The centre of a 200 × 200 view would be (100, 100).
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void feedbackFromTheDrawerReachesTheCloud() throws Exception {
        Activity settings = Start.start(SettingsActivity.class, new Intent());
        TestSupport.tapDrawer(settings, NavDrawerHelper.SELECTION_FEEDBACK);
        // The drawer tap only records the intent, so the feedback screen is started by hand from
        // it.
        Intent next = shadowOf(settings).getNextStartedActivity();
        Activity feedback = Start.start(FeedbackActivity.class, next);
        // An empty message is not sent
        feedback.findViewById(R.id.feedback_send).performClick();

        ((EditText) feedback.findViewById(R.id.feedback_message)).setText("The rings are lovely.");
        // Remembers the current dialog, so awaitDialog waits for a newer one instead of returning
        // this one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        feedback.findViewById(R.id.feedback_send).performClick();

        // Both the success message and the text the server received are checked, so a dialog alone
        // cannot pass the test.
        assertEquals(feedback.getString(R.string.feedback_sent_message),
                shadowOf(SettingsTest.awaitDialog(before)).getMessage().toString());
        // A list of exactly one message shows that the earlier empty send never reached the
        // server.
        assertEquals(Arrays.asList("The rings are lovely."), mCloud.getFeedback(EMAIL));
    }

    @Test
    public void feedbackThatCannotBeSentSaysSo() throws Exception {
        // Stopping the server before the screen starts makes the send fail, which must show the
        // error dialog.
        mCloud.stop();
        Activity feedback = Start.start(FeedbackActivity.class, new Intent());

        ((EditText) feedback.findViewById(R.id.feedback_message)).setText("Hello?");
        feedback.findViewById(R.id.feedback_send).performClick();

        // Passing null as the earlier dialog means any dialog that is not a progress dialog ends
        // the wait.
        assertEquals(feedback.getString(R.string.feedback_error_message),
                shadowOf(SettingsTest.awaitDialog(null)).getMessage().toString());
    }

    @Test
    public void heartRateTestShowsTheBandsHeartRate() {
        // The band is paired and set to report 75 before the screen opens.
        mBand.pair().heartRate = 75;
        Activity activity = Start.start(HeartRateActivity.class, new Intent());
        final TextView message = (TextView) activity.findViewById(R.id.instruction_message);
        final TextView result = (TextView) activity.findViewById(R.id.last_result_value);
        final String measuring = activity.getString(R.string.heart_rate_message_measuring);
        final String noResult = result.getText().toString();

        // Tapping the ring starts the measurement, and the message must read connecting at once.
        tapCentre(activity.findViewById(R.id.heart_rate_ring));

        assertEquals(activity.getString(R.string.heart_rate_message_connecting), message.getText().toString());
        // Advances band time until the measuring message shows; runUntil gives false if a minute
        // passes first.
        assertTrue(mBand.runUntil(MINUTE, new StandInBand.Until() {
            @Override
            public boolean done() {
                return measuring.equals(message.getText().toString());
            }
        }));
        // Removing skin contact ends the measurement, after which a result replaces the initial
        // text.
        mBand.skinContact = false;
        assertTrue(mBand.runUntil(MINUTE, new StandInBand.Until() {
            @Override
            public boolean done() {
                return !noResult.equals(result.getText().toString());
            }
        }));
        // The mean of the readings, the first of which come from fewer beats
        assertEquals(75, Integer.parseInt(result.getText().toString()), 3);
        assertEquals(activity.getString(R.string.heart_rate_message_start), message.getText().toString());
    }

    @Test
    public void notificationsShowAndShareRowsToggle() {
        Activity notifications = Start.start(NotificationsActivity.class, new Intent());
        // The inactivity alert row must be visible.
        assertEquals(View.VISIBLE, notifications.findViewById(R.id.settings_notifications_inactivity_alert).getVisibility());

        Activity share = Start.start(ShareActivity.class, new Intent());
        View disconnected = share.findViewById(R.id.settings_facebook_disconnected);
        // Clicking the disconnected Facebook row must swap it for the connected one, while Twitter
        // stays disconnected.
        disconnected.performClick();
        assertEquals(View.GONE, disconnected.getVisibility());
        assertEquals(View.VISIBLE, share.findViewById(R.id.settings_facebook_connected).getVisibility());
        assertEquals(View.VISIBLE, share.findViewById(R.id.settings_twitter_disconnected).getVisibility());
    }

    @Test
    public void ringPlaygroundCyclesItsThreeRings() {
        Activity playground = Start.start(RingPlayground.class, new Intent());
        View[] rings = {playground.findViewById(R.id.sleep_ring), playground.findViewById(R.id.go_zone_ring),
                playground.findViewById(R.id.activity_ring)};
        // Four passes check the wrap-around: pass 0 shows the sleep ring, 1 the GoZone ring, 2 the
        // activity ring, and 3 (3 % 3 = 0) the sleep ring again.
        for (int tap = 0; tap <= 3; tap++) {
            for (int ring = 0; ring < 3; ring++) {
                assertEquals(ring == tap % 3 ? View.VISIBLE : View.GONE, rings[ring].getVisibility());
            }
            // The toggle is clicked after each check, so the state after the last click is never
            // checked.
            playground.findViewById(R.id.toggle).performClick();
        }
    }

    @Test
    public void goZoneRingTestToastsOnTheStartDial() {
        Activity test = Start.start(GoZoneRing2Test.class, new Intent());
        GoZoneRingView2 ring = (GoZoneRingView2) test.findViewById(R.id.gozone_ring);
        // The start dial sits at the ring's centre, so the shared tap helper reaches it.
        tapCentre(ring);

        assertEquals("Start Clicked!", ShadowToast.getTextOfLatestToast());
    }
}
