/*
 * Drives the sleep dashboard page: a ring dial, the ideal-sleep time text, a trend chart and a
 * sliding panel that hosts a secondary sleep fragment. onCreateView finds the views, configures
 * the panel, loads the child fragment and renders once. If no data has arrived by then, that
 * render falls back to the user's optimal sleep amount. While the fragment is resumed it is
 * registered on the application bus, so sleep payloads re-render the text and dial, and trend
 * payloads rebuild the chart. openPanel and closePanel let other code expand or collapse the panel
 * once it exists.
 */
package com.quarinia.reign.fragments.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.Chart;
import com.quarinia.reign.Constants;
import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.R;
import com.quarinia.reign.activity.dashboard.charting.SleepTrendChart;
import com.quarinia.reign.activity.dashboard.listeners.SlidingPanelListener;
import com.quarinia.reign.activity.dashboard.view.rings.SleepRing;
import com.quarinia.reign.data.api.objects.SleepData;
import com.quarinia.reign.data.models.Sleep;
import com.quarinia.reign.helpers.DashboardFragmentHelper;
import com.quarinia.reign.helpers.GAHelper;
import com.quarinia.reign.payloads.SleepDataPayload;
import com.quarinia.reign.payloads.SleepTrendChartPayload;
import com.quarinia.reign.view.SlidingUpPanelDividerView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.List;

import org.joda.time.Duration;

public class SleepPrimaryFragment extends DashboardPrimaryFragment {

	// Fragments
	private SleepSecondaryFragment sleepSecondaryFragment;

	// Layouts
	private FrameLayout mChartContainer;
	private SlidingUpPanelLayout sleepTimelineSlidingPanel;
	private TextView idealSleepView;
	private TextView mSleepTrendNoDataText;

	// Fields
	public SleepData sleepData;
	/**
	 * Raw sleep record from the last SleepDataPayload; it is handed to the ring together with the
	 * SleepData and stays null until a payload arrives.
	 */
	private Sleep sleep;
	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Used to convert between minutes and hours in setSleepData and renderData.
	 */
	public static final int MINUTES_PER_HOUR = 60;

	// Context
	private ActionBar actionBar;
	private Context mContext;

	// Variables
	private SleepRing ring;
	private SleepTrendChart mSleepTrendChart;
	private SlidingUpPanelDividerView dividerView;

	private Bus bus;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment.
	 *
	 * @return A new instance of fragment SleepPrimaryFragment.
	 */
	public static SleepPrimaryFragment newInstance() {
		// Init vars
		SleepPrimaryFragment fragment = new SleepPrimaryFragment();
		
		// Return an instance of the view
		return fragment;
	}

	/**
	 * Public no-argument constructor; creates the child fragment.
	 */
	public SleepPrimaryFragment() {
		// Created once per instance, so each view creation reattaches the same child fragment.
		sleepSecondaryFragment = new SleepSecondaryFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_sleep_primary, container, false);

		if (getActivity() != null) {
			// Read before configLayout because the panel listener is given this action bar; it
			// stays null when there is no activity.
			actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		}

		// initLayout must run first, because configLayout and renderData use the views it looks
		// up.
		initLayout(v);
		configLayout();
		loadChildFragment();

		View viewContainer = v.findViewById(R.id.sleep_container);
		DashboardFragmentHelper.addTopPadding(getActivity(), viewContainer);
		renderData();
		
		return v;
	}

	public void setSleepData(SleepData sleepData) {
		// The ideal duration is in minutes. For 450 it becomes 27,000,000 ms, which gives 7 whole
		// hours and 450 whole minutes; 450 - 420 = 30 minutes are left over, shown as 07:30.
		Duration totalSleepTime = new Duration(sleepData.getIdealSleepDuration() * Constants.MILLISECONDS_PER_MINUTE);

		int wakeHours = (int) Math.floor(totalSleepTime.getStandardHours());
		int wakeMinutes = (int) (Math.floor(totalSleepTime.getStandardMinutes()) - (wakeHours * MINUTES_PER_HOUR));
		String idealSleep = String.format("%02d:%02d", wakeHours, wakeMinutes);

		// Update text
		idealSleepView.setText(idealSleep);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Register Bus
		bus = JaybirdApplication.getBus();
		// Registration lasts only from resume to pause, so payloads posted while the fragment is
		// paused are not delivered here.
		bus.register(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Unregister Bus
		bus = JaybirdApplication.getBus();
		bus.unregister(this);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mContext = context;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void initLayout(View v) {
		dividerView = ((SlidingUpPanelDividerView) v.findViewById(R.id.sleep_panel_divider));
		sleepTimelineSlidingPanel = ((SlidingUpPanelLayout) v.findViewById(R.id.sleep_timeline_sliding_panel));
		idealSleepView = (TextView) v.findViewById(R.id.ideal_sleep_time);
		ring = (SleepRing) v.findViewById(R.id.view_ring2);
		mChartContainer = (FrameLayout) v.findViewById(R.id.sleep_trend_chart_container);
		mSleepTrendNoDataText = (TextView) v.findViewById(R.id.sleep_trend_chart_no_data_text);
	}

	@Override
	public void configLayout() {
		dividerView.setTextBeforeArrow("SLEEP");
		dividerView.setTextAfterArrow("DETAIL");

		sleepTimelineSlidingPanel.setPanelSlideListener(new SlidingPanelListener(this, dividerView, actionBar));
	}

	@Override
	public void loadChildFragment() {
		// Retrieve container
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();

		// Load fragment into parent view
		ft.replace(R.id.sleep_secondary_view, sleepSecondaryFragment);
		// Replace rather than add, so repeated view creation does not stack copies of the child in
		// the container.
		ft.commit();
	}

	@Override
	public void openPanel() {
		// Verify that SlidingUpPanelLayout hasn't been destroyed yet
		if (sleepTimelineSlidingPanel != null) {
			// The null check covers calls made before the view has been created.
			sleepTimelineSlidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
		}
	}

	@Override
	public void closePanel() {
		// Verify that SlidingUpPanelLayout hasn't been destroyed yet
		if (sleepTimelineSlidingPanel != null) {
			sleepTimelineSlidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
		}
	}

	// Private method to update the Dial on the Sleep Dashboard
	private void setSleepDial(SleepData sleepData) {
		ring.setSleepData(sleepData, sleep);
	}

	@Subscribe
	public void getSleepDataPayload(SleepDataPayload payload) {
		if (payload != null) {
			// user is an inherited field; all three values are replaced together before
			// re-rendering.
			user = payload.getUser();
			sleep = payload.getSleep();
			sleepData = payload.getSleepData();
			renderData();
		}
	}

	@Subscribe
	public void getSleepTrendChartPayload(SleepTrendChartPayload payload) {
		if (payload != null) {
			// Clear out existing views
			clearChart();

			// New chart
			mSleepTrendChart = new SleepTrendChart(mContext);
			// Old chart views were removed first, so the container holds only this new chart.
			setChart(mSleepTrendChart.getChart());
			if (payload.getSleepLengthsInHours() != null) {
				mSleepTrendChart.setData(payload.getSleepLengthsInHours(), payload.getDates());
				mSleepTrendNoDataText.setVisibility(View.INVISIBLE);
				setSleepTrendChartYLabels(mSleepTrendChart.getyAxisValues());
			}
			else {
				// Without sleep lengths the chart is filled with random values and the no-data
				// text is shown over it.
				mSleepTrendChart.setRandomData();
				setSleepTrendChartYLabels(mSleepTrendChart.getyAxisValues());
				mSleepTrendNoDataText.setVisibility(View.VISIBLE);
			}
		}
	}

	public void renderData() {
		SleepData renderSleep;
		if (sleepData == null) {
			renderSleep = new SleepData();
			// Integer division truncates: an optimal amount of 28,800 becomes 480, which
			// setSleepData shows as 08:00. Both the ideal and the recommended durations get this
			// value.
			int sleepAmountMinutes = JaybirdApplication.getCurrentUser().getOptimalSleepAmount() / MINUTES_PER_HOUR;

			renderSleep.setIdealSleepDuration(sleepAmountMinutes);
			renderSleep.setRecommendedSleepDuration(sleepAmountMinutes);
		} else {
			renderSleep = sleepData;
		}

		setSleepData(renderSleep);
		setSleepDial(renderSleep);
	}

	@Override
	public void setUserVisibleHint(boolean isVisible) {
		super.setUserVisibleHint(isVisible);
		if (isVisible && mContext != null) {
			// Track Google Analytics
			GAHelper.sendScreenHit(mContext, getClass().getSimpleName());
		}
	}

	public void setChart(Chart chart) {
		// Does nothing before initLayout has run or when the chart is null.
		if (mChartContainer != null && chart != null) {
			Log.d(TAG, "Adding chart: " + chart);
			mChartContainer.addView(chart);
		}
	}

	public void clearChart() {
		if (mChartContainer != null) {
			mChartContainer.removeAllViews();
		}
	}

	public void setSleepTrendChartYLabels(List<Float> sleepTrendChartYLabels) {
		// Needs at least three values, taken in order as high, mid and low and formatted to one
		// decimal in the default locale; getView() must be non-null when this runs.
		if (sleepTrendChartYLabels.size() > 2) {
			((TextView) getView().findViewById(R.id.sleep_trend_chart_y_label_high)).setText(String.format("%.1f", sleepTrendChartYLabels.get(0)));
			((TextView) getView().findViewById(R.id.sleep_trend_chart_y_label_mid)).setText(String.format("%.1f", sleepTrendChartYLabels.get(1)));
			((TextView) getView().findViewById(R.id.sleep_trend_chart_y_label_low)).setText(String.format("%.1f", sleepTrendChartYLabels.get(2)));
		}
	}
}
