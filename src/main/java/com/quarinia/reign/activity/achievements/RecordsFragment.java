/*
 * Shows the user's top three daily records in four categories (daily points, distance, demicycle
 * totals and active time), each with a header that expands a detail panel. onAttach reads the unit
 * preference, takes the host activity as the listener and registers on the Otto bus; onDetach
 * undoes both. When the page becomes visible with no records loaded, the host is asked to fetch
 * them, and the result comes back as an AchievementsPayload on the bus. The handler stores it in
 * mRecords and fills the views on the UI thread, and onCreateView refills from mRecords when the
 * view is rebuilt.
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
import com.quarinia.reign.models.achievements.UserRecords;
import com.quarinia.reign.payloads.AchievementsPayload;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;

public class RecordsFragment extends Fragment {

    /**
     * Null until a USER_RECORDS payload arrives; that null both triggers the request in
     * setUserVisibleHint and stops onCreateView from filling views. It is a fragment field, so it
     * outlives the view and lets a rebuilt view be filled at once.
     */
    UserRecords mRecords;

    private static final String TAG = RecordsFragment.class.getSimpleName();

    private TextView mMostDailyPoints1stDate, mMostDailyPoints1stValue;
    private TextView mMostDailyPoints2ndDate, mMostDailyPoints2ndValue;
    private TextView mMostDailyPoints3rdDate, mMostDailyPoints3rdValue;

    private TextView mLongestActive1stDate, mLongestActive1stHrValue, mLongestActive1stMinValue;
    private TextView mLongestActive2ndDate, mLongestActive2ndHrValue, mLongestActive2ndMinValue;
    private TextView mLongestActive3rdDate, mLongestActive3rdHrValue, mLongestActive3rdMinValue;

    private TextView mLongestDistance1stDate, mLongestDistance1stValue, mLongestDistance1stUnit;
    private TextView mLongestDistance2ndDate, mLongestDistance2ndValue, mLongestDistance2ndUnit;
    private TextView mLongestDistance3rdDate, mLongestDistance3rdValue, mLongestDistance3rdUnit;

    private TextView mMostSteps1stDate, mMostSteps1stValue;
    private TextView mMostSteps2ndDate, mMostSteps2ndValue;
    private TextView mMostSteps3rdDate, mMostSteps3rdValue;

    Bus mBus;

    /**
     * Set from the current user in onAttach; showRecords passes it to DistanceHelper for both the
     * unit label and the distance value, so both follow the same preference.
     */
    private boolean useMetric = false;

    private View mMostDailyPoints, mLongestDistance, mMostSteps, mLongestActiveTime;
    private View mMostDailyPointsExtended, mLongestDistanceExtended, mMostStepsExtended, mLongestActiveTimeExtended;


    /**
     * One listener serves all four headers and tells them apart by identity. It always collapses
     * every panel first, then opens the tapped one unless it was already open, so at most one
     * panel is shown. Example: tap distance opens it; tap distance again leaves all closed; then
     * tap steps opens steps.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            hideAllExtendedViews();
            if (view == mMostDailyPoints && view != mExpandedView) {
                mMostDailyPointsExtended.setVisibility(View.VISIBLE);
            } else if (view == mLongestDistance && view != mExpandedView) {
                mLongestDistanceExtended.setVisibility(View.VISIBLE);
            } else if (view == mMostSteps && view != mExpandedView) {
                mMostStepsExtended.setVisibility(View.VISIBLE);
            } else if (view == mLongestActiveTime && view != mExpandedView) {
                mLongestActiveTimeExtended.setVisibility(View.VISIBLE);
            }

            // Tapping the open header clears the record, so the next tap on it opens it again; any
            // other header becomes the new open one.
            mExpandedView = (view == mExpandedView) ? null : view ;
        }
    };

    /**
     * Header whose panel is currently open, or null when none is; compared by reference in the
     * click listener.
     */
    private View mExpandedView;

    public RecordsFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments and sets none, so the fragment needs no Bundle to restore.
     */
    public static RecordsFragment newInstance() {

        RecordsFragment records = new RecordsFragment();
        return records;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_records, container, false);

        mMostDailyPoints = rootView.findViewById(R.id.most_daily_points);
        mLongestDistance = rootView.findViewById(R.id.longest_distance);
        mMostSteps = rootView.findViewById(R.id.most_steps);
        mLongestActiveTime = rootView.findViewById(R.id.longest_active_time);

        mMostDailyPointsExtended = rootView.findViewById(R.id.most_daily_points_extended);
        mLongestDistanceExtended = rootView.findViewById(R.id.longest_distance_extended);
        mMostStepsExtended = rootView.findViewById(R.id.most_steps_extended);
        mLongestActiveTimeExtended = rootView.findViewById(R.id.longest_active_time_extended);

        // Only the headers get listeners; the extended panels are shown or hidden but never
        // clicked.
        mMostDailyPoints.setOnClickListener(mOnClickListener);
        mLongestDistance.setOnClickListener(mOnClickListener);
        mMostSteps.setOnClickListener(mOnClickListener);
        mLongestActiveTime.setOnClickListener(mOnClickListener);

        mMostDailyPoints1stDate = (TextView) rootView.findViewById(R.id.most_daily_points_1st_date);
        mMostDailyPoints1stValue = (TextView) rootView.findViewById(R.id.most_daily_points_1st_value);

        mMostDailyPoints2ndDate = (TextView) rootView.findViewById(R.id.most_daily_points_2nd_date);
        mMostDailyPoints2ndValue = (TextView) rootView.findViewById(R.id.most_daily_points_2nd_value);

        mMostDailyPoints3rdDate = (TextView) rootView.findViewById(R.id.most_daily_points_3rd_date);
        mMostDailyPoints3rdValue = (TextView) rootView.findViewById(R.id.most_daily_points_3rd_value);

        mLongestActive1stDate = (TextView) rootView.findViewById(R.id.longest_active_1st_date);
        mLongestActive1stHrValue = (TextView) rootView.findViewById(R.id.longest_active_1st_hr_value);
        mLongestActive1stMinValue = (TextView) rootView.findViewById(R.id.longest_active_1st_min_value);

        mLongestActive2ndDate = (TextView) rootView.findViewById(R.id.longest_active_2nd_date);
        mLongestActive2ndHrValue = (TextView) rootView.findViewById(R.id.longest_active_2nd_hr_value);
        mLongestActive2ndMinValue = (TextView) rootView.findViewById(R.id.longest_active_2nd_min_value);

        mLongestActive3rdDate = (TextView) rootView.findViewById(R.id.longest_active_3rd_date);
        mLongestActive3rdHrValue = (TextView) rootView.findViewById(R.id.longest_active_3rd_hr_value);
        mLongestActive3rdMinValue = (TextView) rootView.findViewById(R.id.longest_active_3rd_min_value);

        mLongestDistance1stDate = (TextView) rootView.findViewById(R.id.longest_distance_1st_date);
        mLongestDistance1stValue = (TextView) rootView.findViewById(R.id.longest_distance_1st_value);
        mLongestDistance1stUnit = (TextView) rootView.findViewById(R.id.longest_distance_1st_value_abbrev);

        mLongestDistance2ndDate = (TextView) rootView.findViewById(R.id.longest_distance_2nd_date);
        mLongestDistance2ndValue = (TextView) rootView.findViewById(R.id.longest_distance_2nd_value);
        mLongestDistance2ndUnit = (TextView) rootView.findViewById(R.id.longest_distance_2nd_value_abbrev);

        mLongestDistance3rdDate = (TextView) rootView.findViewById(R.id.longest_distance_3rd_date);
        mLongestDistance3rdValue = (TextView) rootView.findViewById(R.id.longest_distance_3rd_value);
        mLongestDistance3rdUnit = (TextView) rootView.findViewById(R.id.longest_distance_3rd_value_abbrev);

        mMostSteps1stDate = (TextView) rootView.findViewById(R.id.most_steps_1st_date);
        mMostSteps1stValue = (TextView) rootView.findViewById(R.id.most_steps_1st_value);

        mMostSteps2ndDate = (TextView) rootView.findViewById(R.id.most_steps_2nd_date);
        mMostSteps2ndValue = (TextView) rootView.findViewById(R.id.most_steps_2nd_value);

        mMostSteps3rdDate = (TextView) rootView.findViewById(R.id.most_steps_3rd_date);
        mMostSteps3rdValue = (TextView) rootView.findViewById(R.id.most_steps_3rd_value);

        // Covers records that arrived before this view existed or that survived a view rebuild;
        // otherwise the bus handler fills the views later.
        if (mRecords != null) {
            showRecords();
        }

        return rootView;

    }

    /**
     * Dereferences the panel fields, so it needs onCreateView to have run first.
     */
    private void hideAllExtendedViews() {
        mMostDailyPointsExtended.setVisibility(View.GONE);
        mLongestDistanceExtended.setVisibility(View.GONE);
        mMostStepsExtended.setVisibility(View.GONE);
        mLongestActiveTimeExtended.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);

        // The unit preference is read once per attach; a later change is not seen until the
        // fragment attaches again.
        useMetric = JaybirdApplication.getCurrentUser().isMetric();

        // Throwing here means mListener is never null while the fragment is attached.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        // Registration lets getAchievementsPayload receive posts; it is paired with the unregister
        // in onDetach.
        mBus = JaybirdApplication.getBus();
        mBus.register(this);
    }

    @Override
    public void onDetach(){
        super.onDetach();
        mListener = null;

        // Unregistering keeps payloads from reaching a detached fragment, where getActivity() in
        // the handler would return null.
        mBus = JaybirdApplication.getBus();
        mBus.unregister(this);
    }

    /**
     * The pager calls this when the page's visibility changes, possibly before onAttach, hence the
     * null check on mListener. A fetch is requested only while no records are held, so returning
     * to the page after a load does nothing.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (mRecords == null && mListener != null) {
                mListener.onGetRecords();
            }
        }
    }

    /**
     * Fills each category from up to the first three list entries, index 0 into the 1st row; extra
     * entries are ignored. It needs mRecords non-null and the views bound. Rows with no entry keep
     * their current text, except in the distance category, which writes the loading string into
     * them.
     */
    private void showRecords() {

        Log.d(TAG, "showing records");

        // If we have at least one value for most daily points...
        if (mRecords.getTotalScore().size() > 0) {
            UserRecords.TotalScore ts = mRecords.getTotalScore().get(0);
            mMostDailyPoints1stDate.setText(ts.getDate().toString(DateTimeFormat.mediumDate()));
            mMostDailyPoints1stValue.setText(AchievementsHelper.formatNumber(ts.getTotalScore()));

            // If we have a second value for most daily points...
            if (mRecords.getTotalScore().size() > 1) {
                ts = mRecords.getTotalScore().get(1);
                mMostDailyPoints2ndDate.setText(ts.getDate().toString(DateTimeFormat.mediumDate()));
                mMostDailyPoints2ndValue.setText(AchievementsHelper.formatNumber(ts.getTotalScore()));

                // If we have a third value for most daily points...
                if (mRecords.getTotalScore().size() > 2) {
                    ts = mRecords.getTotalScore().get(2);
                    mMostDailyPoints3rdDate.setText(ts.getDate().toString(DateTimeFormat.mediumDate()));
                    mMostDailyPoints3rdValue.setText(AchievementsHelper.formatNumber(ts.getTotalScore()));

                }
            }
        }

        // Unit labels are set on all three rows before and regardless of how many distance entries
        // exist.
        mLongestDistance1stUnit.setText(getString(DistanceHelper.getAbbreviatedUnitResId(useMetric)));
        mLongestDistance2ndUnit.setText(getString(DistanceHelper.getAbbreviatedUnitResId(useMetric)));
        mLongestDistance3rdUnit.setText(getString(DistanceHelper.getAbbreviatedUnitResId(useMetric)));

        // If we have at least one value for longest distance...
        if (mRecords.getTotalDistance().size() > 0) {
            UserRecords.TotalDistance td = mRecords.getTotalDistance().get(0);
            mLongestDistance1stDate.setText(td.getDate().toString(DateTimeFormat.mediumDate()));
            // The distance is narrowed to float and formatted by DistanceHelper under the user's
            // unit preference.
            mLongestDistance1stValue.setText(DistanceHelper.getDistanceDisplayString((float)td.getTotalDistance(), useMetric, 1));
        }

        // If we have a second value for longest distance...
        if (mRecords.getTotalDistance().size() > 1) {
            UserRecords.TotalDistance td = mRecords.getTotalDistance().get(1);
            mLongestDistance2ndDate.setText(td.getDate().toString(DateTimeFormat.mediumDate()));
            mLongestDistance2ndValue.setText(DistanceHelper.getDistanceDisplayString((float) td.getTotalDistance(), useMetric, 1));

            // If we have a third value for longest distance...
            if (mRecords.getTotalDistance().size() > 2) {
                td = mRecords.getTotalDistance().get(2);
                mLongestDistance3rdDate.setText(td.getDate().toString(DateTimeFormat.mediumDate()));
                mLongestDistance3rdValue.setText(DistanceHelper.getDistanceDisplayString((float) td.getTotalDistance(), useMetric, 1));

            } else {
                // Row 3 shows the loading string only when exactly two entries exist.
                mLongestDistance3rdDate.setText(getString(R.string.data_loading));
                mLongestDistance3rdValue.setText(getString(R.string.data_loading));
            }
        } else {
            // Reached when fewer than two entries exist; row 3 is not touched on this path.
            mLongestDistance2ndDate.setText(getString(R.string.data_loading));
            mLongestDistance2ndValue.setText(getString(R.string.data_loading));
        }

        // If we have at least one value for most steps...
        if (mRecords.getTotalDemicycles().size() > 0) {
            // Shown in the "most steps" rows; values come from the demicycle totals and use the
            // same number formatting as daily points.
            UserRecords.TotalDemicycles td = mRecords.getTotalDemicycles().get(0);
            mMostSteps1stDate.setText(td.getDate().toString(DateTimeFormat.mediumDate()));
            mMostSteps1stValue.setText(AchievementsHelper.formatNumber(td.getTotalDemicycles()));

            // If we have a second value for most steps...
            if (mRecords.getTotalDemicycles().size() > 1) {
                td = mRecords.getTotalDemicycles().get(1);
                mMostSteps2ndDate.setText(td.getDate().toString(DateTimeFormat.mediumDate()));
                mMostSteps2ndValue.setText(AchievementsHelper.formatNumber(td.getTotalDemicycles()));

                // If we have a third value for most steps...
                if (mRecords.getTotalDemicycles().size() > 2) {
                    td = mRecords.getTotalDemicycles().get(2);
                    mMostSteps3rdDate.setText(td.getDate().toString(DateTimeFormat.mediumDate()));
                    mMostSteps3rdValue.setText(AchievementsHelper.formatNumber(td.getTotalDemicycles()));

                }
            }
        }

        // If we have at least one value for longest active time...
        if (mRecords.getTotalActiveTime().size() > 0) {
            UserRecords.TotalActiveTime ta = mRecords.getTotalActiveTime().get(0);
            // Seconds are turned into milliseconds for Duration; the cast to long comes before the
            // multiply, so the product is computed in long. Example: 5430 s gives 5,430,000 ms.
            Duration d = new Duration((long) ta.getTotalActiveTime() * 1000);
            mLongestActive1stDate.setText(ta.getDate().toString(DateTimeFormat.mediumDate()));
            // getStandardHours is whole hours, truncated; 5430 s gives 1.
            mLongestActive1stHrValue.setText(String.valueOf(d.getStandardHours()));
            // getStandardMinutes counts all minutes, not just those past the hour, so % 60 removes
            // the hours already shown; 5430 s gives 90 minutes, shown as 30.
            mLongestActive1stMinValue.setText(String.valueOf(d.getStandardMinutes() % 60));

            // If we have a second value for longest active time...
            if (mRecords.getTotalActiveTime().size() > 1) {
                ta = mRecords.getTotalActiveTime().get(1);
                d = new Duration((long) ta.getTotalActiveTime() * 1000);
                mLongestActive2ndDate.setText(ta.getDate().toString(DateTimeFormat.mediumDate()));
                mLongestActive2ndHrValue.setText(String.valueOf(d.getStandardHours()));
                mLongestActive2ndMinValue.setText(String.valueOf(d.getStandardMinutes() % 60));

                // If we have a third value for longest active time...
                if (mRecords.getTotalActiveTime().size() > 2) {
                    ta = mRecords.getTotalActiveTime().get(2);
                    d = new Duration((long) ta.getTotalActiveTime() * 1000);
                    mLongestActive3rdDate.setText(ta.getDate().toString(DateTimeFormat.mediumDate()));
                    mLongestActive3rdHrValue.setText(String.valueOf(d.getStandardHours()));
                    mLongestActive3rdMinValue.setText(String.valueOf(d.getStandardMinutes() % 60));

                }
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called by setUserVisibleHint when the page is visible and no records are held; the
         * result is expected back as a bus payload.
         */
        void onGetRecords();
    }

    /**
     * Assigned in onAttach and cleared in onDetach, so it is non-null only while attached.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Otto delivers on the posting thread, so view updates are moved to the UI thread. The payload
     * type is logged for every post, including types that are then ignored.
     */
    @Subscribe
    public void getAchievementsPayload(final AchievementsPayload payload) {
        Log.d(TAG, "achievement payload received: " + payload.getPayloadType().name());

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only USER_RECORDS payloads replace mRecords and redraw; each one overwrites
                // earlier records completely.
                if (payload.getPayloadType() == AchievementsPayload.PayloadType.USER_RECORDS) {
                    mRecords = payload.getRecords();
                    showRecords();
                }
            }
        });
    }
}
