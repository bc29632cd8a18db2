/*
 * Shows the user's lifetime totals, daily averages, percentile bars and rank labels for points,
 * distance, steps and calories. When the fragment becomes visible to the user with no statistics
 * loaded, it asks the host activity for totals through OnFragmentInteractionListener. The answer
 * comes back as an AchievementsPayload posted on the Otto bus, which this fragment joins in
 * onAttach and leaves in onDetach. A STATISTICS payload is stored and drawn on the UI thread into
 * the views bound in onCreateView, so the view must be inflated before that payload arrives.
 */
package com.quarinia.reign.activity.achievements;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.R;
import com.quarinia.reign.helpers.AchievementsHelper;
import com.quarinia.reign.helpers.DistanceHelper;
import com.quarinia.reign.models.achievements.UserStatistic;
import com.quarinia.reign.payloads.AchievementsPayload;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

/**
 * The host activity must implement OnFragmentInteractionListener, or onAttach throws a
 * RuntimeException.
 */
public class TotalsFragment extends Fragment {

    private static final String TAG = TotalsFragment.class.getSimpleName();

    private TextView mTotalPoints;
    private TextView mTotalDistance;
    private TextView mTotalSteps;
    private TextView mTotalCalories;

    private TextView mAverageDailyPoints;
    private TextView mAverageDailyDistance;
    private TextView mAverageDailySteps;
    private TextView mAverageDailyCalories;

    private AchievementBarView mAverageDailyPointsBar;
    private AchievementBarView mAverageDailyDistanceBar;
    private AchievementBarView mAverageDailyStepsBar;
    private AchievementBarView mAverageDailyCaloriesBar;

    private TextView mAveragePointsRank;
    private TextView mAverageDistanceRank;
    private TextView mAverageStepsRank;
    private TextView mAverageCaloriesRank;

    private TextView mAverageDistanceUnit;

    /**
     * Stays null until the first STATISTICS payload arrives, and setUserVisibleHint uses that null
     * to decide whether totals still need to be requested.
     */
    UserStatistic mUserStatistics;

    private OnFragmentInteractionListener mListener;
    Bus mBus;
    /**
     * Read from the current user in onAttach; until then distances would be formatted as
     * non-metric.
     */
    boolean useMetric = false;

    public TotalsFragment() {
    }

    /**
     * Takes no arguments, so no Bundle is set; all data arrives later through the bus.
     */
    public static TotalsFragment newInstance() {
        Log.d(TAG, "new instance");
        TotalsFragment fragment = new TotalsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_totals, container, false);

        mTotalPoints = (TextView) view.findViewById(R.id.total_points_value);
        mTotalDistance = (TextView) view.findViewById(R.id.total_distance_value);
        mTotalSteps = (TextView) view.findViewById(R.id.total_steps_value);
        mTotalCalories = (TextView) view.findViewById(R.id.total_calories_value);

        mAverageDailyPoints = (TextView) view.findViewById(R.id.daily_average_points_value);
        mAverageDailyDistance = (TextView) view.findViewById(R.id.daily_average_distance_value);
        mAverageDailySteps = (TextView) view.findViewById(R.id.daily_average_steps_value);
        mAverageDailyCalories = (TextView) view.findViewById(R.id.daily_average_calories_value);

        mAverageDailyPointsBar = (AchievementBarView) view.findViewById(R.id.daily_average_points_bar);
        mAverageDailyDistanceBar = (AchievementBarView) view.findViewById(R.id.daily_average_distance_bar);
        mAverageDailyStepsBar = (AchievementBarView) view.findViewById(R.id.daily_average_steps_bar);
        mAverageDailyCaloriesBar = (AchievementBarView) view.findViewById(R.id.daily_average_calories_bar);

        mAveragePointsRank = (TextView) view.findViewById(R.id.daily_average_points_rank);
        mAverageDistanceRank = (TextView) view.findViewById(R.id.daily_average_distance_rank);
        mAverageStepsRank = (TextView) view.findViewById(R.id.daily_average_steps_rank);
        mAverageCaloriesRank = (TextView) view.findViewById(R.id.daily_average_calories_rank);

        mAverageDistanceUnit = (TextView) view.findViewById(R.id.daily_average_distance_unit);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        Log.d(TAG, "onAttach");
        super.onAttach(context);

        // get the unit preference
        useMetric = JaybirdApplication.getCurrentUser().isMetric();

        // Casting the context here makes a misconfigured host fail at attach time rather than on
        // the first visibility change.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        // Registering in onAttach means a payload can reach getAchievementPayload even before
        // onCreateView has bound the views.
        mBus = JaybirdApplication.getBus();
        mBus.register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;

        // The bus is fetched again, so unregistering acts on whatever instance the application
        // returns now; this call must stay paired with the register in onAttach.
        mBus = JaybirdApplication.getBus();
        mBus.unregister(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // All three conditions are needed: the request runs only when visible, only once before
        // data exists, and only while attached. A hint that arrives before onAttach is ignored,
        // and no request is repeated once mUserStatistics is set.
        if (isVisibleToUser && mUserStatistics == null && mListener != null) {
            mListener.onGetTotals();
        }
    }

    /**
     * Otto calls this for every AchievementsPayload posted on the bus, and this fragment reacts
     * only to the STATISTICS type.
     */
    @Subscribe public void getAchievementPayload(final AchievementsPayload payload) {
        Log.d(TAG, "achievement payload received: " + payload.getPayloadType().name());

        // The view updates are posted to the main thread, so they run there whichever thread
        // posted the payload.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (payload.getPayloadType() == AchievementsPayload.PayloadType.STATISTICS) {
                    mUserStatistics = payload.getStatistics();
                    populateScreenValues();
                }
            }
        });
    }

    /**
     * Each of the four sections writes the sum, the average, the bar percent and the rank text
     * from the matching trio of sum, average and quantile getters. The quantile is scaled to a
     * percent, so 0.92 becomes a bar at 92.
     */
    private void populateScreenValues() {
        Log.d(TAG, "showing totals");

        // score values
        mTotalPoints.setText(AchievementsHelper.formatNumber(mUserStatistics.getTotalScoreSum()));
        mAverageDailyPoints.setText(AchievementsHelper.formatNumber(mUserStatistics.getTotalScoreAverage()));
        // invalidate after setPercent forces the custom bar to redraw with the new value.
        mAverageDailyPointsBar.setPercent((float)mUserStatistics.getTotalScoreQuantile() * 100);
        mAverageDailyPointsBar.invalidate();
        mAveragePointsRank.setText(
                getRankDescriptionFromQuantile(mUserStatistics.getTotalScoreQuantile())
        );
        Log.d(TAG, "Avg Points Quantile: " + ((float)mUserStatistics.getTotalScoreQuantile() * 100));

        // distance values
        mTotalDistance.setText(AchievementsHelper.formatDistanceWithAbbrev(getContext(),
                mUserStatistics.getTotalDistanceSum(), useMetric));
        // The total uses the abbreviated unit inside its text, while the average is formatted with
        // one decimal and gets its unit from the separate label set below.
        mAverageDailyDistance.setText(AchievementsHelper.formatDistance(
                mUserStatistics.getTotalDistanceAverage(), 1, useMetric));
        mAverageDailyDistanceBar.setPercent((float)mUserStatistics.getTotalDistanceQuantile() * 100);
        mAverageDailyDistanceBar.invalidate();
        mAverageDistanceRank.setText(
                getRankDescriptionFromQuantile(mUserStatistics.getTotalDistanceQuantile())
        );
        // The unit label comes from useMetric, so it matches the formatting of both distance
        // values.
        mAverageDistanceUnit.setText(DistanceHelper.getAbbreviatedUnitResId(useMetric));
        Log.d(TAG, "Avg Distance Quantile: " + ((float)mUserStatistics.getTotalDistanceQuantile() * 100));

        // cycle values
        mTotalSteps.setText(AchievementsHelper.formatNumber(mUserStatistics.getTotalDemicyclesSum()));
        mAverageDailySteps.setText(AchievementsHelper.formatNumber(mUserStatistics.getTotalDemicyclesAverage()));
        mAverageDailyStepsBar.setPercent((float)mUserStatistics.getTotalDemicyclesQuantile() * 100);
        mAverageDailyStepsBar.invalidate();
        mAverageStepsRank.setText(
                getRankDescriptionFromQuantile(mUserStatistics.getTotalDemicyclesQuantile())
        );
        Log.d(TAG, "Avg Steps Quantile: " + ((float)mUserStatistics.getTotalDemicyclesQuantile() * 100));

        // calorie values
        mTotalCalories.setText(AchievementsHelper.formatNumber(mUserStatistics.getTotalCaloriesSum()));
        mAverageDailyCalories.setText(AchievementsHelper.formatNumber(mUserStatistics.getTotalCaloriesAverage()));
        mAverageDailyCaloriesBar.setPercent((float)mUserStatistics.getTotalCaloriesQuantile() * 100);
        mAverageDailyCaloriesBar.invalidate();
        mAverageCaloriesRank.setText(
                getRankDescriptionFromQuantile(mUserStatistics.getTotalCaloriesQuantile())
        );
        Log.d(TAG, "Avg Calories Quantile: " + ((float)mUserStatistics.getTotalCaloriesQuantile() * 100));
    }

    /**
     * Maps a 0 to 1 quantile onto a rank string by checking percent thresholds from the highest
     * down and taking the first match. The upper bands use inclusive bounds and the lowest two use
     * strict ones. For example, 0.92 gives 92, which is top10, and 0.40 gives top60, while 0.30
     * gives 30, which is not above 30 but above 20, so bottom30.
     */
    private String getRankDescriptionFromQuantile(double quantile) {
        // This default covers any percent of 20 or less, including zero and negative values.
        String description = getString(R.string.achievements_records_bottom20);

        double quantileValue = quantile * 100;
        if (quantileValue >= 95) {
            description = getString(R.string.achievements_records_top5);
        } else if (quantileValue >= 90) {
            description = getString(R.string.achievements_records_top10);
        } else if (quantileValue >= 80) {
            description = getString(R.string.achievements_records_top20);
        } else if (quantileValue >= 70) {
            description = getString(R.string.achievements_records_top30);
        } else if (quantileValue >= 60) {
            description = getString(R.string.achievements_records_top40);
        } else if (quantileValue >= 50) {
            description = getString(R.string.achievements_records_top50);
        } else if (quantileValue >= 40) {
            description = getString(R.string.achievements_records_top60);
        } else if (quantileValue > 30) {
            description = getString(R.string.achievements_records_bottom40);
        } else if (quantileValue > 20) {
            description = getString(R.string.achievements_records_bottom30);
        }

        Log.d(TAG, "quantile: " + description);

        return description;
    }

    /**
     * This is the single callback the fragment uses to ask its host to fetch the totals.
     */
    public interface OnFragmentInteractionListener {
        void onGetTotals();
    }
}
