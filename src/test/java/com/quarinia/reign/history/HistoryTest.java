/*
 * Checks the history screen under Robolectric against the CloudServer stub. It is opened from the
 * dashboard's quick link, and each of its Day, Week, Month and Year tabs holds an endless pager
 * whose middle page is read for the shown period. Past days are set up through SyncedDays and
 * today from epochs saved on the device and analysed by DataAnalyzer. The helpers switch tabs,
 * swipe pages or pick a date through the title's date dialog, and settle the main looper after
 * each step before text cells and chart data are compared.
 */
package com.quarinia.reign.history;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.quarinia.reign.R;
import com.quarinia.reign.Start;
import com.quarinia.reign.TestSupport;
import com.quarinia.reign.activity.history.HistoryActivity;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.data.analysis.DataAnalyzer;
import com.quarinia.reign.data.db.DataServiceLayer;
import com.quarinia.reign.data.models.Progress;
import com.quarinia.reign.stubs.CloudServer;
import com.zenvato.view.InfinitePagerAdapter;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private final CloudServer mCloud = new CloudServer();
    private User mUser;

    @Before
    public void setUp() throws Exception {
        System.setProperty("reign.endpoint", mCloud.start());
        mUser = TestSupport.signedInUser("ada@example.com", "secret123");
        SyncedDays.pod(mUser);
    }

    @After
    public void tearDown() throws Exception {
        mCloud.stop();
        TestSupport.newProcess();
    }

    /** From the dashboard's history link. */
    private Activity openHistory() throws Exception {
        Activity dashboard = Start.launch();
        dashboard.findViewById(R.id.history_quicklink).performClick();
        Activity history = Start.follow(dashboard);
        assertTrue(history instanceof HistoryActivity);
        return history;
    }

    /** The endless pager of the Day (0), Week, Month or Year (3) tab, once the tab shows. */
    private ViewPager tab(Activity history, int index) {
        ViewPager tabs = (ViewPager) history.findViewById(R.id.history_view_pager);
        tabs.setCurrentItem(index);
        settle();
        // The inner pager has the same id as the outer tab pager, so it is looked up inside the
        // selected tab fragment's view, which the settle above lets come into being.
        return (ViewPager) ((FragmentPagerAdapter) tabs.getAdapter()).getItem(index).getView()
                .findViewById(R.id.history_view_pager);
    }

    private static View page(ViewPager pager) {
        // Position 1 is the middle of the pages addressed as 0, 1 and 2; the tests read the shown
        // period from it again after each swipe or pick.
        return ((InfinitePagerAdapter<?>) pager.getAdapter()).getItem(1).getView();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** A swipe that settles on the page before (0) or after (2). */
    private static void swipe(ViewPager pager, int to) {
        // Smooth scroll to the neighbouring page; each round moves the main looper's clock 100 ms
        // and steps the scroll, ten rounds in all, before the final settle.
        pager.setCurrentItem(to, true);
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            pager.computeScroll();
        }
        settle();
    }

    /** Taps the page title and picks a date. */
    private static void pick(ViewPager pager, LocalDate date) {
        long now = SystemClock.uptimeMillis();
        View title = pager.findViewById(R.id.history_pager_tab_strip);
        // A single ACTION_UP at the title's horizontal centre, 10 px from the top, is the tap
        // sent; the dialog it opens is then read as the latest dialog.
        title.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, title.getWidth() / 2, 10, 0));
        settle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0 and Joda's at 1: a March date gives 3 - 1 = 2.
        dialog.getDatePicker().updateDate(date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static void settle() {
        // Thirty rounds of a 50 ms SystemClock.sleep, each followed by running the main looper's
        // pending tasks.
        for (int i = 0; i < 30; i++) {
            SystemClock.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Today's walks as the band's epochs on the device (ten minutes each from 08:00); the points the analysis gives them. */
    private int walkToday(int walks) {
        List<Progress> progress = new ArrayList<>();
        for (int i = 0; i < walks; i++) {
            Progress epoch = new Progress();
            // Walks start at 08:00 today, 10 minutes apart to match their 600 s duration, so six
            // walks run until 09:00.
            epoch.setDate(new LocalDate().toDateTimeAtStartOfDay().plusHours(8).plusMinutes(10 * i));
            epoch.setActivity(1);
            epoch.setDuration(600);
            epoch.setPoints(10);
            epoch.setCalories(90);
            epoch.setSteps(1200);
            epoch.setDistance(800);
            progress.add(epoch);
        }
        DataServiceLayer.saveProgress(RuntimeEnvironment.getApplication(), progress);
        // The analyzer runs over the saved epochs before the sum, so the return value is what is
        // stored after analysis, not the 10 points per walk set above.
        new DataAnalyzer(RuntimeEnvironment.getApplication()).analyze();
        float points = 0;
        DateTime start = new LocalDate().toDateTimeAtStartOfDay();
        for (Progress epoch : DataServiceLayer.loadProgress(RuntimeEnvironment.getApplication(), start, start.plusDays(1))) {
            points += epoch.getPoints();
        }
        // Rounded to a whole number, the form the day page's first cell starts with.
        return Math.round(points);
    }

    /** A Tuesday in the first days of a month a year back: it and the next day share a week, month and year. */
    private static LocalDate lastYearsTuesday() {
        LocalDate tuesday = new LocalDate().minusYears(1).withDayOfMonth(1);
        while (tuesday.getDayOfWeek() != DateTimeConstants.TUESDAY) {
            // Stepping forward from the 1st finds the Tuesday on day 1 to 7, so the Wednesday
            // after it is at most the 8th: same month, same year, and as two weekdays in a row,
            // the same week.
            tuesday = tuesday.plusDays(1);
        }
        return tuesday;
    }

    @Test
    public void dayPagesShowTodayFromTheDeviceAndPastDaysFromTheCloud() throws Exception {
        SyncedDays.day(mUser, new LocalDate().minusDays(1), 12, 100, 60);
        int today = walkToday(6);
        ViewPager days = tab(openHistory(), 0);

        // The prefix check below would also pass for 0 points, so the sum is checked first.
        assertTrue(today > 0);
        assertTrue(text(page(days), R.id.history_cell_0_body).startsWith(today + " / "));
        // Both today's page and the past day below are expected to hold two charts.
        assertEquals(2, ((ViewGroup) page(days).findViewById(R.id.history_chart_container)).getChildCount());

        // Swiping to 0 shows yesterday, the day set up through SyncedDays.
        swipe(days, 0);
        View yesterday = page(days);
        assertEquals("120 / 100", text(yesterday, R.id.history_cell_0_body));
        assertEquals("14400", text(yesterday, R.id.history_cell_2_body));
        assertEquals("7h ", text(yesterday, R.id.history_cell_4_body));
        assertEquals("60", text(yesterday, R.id.history_cell_5_body));
        assertEquals(2, ((ViewGroup) yesterday.findViewById(R.id.history_chart_container)).getChildCount());

        // Swiping to 2 from yesterday returns to today's device data.
        swipe(days, 2);
        assertTrue(text(page(days), R.id.history_cell_0_body).startsWith(today + " / "));
    }

    @Test
    public void pickedDayWeekMonthAndYearShowTheirSummaries() throws Exception {
        LocalDate tuesday = lastYearsTuesday();
        SyncedDays.day(mUser, tuesday, 12, 100, 60);
        SyncedDays.day(mUser, tuesday.plusDays(1), 6, 200, 40);
        Activity history = openHistory();

        ViewPager days = tab(history, 0);
        pick(days, tuesday.plusDays(1));
        assertEquals("60 / 200", text(page(days), R.id.history_cell_0_body));

        ViewPager weeks = tab(history, 1);
        pick(weeks, tuesday);
        assertEquals("DAILY AVERAGES", text(page(weeks), R.id.history_summary_header));
        // The week averages over the two days that have data, not over seven: (120 + 60) / 2 = 90
        // and (100 + 200) / 2 = 150, from the first cells their day pages show.
        assertEquals("90 / 150", text(page(weeks), R.id.history_cell_0_body));
        assertEquals("7h ", text(page(weeks), R.id.history_cell_4_body));
        // The sixth cell is also a daily average over the same two days.
        assertEquals("50", text(page(weeks), R.id.history_cell_5_body));
        // The second metric: GoZone scores, Tuesday's at x = 1.
        ((Spinner) page(weeks).findViewById(R.id.history_spinner_secondary)).setSelection(1);
        settle();
        assertEquals("GoZone", text(page(weeks), R.id.history_axis_label_secondary));
        CombinedChart chart = (CombinedChart) ((ViewGroup) page(weeks).findViewById(R.id.history_chart_container)).getChildAt(0);
        assertEquals(60f, ((LineDataSet) chart.getData().getLineData().getDataSets().get(0)).getEntryForIndex(1).getVal(), 0.01f);

        ViewPager months = tab(history, 2);
        pick(months, tuesday);
        // The month holds both days and no other data, so it shows the same averages as the week.
        assertEquals("90 / 150", text(page(months), R.id.history_cell_0_body));

        ViewPager years = tab(history, 3);
        // The year tab is swiped to the page before, which the test expects to be the year holding
        // both days; its averages match the week's.
        swipe(years, 0);
        assertEquals("90 / 150", text(page(years), R.id.history_cell_0_body));
    }
}
