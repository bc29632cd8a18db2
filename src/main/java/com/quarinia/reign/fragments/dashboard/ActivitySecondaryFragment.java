/*
 * Drives the lower half of the dashboard's Activity tab: a ListView of moments and a grid of daily
 * totals. While resumed, the fragment is registered on the application's Otto bus. Each
 * ActivitySecondaryDataPayload it receives builds a fresh WorkoutGraphAdapter for the list and
 * rewrites the grid through setActivityData. A click on a list item opens that item's info view
 * with an animation and closes the others through the adapter. The opened item is remembered in
 * lastGraphItem so it can be marked closed on the next open.
 */
package com.quarinia.reign.fragments.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.R;
import com.quarinia.reign.activity.dashboard.fragment.dashboard.view.lower.activity.graph.ActivityGraphItemView;
import com.quarinia.reign.activity.dashboard.fragment.dashboard.view.lower.activity.graph.WorkoutGraphAdapter;
import com.quarinia.reign.activity.dashboard.fragment.dashboard.view.lower.activity.graph.WorkoutGraphAdapterItem;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.data.models.ActivitySummary;
import com.quarinia.reign.data.models.Moment;
import com.quarinia.reign.helpers.DistanceHelper;
import com.quarinia.reign.helpers.GAHelper;
import com.quarinia.reign.payloads.ActivitySecondaryDataPayload;
import com.quarinia.reign.view.ThreeDimensionBarView;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.List;

import org.joda.time.Duration;

//
// The secondary fragment of the Activity tab of the dashboard. It includes the list of
// workouts and the grid summary.
//
public class ActivitySecondaryFragment extends Fragment
        implements AdapterView.OnItemClickListener {

    // Fields ---------------------------------------------------------------------------------
    private ListView graph;

    private ThreeDimensionBarView percentBarView;

    /**
     * Grid text views, found in configActivityGrid and written only by setGridSummary.
     */
    private TextView activityGridCalories;
    private TextView activityGridSteps;
    private TextView activityGridGoalPercent;
    private TextView activityGridDistance;
    private TextView activityGridDistanceUnits;
    private TextView activityGridActiveHours;
    private TextView activityGridActiveMin;
    private TextView activityGridInactiveHours;
    private TextView activityGridInactiveMin;

    /**
     * The item opened by the last click; the next open marks it CLOSED before this field is
     * overwritten. After a new payload it can still refer to an item of the previous adapter.
     */
    private WorkoutGraphAdapterItem lastGraphItem;
    /**
     * Kept so closeOthers can reach the adapter currently set on the list.
     */
    private WorkoutGraphAdapter graphAdapter;

    private Bus bus;
    private Context mContext;

    //
    // Life Cycle
    //

    public static ActivitySecondaryFragment newInstance() {
        ActivitySecondaryFragment fragment = new ActivitySecondaryFragment();
        return fragment;
    }

    public ActivitySecondaryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_activity_seondary, container, false);

        graph = (ListView) v.findViewById(R.id.list_graph);
        // Item clicks are routed to onItemClick on this fragment.
        graph.setOnItemClickListener(this);

        configActivityGrid(v);

        return v;
    }

    private void configActivityGrid(View v) {
        activityGridCalories = (TextView) v.findViewById(R.id.activity_grid_calories);
        activityGridSteps = (TextView) v.findViewById(R.id.activity_grid_steps);
        activityGridGoalPercent = (TextView) v.findViewById(R.id.activity_grid_goal_percent);
        activityGridDistance = (TextView) v.findViewById(R.id.activity_grid_distance);
        activityGridDistanceUnits = (TextView) v.findViewById(R.id.activity_grid_distance_units);
        activityGridActiveHours = (TextView) v.findViewById(R.id.activity_grid_active_hours);
        activityGridActiveMin = (TextView) v.findViewById(R.id.activity_grid_active_min);
        activityGridInactiveHours = (TextView) v.findViewById(R.id.activity_grid_inactive_hours);
        activityGridInactiveMin = (TextView) v.findViewById(R.id.activity_grid_inactive_min);

        percentBarView = (ThreeDimensionBarView) v.findViewById(R.id.bar3d_percent);
        // The goal bar is switched to its green style once, when the views are found.
        percentBarView.useGreenBar();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Context kept for the analytics hit in setUserVisibleHint.
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void setActivityData(ActivitySummary activitySummary, List<Moment> momentList, User user,
                                 float goalPercent) {
        // A new adapter is built for every payload, so the list is rebuilt rather than updated in
        // place.
        WorkoutGraphAdapter workoutGraphAdapter = new WorkoutGraphAdapter(getActivity(), momentList);

        setGraphAdapter(workoutGraphAdapter);
        setGridSummary(activitySummary, user, goalPercent);
    }

    /*
	 *	Logic
	 */

    private void setGridSummary(ActivitySummary activitySummary, User user, float goalPercent) {
        // With a null summary the grid is left untouched and keeps its previous values, although
        // setActivityData has already replaced the list.
        if (activitySummary != null) {
            boolean useMetric = user.isMetric();
            DistanceHelper distanceHelper = new DistanceHelper();

            activityGridCalories.setText(String.valueOf(activitySummary.getTotalCalories()));
            activityGridSteps.setText(String.valueOf(activitySummary.getTotalSteps()));

            try {
                // The DistanceHelper string is parsed with the default-locale NumberFormat and
                // printed back with String.valueOf. For example, a string such as "1,234.5" in a
                // US locale shows as 1234.5. If parsing fails, the stack trace is printed and the
                // old distance text stays.
                activityGridDistance.setText(String.valueOf(
                        NumberFormat.getInstance().parse(distanceHelper.
                                getDistanceDisplayString(activitySummary.getTotalDistance(), useMetric))
                                .floatValue()));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The unit label follows the same isMetric flag that formatted the distance.
            activityGridDistanceUnits.setText(useMetric ? getString(R.string.view_lower_dashboard_activity_grid_km) : getString(R.string.view_lower_dashboard_activity_grid_mi));

            // goalPercent is a percentage: 87.9 shows as "87%" after the int cast, while the bar
            // gets the fraction 0.879.
            activityGridGoalPercent.setText((int) goalPercent + "%");
            percentBarView.setPercentage(goalPercent / 100F);

            // Active and total times are multiplied by 1000 into milliseconds for Joda Duration;
            // inactive time is total duration minus active time.
            Duration active = new Duration((int) (activitySummary.getActiveTime() * 1000F));
            Duration inactive = new Duration((int) ((activitySummary.getTotalDuration() - activitySummary.getActiveTime()) * 1000F));

            // Hours are whole standard hours and minutes are the remainder. For example, an active
            // time of 5400 gives 5,400,000 ms, which shows as 1 hour and 90 % 60 = 30 minutes.
            activityGridActiveHours.setText(String.valueOf(active.getStandardHours()));
            activityGridActiveMin.setText(String.valueOf(active.getStandardMinutes() % 60L));
            activityGridInactiveHours.setText(String.valueOf(inactive.getStandardHours()));
            activityGridInactiveMin.setText(String.valueOf(inactive.getStandardMinutes() % 60L));
        }
    }

    /*
     *	Workout Graph View
     */

    // Set the graph adapter ------------------------------------------------------------------
    // PARAMS: adapter the WorkoutGraphAdapter to set to the graph ListView
    private void setGraphAdapter(WorkoutGraphAdapter adapter) {
        // The field and the ListView get the same adapter, which closeOthers relies on.
        this.graphAdapter = adapter;
        this.graph.setAdapter(adapter);
    }

    // Event Listeners ------------------------------------------------------------------------

    // Handle clicks on graph items -----------------------------------------------------------
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks on views that are not ActivityGraphItemView are ignored.
        if (view instanceof ActivityGraphItemView) {
            ActivityGraphItemView graphView = (ActivityGraphItemView) view;
            WorkoutGraphAdapterItem graphItem = graphView.getWorkoutGraphAdapterItem();

            if (graphView.canOpen()) {
                // open
                this.openNew(graphView);
                // closeOthers must run before savePrior, because it marks the previously saved
                // item CLOSED; saving first would mark the item just opened as closed.
                this.closeOthers(graphView, this.lastGraphItem);
                this.savePrior(graphItem);
            } else {
                // in any other case, close the item if it is open
                this.closeInfoView(graphView);
            }
        }
    }

    // Animate graph item opening to reveal the info view inside ------------------------------
    // PARAMS: graphView the ActivityGraphItemView we're trying to open
    private void openNew(ActivityGraphItemView graphView) {
        // Only the integer code passed to startAnimation differs from closeInfoView.
        graphView.startAnimation(12513262);
    }

    // Animate graph item closing to hide the info view inside --------------------------------
    // PARAMS: graphView the ActivityGraphItemView we're trying to close
    private void closeInfoView(ActivityGraphItemView graphItemView) {
        graphItemView.startAnimation(12513263);
    }

    // Save the most recent item that was open ------------------------------------------------
    // PARAMS: graphItem the last WorkoutGraphAdapterItem that was open in the ListView
    private void savePrior(WorkoutGraphAdapterItem graphItem) {
        this.lastGraphItem = graphItem;
    }

    // Close all items besides the clicked one ------------------------------------------------
    // PARAMS:	graphItemView the ActivityGraphItemView that was clicked
    //			graphItem the previously opened WorkoutGraphAdapterItem
    private void closeOthers(ActivityGraphItemView graphItemView,
                             WorkoutGraphAdapterItem graphItem) {
        // After the adapter closes the other views, the previously opened item, if any, has its
        // state set to CLOSED directly; it is null before the first open.
        this.graphAdapter.closeOthers(graphItemView);
        if (graphItem != null) {
            graphItem.setAnimState(WorkoutGraphAdapterItem.AnimState.CLOSED);
        }
    }

    //
    // Event Listeners
    //

    @Subscribe
    public void getActivitySecondaryDataPayload(
            ActivitySecondaryDataPayload activitySecondaryDataPayload) {
        if (activitySecondaryDataPayload != null) {
            // Runs only between onResume and onPause, after onCreateView has found the list and
            // grid views that setActivityData writes to.
            Log.d("Secondary Payload", activitySecondaryDataPayload.toString());
            setActivityData(
                    activitySecondaryDataPayload.getActivitySummary(),
                    activitySecondaryDataPayload.getMomentsList(),
                    activitySecondaryDataPayload.getUser(),
                    activitySecondaryDataPayload.getGoalPercent());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisible) {
        // Sends a screen hit named after this class whenever the fragment becomes visible.
        if (isVisible) {
            GAHelper.sendScreenHit(mContext, this.getClass().getSimpleName());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Register here and unregister in onPause; the two must stay paired, since Otto rejects
        // unregistering an object that is not registered.
        bus = JaybirdApplication.getBus();
        bus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        bus = JaybirdApplication.getBus();
        bus.unregister(this);
    }


}
