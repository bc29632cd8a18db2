/*
 * Hosts three tabbed pages (goals, records, totals) and serves the data they ask for through
 * listener callbacks. Each request is answered either by posting locally stored data as an
 * AchievementsPayload on the application's Otto bus, or by starting AchievementsService with an
 * action string and extras. Today's goal is built by a background task that posts its own payload
 * when done. The activity registers with the bus in onResume and unregisters in onPause, so it is
 * only subscribed while in the foreground.
 */
package com.quarinia.reign.activity.achievements;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.R;
import com.quarinia.reign.communications.AchievementsService;
import com.quarinia.reign.data.analysis.DataAnalyzer;
import com.quarinia.reign.data.db.DataServiceLayer;
import com.quarinia.reign.data.models.ActivityGoalRecommendation;
import com.quarinia.reign.data.models.ActivitySummary;
import com.quarinia.reign.helpers.AchievementsHelper;
import com.quarinia.reign.helpers.NavDrawerHelper;
import com.quarinia.reign.models.achievements.Goal;
import com.quarinia.reign.models.achievements.UserRecords;
import com.quarinia.reign.models.achievements.UserStatistic;
import com.quarinia.reign.payloads.AchievementsPayload;
import com.mikepenz.materialdrawer.Drawer;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Each fragment calls back through its own listener interface, and the activity turns those calls
 * into bus posts or service requests.
 */
public class AchievementsActivity extends AppCompatActivity implements GoalsFragment.OnFragmentInteractionListener, RecordsFragment.OnFragmentInteractionListener, TotalsFragment.OnFragmentInteractionListener {
    private static final String TAG = AchievementsActivity.class.getSimpleName();

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private Drawer mDrawer;
    Bus bus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_achievements);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Create the adapter that will return a fragment for each of the three
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // With only three pages, a limit of 3 keeps every page attached while swiping, so none is
        // torn down and recreated.
        mViewPager.setOffscreenPageLimit(3);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);

        // The drawer is built with index 2, and onResume selects the same index again.
        mDrawer = NavDrawerHelper.make(this, toolbar, 2);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mDrawer != null) {
            mDrawer.setSelection(2);
        }

        bus = JaybirdApplication.getBus();
        // Must stay paired with the unregister in onPause; registering without it on every resume
        // would subscribe the same object repeatedly.
        bus.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        bus = JaybirdApplication.getBus();
        bus.unregister(this);
    }


    @Override
    public void onGoalSearch(DateTime startDate, DateTime endDate) {
        getGoalsFromServer(startDate, endDate);
    }

    @Override
    public void onGetStreaks(GoalSearchType searchType) {
        new GetCurrentDayActivityGoal().execute();
        // Both streak requests send the same search type, so current and longest streak are
        // computed against one threshold.
        getLatestStreakFromServer(searchType);
        getLongestStreakFromServer(searchType);
    }

    @Override
    public void onGetTotals() {
        getTotals();
    }

    @Override
    public void onGetRecords() {
        getRecords();
    }


    private void getAllServerData() {
        Log.d(TAG, "Getting server data");
        new GetCurrentDayActivityGoal().execute();

        // Asks for roughly six months of goals, from the start of the day 180 days ago up to the
        // start of today.
        getGoalsFromServer(new DateTime().withTimeAtStartOfDay().minusDays(6 * 30), new DateTime().withTimeAtStartOfDay());

        getLatestStreakFromServer(GoalSearchType.DAILY_GOAL);
        getLongestStreakFromServer(GoalSearchType.DAILY_GOAL);
    }

    private void getTotals() {
        // Try to load data from device
        UserStatistic userStatistics = AchievementsHelper.getUserTotals(JaybirdApplication.getContext());

        // Stored totals are used only when their score sum is positive; a missing or zero-sum
        // result falls through to a server request.
        if (userStatistics != null && userStatistics.getTotalScoreSum() > 0) {
            AchievementsPayload payload = new AchievementsPayload(AchievementsPayload.PayloadType.STATISTICS);
            payload.setStatistics(userStatistics);
            JaybirdApplication.getBus().post(payload);
        } else {
            getTotalsFromServer();
        }
    }

    private void getRecords() {

        // Try to load data from device
        final UserRecords userRecords = AchievementsHelper.getUserRecords(getApplicationContext());

        // Stored records count only when their total-score list is non-empty; otherwise the
        // service is asked for them.
        if (userRecords != null && userRecords.getTotalScore().size() > 0) {
            AchievementsPayload payload = new AchievementsPayload(AchievementsPayload.PayloadType.USER_RECORDS);
            payload.setRecords(userRecords);
            JaybirdApplication.getBus().post(payload);
        } else {
            getRecordsFromServer();
        }
    }

    private void getGoalsFromServer(DateTime startDate, DateTime endDate) {
        Intent goalsIntent = new Intent(getApplicationContext(), AchievementsService.class);
        goalsIntent.setAction("goals");
        // Both dates are sent as date-only strings, dropping the time of day.
        goalsIntent.putExtra("startDate", startDate.toString("YYYY-MM-dd"));
        goalsIntent.putExtra("endDate", endDate.toString("YYYY-MM-dd"));
        getApplicationContext().startService(goalsIntent);
    }

    private void getLatestStreakFromServer(GoalSearchType goalSearchType) {
        Intent goalsIntent = new Intent(getApplicationContext(), AchievementsService.class);
        goalsIntent.setAction("currentStreak");
        // Sends the enum's string value, e.g. "goal" for DAILY_GOAL or "1500" for _1500, not the
        // constant's Java name.
        goalsIntent.putExtra("goalAmount", goalSearchType.name);
        getApplicationContext().startService(goalsIntent);

    }

    private void getLongestStreakFromServer(GoalSearchType goalSearchType) {
        Intent goalsIntent = new Intent(getApplicationContext(), AchievementsService.class);
        goalsIntent.setAction("longestStreak");
        goalsIntent.putExtra("goalAmount", goalSearchType.name);
        getApplicationContext().startService(goalsIntent);
    }


    private void getRecordsFromServer() {
        Intent intent = new Intent(getApplicationContext(), AchievementsService.class);
        intent.setAction("records");
        this.getApplicationContext().startService(intent);
    }

    private void getTotalsFromServer() {
        Intent totalsIntent = new Intent(getApplicationContext(), AchievementsService.class);
        totalsIntent.setAction("totals");
        getApplicationContext().startService(totalsIntent);
    }

    /**
     * Each constant carries the string used in service requests, and toString returns that string
     * rather than the constant name.
     */
    public enum GoalSearchType {
        DAILY_GOAL("goal"),
        _1000("1000"),
        _1500("1500"),
        _2000("2000"),
        _2500("2500"),
        _3000("3000"),
        _3500("3500"),
        _4000("4000");

        private final String name;

        private static final String TAG = GoalSearchType.class.getSimpleName();

        private GoalSearchType(String s) {
            name = s;
        }

        public boolean equalsName(String otherName) {
            // Null gives false, and the match is case-sensitive, unlike getTypeFromName.
            return otherName == null ? false : name.equals(otherName);
        }

        /**
         * Linear, case-insensitive search over all constants; an unknown name or null
         * (equalsIgnoreCase returns false for null) yields DAILY_GOAL.
         */
        public static GoalSearchType getTypeFromName(String name) {
            for (GoalSearchType type : GoalSearchType.values()) {
                Log.d(TAG, "Type: " + type.name);
                if (type.name.equalsIgnoreCase(name)) {
                    return type;
                }
            }

            return DAILY_GOAL;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }


    /**
     * Loading runs in doInBackground off the main thread, and onPostExecute posts the finished
     * goal on the main thread, so the bus sees it only after all fields are set.
     */
    private class GetCurrentDayActivityGoal extends AsyncTask<Void, Void, Void> {

        private ActivitySummary mActivitySummary;
        Goal mGoal = new Goal();

        @Override
        protected Void doInBackground(Void... params) {
            mActivitySummary = DataServiceLayer.loadLastActivitySummary(AchievementsActivity.this);

            // Get the current activity goal recommendation.
            ActivityGoalRecommendation activityGoalRecommendation = DataServiceLayer.loadLastActivityGoalRecommendation(AchievementsActivity.this);

            DataAnalyzer dataAnalyzer = new DataAnalyzer(AchievementsActivity.this);
            DateTime startOfDay = dataAnalyzer.getStartOfDay();
            mGoal.setDate(startOfDay.toLocalDate());

            // Start time must not be before the start of the day
            if (mActivitySummary != null && !mActivitySummary.getStartTime().isBefore(startOfDay)) {
                mGoal.setTotalScore(mActivitySummary.getTotalScore());
            }

            // A stored recommendation takes priority; without one, the user's initial goal is
            // rounded to the nearest whole number.
            if (activityGoalRecommendation != null) {
                mGoal.setActivityGoal(activityGoalRecommendation.getCurrentActivityGoal());
            } else {
                mGoal.setActivityGoal(Math.round(JaybirdApplication.getCurrentUser().getInitialGoal()));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            AchievementsPayload payload = new AchievementsPayload(AchievementsPayload.PayloadType.CURRENT_GOAL);
            payload.setCurrentGoal(mGoal);
            JaybirdApplication.getBus().post(payload);
        }
    }


    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * The three fragments are created once in the constructor, and getItem hands back these
         * same instances in insertion order.
         */
        List<Fragment> mFragments = new ArrayList<>();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
            mFragments.add(GoalsFragment.newInstance());
            mFragments.add(RecordsFragment.newInstance());
            mFragments.add(TotalsFragment.newInstance());
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the order the fragments were added; any position outside 0 to 2 gets
            // null.
            switch (position) {
                case 0:
                    return getApplicationContext().getString(R.string.goals_title);
                case 1:
                    return getApplicationContext().getString(R.string.records_title);
                case 2:
                    return getApplicationContext().getString(R.string.totals_title);
            }
            return null;
        }
    }
}
