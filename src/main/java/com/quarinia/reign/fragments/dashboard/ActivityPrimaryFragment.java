/*
 * Drives the upper half of the dashboard's Activity tab. onCreateView inflates the layout, then
 * initLayout finds the views, configLayout wires them, and loadChildFragment puts an
 * ActivitySecondaryFragment below them. That order matters because configLayout uses the views
 * initLayout found. While resumed, the fragment is registered on the application's Otto bus, so
 * each ActivityDataPayload it receives is stored in the data fields and drawn by renderData into
 * the workout selector, the ring and the chart. Callers open or close the timeline panel through
 * openPanel and closePanel.
 */
package com.quarinia.reign.fragments.dashboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.R;
import com.quarinia.reign.activity.achievements.AchievementsActivity;
import com.quarinia.reign.activity.dashboard.fragment.dashboard.view.upper.activity.ActivityChartView;
import com.quarinia.reign.activity.dashboard.fragment.dashboard.view.upper.activity.ActivityDashboardSelectWorkoutView2;
import com.quarinia.reign.activity.dashboard.listeners.SlidingPanelListener;
import com.quarinia.reign.activity.dashboard.view.rings.ActivityRing;
import com.quarinia.reign.activity.history.HistoryActivity;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.data.models.ActivityGoalRecommendation;
import com.quarinia.reign.data.models.ActivityInfo;
import com.quarinia.reign.data.models.ActivitySuggestion;
import com.quarinia.reign.data.models.ActivitySummary;
import com.quarinia.reign.helpers.DashboardFragmentHelper;
import com.quarinia.reign.helpers.DateHelpers;
import com.quarinia.reign.helpers.GAHelper;
import com.quarinia.reign.payloads.ActivityDataPayload;
import com.quarinia.reign.view.SlidingUpPanelDividerView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.List;

import org.joda.time.DateTime;

public class ActivityPrimaryFragment
		extends DashboardPrimaryFragment
		implements ActivityDashboardSelectWorkoutView2.ActivityDashboardSelectWorkoutListener {

	// Member variables ------------------------------------------------------------------------
	private SlidingUpPanelLayout activityTimelineSlidingPanel;
	/**
	 * Created once with the fragment and reused: every loadChildFragment call replaces the child
	 * container with this same instance.
	 */
	private ActivitySecondaryFragment activitySecondaryFragment = new ActivitySecondaryFragment();
	private ActivityDashboardSelectWorkoutView2 selectWorkoutView;
	private ActivityChartView chart;
	private ActivityRing ring;
	private SlidingUpPanelDividerView dividerView;
	private ActionBar actionBar;
	private Bus bus;
	private Context mContext;

	// View Members
	private ImageView mHistoryQuicklink;
	private ImageView mAchievementsQuicklink;

	// Data Objects
	private ActivitySummary activitySummary;
	/**
	 * These fields and activitySummary above hold the values of the last ActivityDataPayload. They
	 * are replaced together just before each renderData call, which reads all of them.
	 */
	private ActivityGoalRecommendation activityGoalRecommendation;
	private List<ActivitySuggestion> suggestions;
	private List<Float> activityChartValues;
	private float remainingPercentOfDay;
	/**
	 * Hides the public user field of DashboardPrimaryFragment; renderData reads this private one,
	 * set from each payload.
	 */
	private User user;

	// Life Cycle ------------------------------------------------------------------------------
	public static ActivityPrimaryFragment newInstance() {
		ActivityPrimaryFragment fragment = new ActivityPrimaryFragment();
		return fragment;
	}

	public ActivityPrimaryFragment() {
		// required empty constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		Log.d(this.getClass().getSimpleName(), "onCreateView");
		View v = inflater.inflate(R.layout.fragment_activity_primary, container, false);

		if (getActivity() != null) {
			actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		}

		// actionBar is read first so configLayout can hand it to the panel listener; it stays null
		// when the fragment has no activity. initLayout must run before configLayout, which calls
		// methods on the views initLayout looks up.
		initLayout(v);
		configLayout();
		loadChildFragment();

		/**
		 * Add top padding to the layout container
		 */
		RelativeLayout viewContainer = (RelativeLayout) v.findViewById(R.id.activity_container);
		// Pads the container's top through DashboardFragmentHelper, using the host activity.
		DashboardFragmentHelper.addTopPadding(getActivity(), viewContainer);

		return v;
	}

	@Subscribe
	public void getActivityDataPayload(ActivityDataPayload activityDataPayload) {
		// A null payload is ignored and the previously rendered data stays on screen.
		if (activityDataPayload != null) {
			activitySummary = activityDataPayload.getActivitySummary();
			activityGoalRecommendation = activityDataPayload.getActivityGoalRecommendation();
			suggestions = activityDataPayload.getSuggestions();
			activityChartValues = activityDataPayload.getActivityChartValues();
			remainingPercentOfDay = activityDataPayload.getRemainingPercentOfDay();
			user = activityDataPayload.getUser();
			// Reached only from the bus handler, which runs between onResume and onPause, after
			// onCreateView has found the views renderData writes to.
			renderData();
		}
	}

	@Override
	public void initLayout(View v) {
		selectWorkoutView = (ActivityDashboardSelectWorkoutView2) v.findViewById(R.id.view_select);
		ring = (ActivityRing) v.findViewById(R.id.view_ring);
		chart = (ActivityChartView) v.findViewById(R.id.chart_activity);
		dividerView = (SlidingUpPanelDividerView) v.findViewById(R.id.activity_panel_divider);

		activityTimelineSlidingPanel = (SlidingUpPanelLayout) v.findViewById(R.id.activity_timeline_sliding_panel);

		mHistoryQuicklink = (ImageView) v.findViewById(R.id.history_quicklink);
		mAchievementsQuicklink = (ImageView) v.findViewById(R.id.achievements_quicklink);

	}

	@Override
	public void configLayout() {
		selectWorkoutView.setSelectWorkoutListener(this);
		chart.setDataTest();

		dividerView.setTextBeforeArrow("ACTIVITY");
		dividerView.setTextAfterArrow("TIMELINE");

		// The listener gets this fragment, the divider and the action bar, which may be null.
		activityTimelineSlidingPanel.setPanelSlideListener(new SlidingPanelListener(this, dividerView, actionBar));

		mHistoryQuicklink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), HistoryActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

		mAchievementsQuicklink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AchievementsActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
	}

	@Override
	public void loadChildFragment() {
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		// replace rather than add, so repeated calls leave a single child in the secondary
		// container.
		ft.replace(R.id.activity_secondary_view, activitySecondaryFragment);
		ft.commit();
	}

	// Logic ------------------------------------------------------------------------------------
	public void renderData() {
		selectWorkoutView.setActivityData(activitySummary);
		ring.setActivityData(activitySummary, activityGoalRecommendation, suggestions,
				remainingPercentOfDay, user);

		// Without a summary the chart starts at the current time; otherwise it starts 10 seconds
		// (Math.round(10F)) before the summary's start time.
		DateTime startTime =
				activitySummary != null ?
						activitySummary.getStartTime().minusSeconds(Math.round(10F)) :
						DateTime.now();

		// The end is built by DateHelpers from startTime and the user's bed time.
		DateTime endTime =
				DateHelpers.convertSecondsOfDayToDateTime(
						startTime,
						user.getBedTime());

		// When bed time is numerically below wake time, the end moves one day later; for example,
		// a bed time of 3600 with a wake time of 25200 pushes endTime to the next day.
		if (user.getBedTime() < user.getWakeTime()) {
			endTime = endTime.plusDays(1);
		}

		// The end is clamped to no earlier than now, so the chart's range reaches at least the
		// current time.
		if (endTime.isBefore(DateTime.now())) {
			endTime = DateTime.now();
		}

		// Only times of day reach the chart, with no date. A range crossing midnight arrives with
		// an end earlier than its start: for example, a start of 08:00 and an end of 01:00 the
		// next day.
		chart.setActivityData(
				activityChartValues,
				startTime.toLocalTime(),
				endTime.toLocalTime());
	}

	// Event Listeners ---------------------------------------------------------------------------
	@Override
	public void onActivitySelected(ActivityInfo activityInfo) {
		// Null and non-null selections are both forwarded unchanged to the ring.
		if (activityInfo == null) {
			ring.selectActivity(null);
		} else {
			ring.selectActivity(activityInfo);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause keeps the @Subscribe handler live only
		// while the fragment is resumed. The two calls must stay paired, since Otto rejects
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

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Keeps the application context, not the activity, for the analytics hit sent from
		// setUserVisibleHint.
		mContext = activity.getApplicationContext();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void openPanel() {
		// The panel stays null until onCreateView has run initLayout, so a call made before that
		// does nothing.
		if (activityTimelineSlidingPanel != null) {
			activityTimelineSlidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
		}

	}

	@Override
	public void closePanel() {
		if (activityTimelineSlidingPanel != null) {
			activityTimelineSlidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisible) {
		super.setUserVisibleHint(isVisible);
		if (isVisible) {
			// Sends a screen hit named after this class each time the fragment becomes visible.
			GAHelper.sendScreenHit(mContext, this.getClass().getSimpleName());
		}
	}

}
