package com.quarinia.reign.achievements;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.quarinia.reign.R;
import com.quarinia.reign.Start;
import com.quarinia.reign.TestSupport;
import com.quarinia.reign.activity.achievements.AchievementBarView;
import com.quarinia.reign.activity.achievements.AchievementsActivity;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.communications.AchievementsService;
import com.quarinia.reign.data.analysis.DataAnalyzer;
import com.quarinia.reign.data.db.DataServiceLayer;
import com.quarinia.reign.data.models.ActivityInfo;
import com.quarinia.reign.data.models.ActivitySummary;
import com.quarinia.reign.enums.ActivityType;
import com.quarinia.reign.helpers.NavDrawerHelper;
import com.quarinia.reign.history.SyncedDays;
import com.quarinia.reign.stubs.CloudServer;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AchievementsTest {
    private final CloudServer mCloud = new CloudServer();
    private final LocalDate mToday = new LocalDate();
    private Activity mAchievements;

    @Before
    public void setUp() throws Exception {
        // The endpoint property must be set before any user is signed in or any screen is
        // launched.
        System.setProperty("reign.endpoint", mCloud.start());
        // Another user, whose daily average is higher.
        User other = TestSupport.signedInUser("bo@example.com", "secret123");
        SyncedDays.pod(other);
        SyncedDays.day(other, mToday.minusDays(1), 24, 100, 50);

        // ada is signed in after bo, and every figure checked below is hers; bo's day is only what
        // her daily average rank is compared with.
        User user = TestSupport.signedInUser("ada@example.com", "secret123");
        SyncedDays.pod(user);
        SyncedDays.day(user, mToday.minusDays(1), 12, 100, 60);
        SyncedDays.day(user, mToday.minusDays(2), 12, 100, 60);
        SyncedDays.day(user, mToday.minusDays(3), 3, 100, 60);
        SyncedDays.day(user, mToday.minusDays(4), 6, 50, 60);
        Activity dashboard = Start.launch();
        // Today, as analysed on the device: 1000 points.
        DateTime startOfDay = new DataAnalyzer(dashboard).getStartOfDay();
        DataServiceLayer.saveActivitySummary(dashboard, new ActivitySummary(startOfDay, DateTime.now().plusHours(1),
                Collections.singletonList(new ActivityInfo(ActivityType.WALK, 3600, 500, 5000, 6000, 1000, 5))));

        mAchievements = fromDrawer(dashboard, NavDrawerHelper.SELECTION_ACHIEVEMENTS);
        assertTrue(mAchievements instanceof AchievementsActivity);
        runServices();
    }

    @After
    public void tearDown() throws Exception {
        mCloud.stop();
        TestSupport.newProcess();
    }

    /**
     * Taps the drawer entry and returns whatever activity that tap started.
     */
    private static Activity fromDrawer(Activity activity, int identifier) throws Exception {
        TestSupport.tapDrawer(activity, identifier);
        return Start.follow(activity);
    }

    /** The host's part: runs each AchievementsService request the screen started, then the main looper. */
    private void runServices() {
        // Three rounds let a service started by an earlier result also run; each round gives about
        // a second of real time, in 20 steps of 50 ms, for background work to post back.
        for (int round = 0; round < 3; round++) {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                // getNextStartedService removes every intent it returns, so intents for other
                // services are dropped without running.
                if (intent.getComponent() != null && AchievementsService.class.getName().equals(intent.getComponent().getClassName())) {
                    // Each request runs on a fresh IntentService built from its own intent.
                    Robolectric.buildIntentService(AchievementsService.class, intent).create().startCommand(0, 1);
                }
            }
            for (int i = 0; i < 20; i++) {
                SystemClock.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private String text(int id) {
        return ((TextView) mAchievements.findViewById(id)).getText().toString();
    }

    private void showTab(int index) {
        ((ViewPager) mAchievements.findViewById(R.id.container)).setCurrentItem(index);
        runServices();
    }

    /** The colour of the mark on a day of the month shown. */
    private int mark(LocalDate date) throws Exception {
        // The result stays 0 if no in-month cell shows the date, and the last matching cell wins.
        int color = 0;
        for (View day : days(mAchievements.findViewById(R.id.goals_calendar))) {
            Method getDate = day.getClass().getMethod("getDate");
            getDate.setAccessible(true);
            Field inMonth = day.getClass().getDeclaredField("isInMonth");
            Field background = day.getClass().getDeclaredField("customBackground");
            inMonth.setAccessible(true);
            background.setAccessible(true);
            // A date can also appear as a padding cell of the next or previous month, so only the
            // cell that belongs to the month shown counts.
            if (getDate.invoke(day).equals(CalendarDay.from(date.toDate())) && inMonth.getBoolean(day)) {
                color = ((GradientDrawable) background.get(day)).getColor().getDefaultColor();
            }
        }
        return color;
    }

    private static List<View> days(View view) {
        List<View> days = new ArrayList<>();
        // DayView cells are matched by their class's simple name, and the walk recurses through
        // every child of each ViewGroup.
        if (view.getClass().getSimpleName().equals("DayView")) {
            days.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            days.addAll(days(((ViewGroup) view).getChildAt(i)));
        }
        return days;
    }

    @Test
    public void goalsCalendarMarksDaysAndStreaksCountToday() throws Exception {
        ((MaterialCalendarView) mAchievements.findViewById(R.id.goals_calendar)).setCurrentDate(mToday.minusDays(3).toDate());
        runServices();

        int achieved = ContextCompat.getColor(mAchievements, R.color.primary_300);
        int missed = ContextCompat.getColor(mAchievements, R.color.jaybird_light_gray);
        // Days two and four are marked achieved, and day three, with the lowest first figure among
        // the synced days, is marked missed.
        assertEquals(achieved, mark(mToday.minusDays(2)));
        assertEquals(missed, mark(mToday.minusDays(3)));
        assertEquals(achieved, mark(mToday.minusDays(4)));
        // Two days on the cloud, and today on the device.
        assertEquals("3 days", text(R.id.streak_current_days));
        assertEquals("3 days", text(R.id.streak_longest_days));
    }

    @Test
    public void recordsShowTheTopDaysAndTotalsTheSumsAveragesAndRanks() throws Exception {
        showTab(1);

        assertEquals(mToday.minusDays(1).toString(DateTimeFormat.mediumDate()), text(R.id.most_daily_points_1st_date));
        assertEquals("120", text(R.id.most_daily_points_1st_value));
        assertEquals(mToday.minusDays(4).toString(DateTimeFormat.mediumDate()), text(R.id.most_daily_points_3rd_date));
        assertEquals("60", text(R.id.most_daily_points_3rd_value));
        assertEquals("14,400", text(R.id.most_steps_2nd_value));
        assertEquals("9.6", text(R.id.longest_distance_1st_value));
        assertEquals("2", text(R.id.longest_active_1st_hr_value));

        showTab(2);

        // These totals are the four cloud days only: 39,600 steps over four days gives the 9,900
        // daily average, and today's 1,000 points are not in the 330.
        assertEquals("330", text(R.id.total_points_value));
        assertEquals("39,600", text(R.id.total_steps_value));
        assertEquals("2,970", text(R.id.total_calories_value));
        assertEquals("9,900", text(R.id.daily_average_steps_value));
        // With bo's higher average the only other one, ada's rank label is the top 50 text.
        assertEquals(mAchievements.getString(R.string.achievements_records_top50), text(R.id.daily_average_points_rank));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void averageBarRedrawsForANewPercentAndSize() throws Exception {
        showTab(2);
        AchievementBarView bar = (AchievementBarView) mAchievements.findViewById(R.id.daily_average_steps_bar);
        // The flag is cleared first, so wasInvalidated can only be true if setPercent invalidated
        // the view.
        shadowOf(bar).clearWasInvalidated();
        bar.setPercent(50);
        assertTrue(shadowOf(bar).wasInvalidated());

        // The full-height divider stands at 98 to 102 when 200 wide, and at 48 to 52 when 100 wide.
        bar.layout(0, 0, 200, 20);
        bar.draw(new Canvas(Bitmap.createBitmap(200, 20, Bitmap.Config.ARGB_8888)));
        // The first draw at 200 wide puts the divider at 98 to 102, so if the old layout were
        // kept, pixel (99, 1) would be painted.
        bar.layout(0, 0, 100, 20);
        Bitmap narrow = Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(narrow));
        assertTrue(narrow.getPixel(50, 1) != 0);
        // At 50 percent, row 1 at x = 50 lies inside the full-height divider, while the right edge
        // at 99 stays transparent.
        assertEquals(0, narrow.getPixel(99, 1));
    }
}
