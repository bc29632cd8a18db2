/*
 * Robolectric tests of the dashboard's GoZone tab and of one beat-correction routine. The main
 * test pairs a simulated band and signs in a user whose bedtime places waking ten minutes ago. It
 * opens the dashboard on page 2 and runs the GoZone test twice: without skin contact the test must
 * fail with a dialog and save nothing, and with contact it must show the live rate, save a score
 * and send a goal to the band. The same test then checks the FAQ list against the raw JSON file
 * and the launch of the second support video.
 */
package com.quarinia.reign.sleep;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.R;
import com.quarinia.reign.Start;
import com.quarinia.reign.TestSupport;
import com.quarinia.reign.activity.dashboard.view.rings.GoZoneRing;
import com.quarinia.reign.activity.multimedia.PlayVideoActivity;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.data.db.DataServiceLayer;
import com.quarinia.reign.data.models.GoZoneInfo;
import com.quarinia.reign.fragments.dashboard.GoZonePrimaryFragment;
import com.quarinia.reign.helpers.DateHelpers;
import com.quarinia.reign.models.GoZoneVideo;
import com.quarinia.reign.stubs.CloudServer;
import com.quarinia.reign.stubs.ShadowNativeECG;
import com.quarinia.reign.stubs.StandInBand;

import net.tortevan.UserDiary;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The GoZone tab: a test on the band gives today's score and goal; the support panel's videos and FAQs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeECG.class)
public class GoZoneTabTest {
    private static final long MINUTE = 60000;
    private final CloudServer mCloud = new CloudServer();
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        // Only the server is set up here, because the band and user are made inside the test,
        // which needs its own bedtime.
        System.setProperty("reign.endpoint", mCloud.start());
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        mCloud.stop();
    }

    /** Taps the ring's start button, as drawn on screen. */
    private static void tapStart(GoZoneRing ring) {
        // Drawn once before the taps, as in ScreensTest's tapCentre, with the tap aimed at the
        // ring's centre.
        ring.draw(new Canvas(Bitmap.createBitmap(ring.getWidth(), ring.getHeight(), Bitmap.Config.ARGB_8888)));
        float x = ring.getWidth() / 2f, y = ring.getHeight() / 2f;
        ring.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        ring.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void goZoneTab() throws Exception {
        StandInBand band = StandInBand.install(mApp).pair();
        band.heartRate = 58;
        // Up ten minutes ago, so today's test can still be taken.
        User user = TestSupport.signedInUser("gozone@example.com", "secret12");
        // Bedtime in seconds of the day is now minus ten minutes minus the optimal sleep amount in
        // seconds; with an eight-hour optimum at 09:00 this gives 00:50.
        user.setBedTime(DateTime.now().minusMinutes(10).minusSeconds(user.getOptimalSleepAmount()).getSecondOfDay());
        // Saved to the database and set on the application, so both hold the new bedtime before
        // the dashboard launches.
        DataServiceLayer.saveUser(mApp, user);
        JaybirdApplication.setUser(user);
        Activity dashboard = Start.launch();
        ((ViewPager) dashboard.findViewById(R.id.dashboard_view_pager)).setCurrentItem(2);
        Start.follow(dashboard);

        GoZoneRing ring = (GoZoneRing) dashboard.findViewById(R.id.go_zone_ring);
        final GoZonePrimaryFragment tab = (GoZonePrimaryFragment) ((FragmentPagerAdapter)
                ((ViewPager) dashboard.findViewById(R.id.dashboard_view_pager)).getAdapter()).getItem(2);

        // Without the finger on the sensor the test fails after 30 s and says so.
        band.skinContact = false;
        tapStart(ring);
        // The tap must enter test mode at once, before any band time passes.
        assertTrue(tab.isInGoZoneTest());
        // The one-minute limit leaves room beyond the 30 s failure.
        assertTrue(band.runUntil(MINUTE, new StandInBand.Until() {
            @Override
            public boolean done() {
                return !tab.isInGoZoneTest();
            }
        }));
        Dialog failed = ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.view_upper_dashboard_gozone_popup_fail),
                ((TextView) failed.findViewById(android.R.id.message)).getText().toString());
        // A failed test must leave no GoZone info saved.
        assertNull(DataServiceLayer.loadLatestGoZoneInfo(mApp));
        // Dismissed before the second run.
        failed.dismiss();

        band.skinContact = true;
        tapStart(ring);
        assertTrue(tab.isInGoZoneTest());

        // The live heart rate from the band shows while the finger is on the sensor.
        final TextView heartRate = (TextView) dashboard.findViewById(R.id.go_zone_rhr_textview);
        assertTrue(band.runUntil(MINUTE, new StandInBand.Until() {
            @Override
            public boolean done() {
                // Accepts 56 to 60 around the band's 58, allowing small variation in the displayed
                // rate.
                return heartRate.getText().toString().matches("5[6-9]|60");
            }
        }));
        assertTrue(tab.rateDetected);

        // After two minutes the score and goal are saved, the goal goes to the band, the tab shows them.
        assertTrue(band.runUntil(4 * MINUTE, new StandInBand.Until() {
            @Override
            public boolean done() {
                // Waits for both the fragment's result and the band's goal; four minutes of band
                // time covers the two-minute test.
                return tab.goZoneInfo != null && band.todayGoal > 0;
            }
        }));
        Start.follow(dashboard);
        GoZoneInfo saved = DataServiceLayer.loadLatestGoZoneInfo(mApp);
        // The score must be positive and dated today.
        assertTrue(saved.getGoZoneScore() > 0 && DateHelpers.equalsToday(saved.getDate()));
        assertEquals(saved.getGoZoneScore(), tab.goZoneInfo.getGoZoneScore());
        // The ring's private status field is read by reflection, so renaming that field breaks
        // this check.
        assertEquals(GoZoneRing.GoZoneTestStatus.DONE, ReflectionHelpers.getField(ring, "mGoZoneTestStatus"));
        // The goal on the band must equal the stored recommendation.
        assertEquals(DataServiceLayer.loadLastActivityGoalRecommendation(mApp).getRecommendedActivityGoal(), band.todayGoal);
        // The trend chart draws today's score.
        assertEquals(View.INVISIBLE, dashboard.findViewById(R.id.go_zone_trend_chart_no_data_text).getVisibility());

        // The FAQ list shows the file's entries, in order.
        JSONArray faqs = new JSONArray(new String(Files.readAllBytes(Paths.get("src/main/res/raw/go_zone_faqs.json")), StandardCharsets.UTF_8));
        // The FAQ file is read from a path relative to the working directory, so the test must run
        // from the module root.
        ViewGroup faqList = (ViewGroup) dashboard.findViewById(R.id.go_zone_faq_container);
        // There must be one child per JSON entry, with titles compared in order.
        assertEquals(faqs.length(), faqList.getChildCount());
        for (int i = 0; i < faqs.length(); i++) {
            assertEquals(faqs.getJSONObject(i).getString("title"),
                    ((TextView) faqList.getChildAt(i).findViewById(R.id.faq_title)).getText().toString());
        }

        // A support video opens the video screen, which plays its address.
        ViewGroup videos = (ViewGroup) dashboard.findViewById(R.id.go_zone_video_container);
        // Exactly two videos must appear, and the second one (index 1) is the user's own.
        assertEquals(2, videos.getChildCount());
        videos.getChildAt(1).findViewById(R.id.view_video).performClick();
        // peek reads the intent without removing it from the queue of started activities.
        Intent started = shadowOf(dashboard).peekNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), started.getComponent().getClassName());
        GoZoneVideo video = (GoZoneVideo) started.getSerializableExtra("com.quarinia.reign.go_zone_video");
        assertEquals(mApp.getString(R.string.go_zone_your_video_title), video.getTitle());
        Activity player = Start.follow(dashboard);
        VideoView view = (VideoView) player.findViewById(R.id.video_view);
        // The player must load the video's stream address.
        assertEquals("http://media.example/app-vids/GZ06/gz06.m3u8", shadowOf(view).getVideoURIString());
    }

    /** Two short first beats are merged into one, and no later beat is counted twice. */
    @Test
    public void twoShortFirstBeatsAreMergedAndNotRepeated() {
        // The two 300 first values become one 600, and the four 800 values follow once each, so
        // six inputs give five outputs. The input is passed as a resizable ArrayList, because a
        // list from Arrays.asList alone cannot grow or shrink.
        assertEquals(Arrays.asList(600, 800, 800, 800, 800),
                UserDiary.correctEctopicBeats(new ArrayList<>(Arrays.asList(300, 300, 800, 800, 800, 800))));
    }
}
