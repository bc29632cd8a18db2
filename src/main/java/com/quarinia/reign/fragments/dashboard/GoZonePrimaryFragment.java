/*
 * Drives the dashboard page for the Go-Zone heart-rate test: a ring dial, a trend chart, and a
 * sliding panel that hosts a secondary fragment. While resumed it is registered on the shared Otto
 * bus, and payload events fill the score, goal, activity and start-of-day fields that decide
 * whether the test is already done, can be done or was missed. A dial click starts a test by
 * broadcasting an intent and setting inGoZoneTest. After that the public callbacks (connection,
 * heart-rate detection, HR/RR values, timer, endGoZone) move the fragment through TestMode states.
 * Each of those callbacks ignores input unless a test is running.
 */
package com.quarinia.reign.fragments.dashboard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.Chart;
import com.quarinia.reign.Constants;
import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.R;
import com.quarinia.reign.activity.dashboard.charting.GoZoneTrendChart;
import com.quarinia.reign.activity.dashboard.listeners.GoZoneDialClickListener;
import com.quarinia.reign.activity.dashboard.listeners.SlidingPanelListener;
import com.quarinia.reign.activity.dashboard.view.rings.GoZoneRing;
import com.quarinia.reign.activity.dashboard.view.rings.GoZoneRing.GoZoneTestStatus;
import com.quarinia.reign.communications.BluetoothOperations.HeartRateStreamRunnerBase;
import com.quarinia.reign.data.models.ActivityGoalRecommendation;
import com.quarinia.reign.data.models.ActivitySummary;
import com.quarinia.reign.data.models.GoZoneInfo;
import com.quarinia.reign.helpers.DashboardFragmentHelper;
import com.quarinia.reign.helpers.DateHelpers;
import com.quarinia.reign.helpers.GAHelper;
import com.quarinia.reign.helpers.LogHelper;
import com.quarinia.reign.helpers.UiHelper;
import com.quarinia.reign.payloads.GoZoneDataPayload;
import com.quarinia.reign.payloads.GoZoneTrendChartPayload;
import com.quarinia.reign.view.SlidingUpPanelDividerView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class GoZonePrimaryFragment extends DashboardPrimaryFragment implements GoZoneDialClickListener {

	/**
	 * How a test ended: COMPLETED and NO_BLUETOOTH end silently, and every other value shows the
	 * failure dialog and sends a log entry naming the value.
	 */
	public enum GoZoneEndType {
		COMPLETED, DISCONNECTED, NO_SIGNAL, NOT_FOUND, ACTIVITY_PAUSED, ERROR, NO_BLUETOOTH
	}
	private static final String TAG = GoZonePrimaryFragment.class.getSimpleName();

	private static final String GO_ZONE_WEB_URL = "http://www.vendor.example/reign-active-recovery-band/user-guide/";
	/**
	 * A score strictly below 20 or strictly above 80 reveals the don't-agree link, so 19 and 81
	 * show it while 20 and 80 do not.
	 */
	private static final int LOW_GO_ZONE_TO_SHOW_DONT_AGREE = 20;
	private static final int HIGH_GO_ZONE_TO_SHOW_DONT_AGREE = 80;

	private Context mContext;
	private View mView;

	private ActionBar actionBar;

	private TextView rhrText;
	private TextView rrText;
	private LinearLayout rhrLayout;
	private TextView mTrendChartHeader;
	private FrameLayout mChartContainer;
	private TextView mGoZoneTrendNoDataText;
	private ImageView mGoZoneInfoQuickLink;

	private SlidingUpPanelLayout goZoneSlidingPanel;
	private SlidingUpPanelDividerView dividerView;

	private GoZoneSecondaryFragment goZoneSecondaryFragment;
	private GoZoneTrendChart mGoZoneTrendChart;
	private GoZoneRing ringView;

	private View goZoneDontAgreeView;


	/**
	 * Latest score data from the bus payload; null means no score is known, which getGoZoneStatus
	 * treats as not yet done.
	 */
	public GoZoneInfo goZoneInfo;
	private ActivityGoalRecommendation activityGoalRecommendation;
	private ActivitySummary activitySummary;
	private DateTime startOfDay;

	/**
	 * Recomputed by every updateGoZone call, so this initial value only holds until the first
	 * update.
	 */
	private TestStatus goZoneStatus = TestStatus.MISSED;

	private Bus bus;

	public enum TestStatus {
		ALREADY_DONE, CAN_DO, MISSED
	}

	/**
	 * Reset to CHECK_DATA on each resume; the sensor callbacks compare against it to avoid
	 * re-entering the mode they are already in.
	 */
	private TestMode currentTestMode = TestMode.CHECK_DATA;
	
	public enum TestMode {
		CHECK_DATA, CAN_SYNC, CONNECTING, TOUCH_SENSOR, MEASURING, COMPLETED, RESULTS, MISSED
	}

	/**
	 * True only between startGoZoneTest and stopGoZoneTest; the connection and sensor callbacks do
	 * nothing while it is false.
	 */
	private boolean inGoZoneTest = false;

	/**
	 * Remembers the last detection state so setHeartRateDetected only acts when the state flips.
	 */
	public boolean rateDetected = false;
	/**
	 * Recent heart-rate readings, newest first, capped at five entries and cleared whenever a test
	 * starts, stops or loses contact.
	 */
	private List<Integer> hrValues = new ArrayList<>();

	/**
	 * use this method to instantiate the fragment
	 */
	public static GoZonePrimaryFragment newInstance() {
		return new GoZonePrimaryFragment();
	}

	public GoZonePrimaryFragment() {
		super();
		// The same secondary instance is reused by loadChildFragment each time the view is
		// created.
		goZoneSecondaryFragment = new GoZoneSecondaryFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // initLayout must run before configLayout, which uses the views it binds. The action bar
        // is fetched first because configLayout hands it to the panel listener; it stays null if
        // there is no activity.
        mView = inflater.inflate(
				R.layout.fragment_go_zone_primary, container, false);

		if (getActivity() != null) {
			actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		}
	  	initLayout(mView);
	    configLayout();
	    loadChildFragment();

		RelativeLayout viewContainer = (RelativeLayout) mView.findViewById(R.id.go_zone_container);
		DashboardFragmentHelper.addTopPadding(getActivity(), viewContainer);

		// Assigned last, so setUserVisibleHint uses it being non-null as the sign that the views
		// exist before calling updateGoZone.
		goZoneDontAgreeView = mView.findViewById(R.id.go_zone_dont_agree);
		goZoneDontAgreeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openGoZoneWebPage();
			}
		});

	    return mView;
	}

	@Subscribe
	public void getGoZoneDataPayload(GoZoneDataPayload goZoneDataPayload) {
		// Also sets the inherited user field, which getActivityGoal falls back to when there is no
		// recommendation, then redraws the ring and status.
		if (goZoneDataPayload != null) {
			goZoneInfo = goZoneDataPayload.getGoZoneInfo();
			activityGoalRecommendation = goZoneDataPayload.getActivityGoalRecommendation();
			activitySummary = goZoneDataPayload.getActivitySummary();
			startOfDay = goZoneDataPayload.getStartOfDay();
			user = goZoneDataPayload.getUser();
			Log.d(TAG, "Go Zone payload received");

			renderData();
		}
	}

	@Subscribe
	public void getGoZoneTrendChartPayload(GoZoneTrendChartPayload goZoneTrendChartPayload) {
		if (goZoneTrendChartPayload != null) {
			// The container is emptied first so that repeated payloads replace the chart instead
			// of stacking several.
			clearChart();
			mGoZoneTrendChart = new GoZoneTrendChart(getContext());
			setChart(mGoZoneTrendChart.getChart());
			if (goZoneTrendChartPayload.getGoZoneScores() != null) {
				mGoZoneTrendChart.setData(
						goZoneTrendChartPayload.getGoZoneScores(),
						goZoneTrendChartPayload.getDates()
				);
				mGoZoneTrendNoDataText.setVisibility(View.INVISIBLE);
			} else {
				// With no scores, the chart gets placeholder data and the no-data text is shown
				// over it.
				mGoZoneTrendChart.setRandomData();
				mGoZoneTrendNoDataText.setVisibility(View.VISIBLE);
			}
		}
	}

	public void setChart(Chart chart) {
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

	@Override
	public void openPanel() {
		if (goZoneSlidingPanel != null) {
			goZoneSlidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
		}
	}
	
	@Override
	public void closePanel() {
		if (goZoneSlidingPanel != null) {
			goZoneSlidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	    bus = JaybirdApplication.getBus();
	    // Registration is paired with unregister in onPause, so bus events only reach this
	    // fragment while it is resumed.
	    bus.register(this);

		// Starts each resume in CHECK_DATA with the HR row hidden; the real mode follows from the
		// next payload or visibility change.
		switchTestMode(TestMode.CHECK_DATA);
	}

	private void switchTestMode(TestMode testMode){

		// Maps each mode to a ring status and HR-row visibility. The row is shown only in
		// MEASURING, and CHECK_DATA leaves the ring untouched.
		currentTestMode = testMode;

		Log.d(TAG, "switchTestMode: " + testMode);

		switch (testMode) {
		case CHECK_DATA:
			rhrLayout.setVisibility(View.GONE);
			break;
		case CAN_SYNC:
			ringView.setGoZoneTestStatus(GoZoneTestStatus.READY);
			rhrLayout.setVisibility(View.GONE);
			break;
		case CONNECTING:
			ringView.setGoZoneTestStatus(GoZoneTestStatus.IN_PROGRESS);
			rhrLayout.setVisibility(View.GONE);
			// Entering CONNECTING clears the previous test's HR and RR text.
			rhrText.setText("");
			rrText.setText("");
			break;
		case TOUCH_SENSOR:
			ringView.setGoZoneTestStatus(GoZoneTestStatus.IN_PROGRESS);
			rhrLayout.setVisibility(View.GONE);
			break;
		case MEASURING:
			ringView.setGoZoneTestStatus(GoZoneTestStatus.IN_PROGRESS);
			rhrLayout.setVisibility(View.VISIBLE);
			break;
		case MISSED:
			ringView.setGoZoneTestStatus(GoZoneTestStatus.MISSED);
			rhrLayout.setVisibility(View.GONE);
			break;
		case RESULTS:
			ringView.setGoZoneTestStatus(GoZoneTestStatus.DONE);
			rhrLayout.setVisibility(View.GONE);
			break;
		case COMPLETED:
			ringView.setGoZoneTestStatus(GoZoneTestStatus.DONE);
			rhrLayout.setVisibility(View.GONE);
			break;
		default:
			break;
		}

	}

	@Override
	public void onPause() {
	    super.onPause();

	    bus = JaybirdApplication.getBus();
	    bus.unregister(this);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The application context is kept because it outlives the activity; it is used for
		// strings, analytics and broadcasts.
		mContext = context.getApplicationContext();
	}

	// ==============================================
	// Private Helpers
	// ==============================================

	private void renderData() {

		// set data in views
		ringView.setGoZoneData(goZoneInfo);
		// getActivityGoal reads user when no recommendation arrived, so the payload's user must be
		// set by then.
		ringView.setTodaysActivityGoal(getActivityGoal());

		updateGoZone();

	}

	@Override
	public void initLayout(View v) {
		ringView = (GoZoneRing) v.findViewById(R.id.go_zone_ring);
		ringView.setGoZoneDialClickListener(this);

		dividerView = (SlidingUpPanelDividerView) v.findViewById(R.id.go_zone_panel_divider);

		goZoneSlidingPanel = (SlidingUpPanelLayout) v.findViewById(R.id.go_zone_sliding_panel);

		rhrText = (TextView) v.findViewById(R.id.go_zone_rhr_textview);
		rrText = (TextView) v.findViewById(R.id.go_zone_rr_textview);
		rhrLayout = (LinearLayout) v.findViewById(R.id.go_zone_hr_layout);
		mTrendChartHeader = (TextView) v.findViewById(R.id.trend_chart_header);
		mChartContainer = (FrameLayout) v.findViewById(R.id.go_zone_trend_chart_container);
		mGoZoneTrendNoDataText = (TextView) v.findViewById(R.id.go_zone_trend_chart_no_data_text);
		mGoZoneInfoQuickLink = (ImageView) v.findViewById(R.id.go_zone_info_quicklink);
	}

	@Override
	public void configLayout() {
		dividerView.setTextBeforeArrow("GO-ZONE");
		dividerView.setTextAfterArrow("SUPPORT");

		// The listener receives the divider and action bar so it can react as the panel slides.
		goZoneSlidingPanel.setPanelSlideListener(new SlidingPanelListener(this, dividerView, actionBar));

		mGoZoneInfoQuickLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle)
						.setTitle(mContext.getString(R.string.go_zone_info_dialog_title))
						.setMessage(mContext.getString(R.string.go_zone_info_dialog_body))
						.show();
			}
		});
	}

	@Override
	public void loadChildFragment() {
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		// replace rather than add, so recreating the view does not stack a second copy of the
		// secondary fragment.
		ft.replace(R.id.go_zone_secondary_view, goZoneSecondaryFragment);
		ft.commit();
	}

	@Override
	public void setUserVisibleHint(boolean isVisible) {
		super.setUserVisibleHint(isVisible);
		// Each time the page becomes visible with its views in place, a screen hit is sent and the
		// status is re-evaluated.
		if (isVisible && goZoneDontAgreeView != null && mContext != null) {
			GAHelper.sendScreenHit(mContext, TAG);
			updateGoZone();
		}
	}

	/**
	 * Connection during a test moves to TOUCH_SENSOR, waiting for skin contact.
	 */
	public void reignConnected() {
		if (inGoZoneTest) {
			switchTestMode(TestMode.TOUCH_SENSOR);
		}
	}

	public void reignDisconnected() {
		if (inGoZoneTest) {
			// Because inGoZoneTest stays true here, updateGoZone only hides the don't-agree link
			// and recomputes the status; the test mode is unchanged.
			updateGoZone();
		}
	}

	/**
	 * Positive RR values are shown as-is; zero or negative clears the text.
	 */
	public synchronized void displayRRData(int data) {
		if (inGoZoneTest) {
			if (data > 0) {
				rrText.setText("" + data);
			} else {
				rrText.setText("");
			}
		}
	}

	public synchronized void updateHR(int data) {
		if (inGoZoneTest) {
			Log.d(TAG, "HR received: " + data);
			//keep an array of HR values, add from new to old. Store only 5 values
			//when returning the value for the UI do an average of min 3 values
			if (data > 0) {
				// Averages come from up to five newest readings, so 70, 72 and 74 show 216/3 = 72,
				// and a fourth reading of 80 shows 296/4 = 74. Integer division truncates, and a
				// sixth reading drops the oldest.
				hrValues.add(0, data);
				if (hrValues.size() > 5) {
					hrValues = hrValues.subList(0, 5);
				}
				if (hrValues.size() >= 3) {
					int hrSum = 0;
					for (int rr : hrValues) {
						hrSum += rr;
					}
					rhrText.setText("" + hrSum / hrValues.size());
				} else {
					// Fewer than three readings leave the field blank rather than show an unsteady
					// value.
					rhrText.setText("");
				}
			} else {
				rhrText.setText("");
			}
		}
	}

	public boolean isInGoZoneTest() {
		return inGoZoneTest;
	}

	/**
	 * Hook for Heart Rate connection setup that touches the screen
	 */
	public synchronized void setHeartRateDetected(Boolean detected) {

		if (inGoZoneTest) {
			Log.d(TAG, "setHeartRateDetected - " + detected);

			// detected is unboxed, so a null argument throws NullPointerException.
			if((boolean)detected != rateDetected) {
				rateDetected = detected;

				if((boolean)detected) {
					if (currentTestMode != TestMode.MEASURING) {
						switchTestMode(TestMode.MEASURING);
					}
					// On contact the row is shown with placeholder dashes until updateHR has three
					// readings.
					rhrLayout.setVisibility(View.VISIBLE);
					rhrText.setText("--");
					rrText.setText("--");


				} else {
					if (currentTestMode != TestMode.TOUCH_SENSOR) {
						switchTestMode(TestMode.TOUCH_SENSOR);
					}
					rhrLayout.setVisibility(View.GONE);
					rhrText.setText("--");
					rrText.setText("--");
					// Losing contact empties the buffer, so averaging restarts from scratch when
					// the sensor is touched again.
					hrValues = new ArrayList<>();

				}
			}
		}
	}

	// ==============================================
	// Go Zone methods
	// ==============================================

	//starts the test when the start button is pressed
	private void startGoZoneTest() {
		// Uses the application context of the stored context for the analytics hit.
		GAHelper.sendEventHit(mContext.getApplicationContext(), "ui_action",
				"button_press", "Go Zone Start");

		Log.d(TAG, "startGoZoneTest");

		// Flags are set before the broadcast so the callbacks that follow are accepted.
		inGoZoneTest = true;
		rateDetected = false;
		hrValues = new ArrayList<>();

		// The screen is kept awake for the test; stopGoZoneTest turns this off.
		UiHelper.keepScreenOn(getActivity(), true);

		switchTestMode(TestMode.CONNECTING);

		// The extra carries the GO_ZONE test type with the start request.
		Intent intent = new Intent("com.quarinia.reign.initiate_go_zone_test");
		intent.putExtra("go_zone_test_type", HeartRateStreamRunnerBase.TestType.GO_ZONE);
		mContext.sendBroadcast(intent);
	}



	private void stopGoZoneTest(GoZoneEndType endType) {

		// Clearing the flag first makes later sensor callbacks no-ops and lets updateGoZone pick a
		// display mode again.
		inGoZoneTest = false;
		rateDetected = false;
		hrValues = new ArrayList<>();

		// rhrLayout is checked because an end event may arrive when the view has not been created.
		if(rhrLayout != null){
			rhrLayout.setVisibility(View.GONE);
		}

		UiHelper.keepScreenOn(getActivity(), false);

		GAHelper.sendEventHit(mContext, "ui_action",
				"button_press", (endType == GoZoneEndType.COMPLETED) ? "Go Zone End" : "Go Zone Failed: " + endType.name());

		// Completed and no-Bluetooth endings show no dialog; the timer text on the ring is left as
		// the message.
		if (endType == GoZoneEndType.COMPLETED || endType == GoZoneEndType.NO_BLUETOOTH ) {
			// no dialog keep message in timer
		} else {
			showFailedMessage();
			LogHelper.sendLogglyData(getActivity(), "Go Zone failed: "+endType.name());
		}

	}

	/**
	 * A positive score dated today wins and gives ALREADY_DONE. Otherwise the result is MISSED if
	 * the day started more than 30 minutes ago (a 7:00 start checked at 7:40) or the activity
	 * score is above 50 (51 misses, 50 does not). With a null start of day and a null summary the
	 * result is CAN_DO.
	 */
	private TestStatus getGoZoneStatus() {
		// check go-zone box status
		if (goZoneInfo != null && goZoneInfo.getGoZoneScore() > 0
				&& DateHelpers.equalsToday(goZoneInfo.getDate())) {
			return TestStatus.ALREADY_DONE;
		} else {
			//Go Zone can be done only if the activity total score is at most 50 and day started
			// is less than 30 mins ago
			boolean missedAwakeTooLong = false;
			Log.d(TAG, "startOfDay: " + startOfDay);
			if (startOfDay != null && startOfDay.isBefore(DateTime.now().minusMinutes(30))) {
				Log.d(TAG, "Go-Zone Missed -- awake too long");
				missedAwakeTooLong = true;
			}

			boolean missedTooMuchActivity = false;
			// check (in)activity goal status
			if (activitySummary != null && activitySummary.getTotalScore() > 50) {
				Log.d(TAG, "Go-Zone Missed -- too much activity: " + activitySummary.getTotalScore());
				missedTooMuchActivity = true;
			}

			if (missedAwakeTooLong || missedTooMuchActivity) {
				return TestStatus.MISSED;
			} else {
				return TestStatus.CAN_DO;
			}
		}
	}

	/**
	 * Splits milliseconds into minutes and seconds; with a minute of 60000 ms, 95000 gives 1
	 * minute and 35 seconds, shown as 1:35.
	 */
	public void updateGoZoneTimer(long timeLeft) {
		int minutes = (int) (timeLeft / Constants.MILLISECONDS_PER_MINUTE);
		int seconds = (int) (timeLeft % Constants.MILLISECONDS_PER_MINUTE / 1000L);

		// Minutes are not padded, while seconds always have two digits, so 10 minutes shows as
		// 10:00.
		String formattedTime = String.format("%01d:%02d", minutes, seconds);
		if(ringView != null) {
			ringView.setTimeRemaining(formattedTime);
		}
		Log.d(TAG, "Test time left: " + formattedTime);
	}

	/**
	 * Prefers the recommended goal, otherwise the user's initial goal rounded to the nearest int;
	 * user must be non-null in that case.
	 */
	private int getActivityGoal() {
		return (activityGoalRecommendation != null) ? activityGoalRecommendation
				.getCurrentActivityGoal() : (int) Math.round(user.getInitialGoal());
	}

	private void updateGoZone() {

		// The don't-agree link is hidden on every update and only shown again for an out-of-range
		// score today.
		goZoneDontAgreeView.setVisibility(View.INVISIBLE);

		// Fail Go Zone if day started more than 30 minutes ago
		goZoneStatus = getGoZoneStatus();
		Log.d(TAG, "GO ZONE STATUS: " + goZoneStatus);

		// During a running test the display mode is left to the sensor callbacks, so only the
		// status field changes.
		if (!inGoZoneTest) {
			if (goZoneStatus == TestStatus.MISSED) {
				switchTestMode(TestMode.MISSED);
				ringView.setGoZoneTestStatus(GoZoneTestStatus.MISSED);
				int activityGoal = getActivityGoal();
				// A missed test with no score data shows a score of 0.
				int goZoneScore = 0;
				if (goZoneInfo != null) {
					goZoneScore = goZoneInfo.getGoZoneScore();
				}
				ringView.setGoZoneScore(goZoneScore);
				ringView.setTodaysActivityGoal(activityGoal);
			}
			else if (goZoneStatus == TestStatus.ALREADY_DONE) {
				switchTestMode(TestMode.RESULTS);
				int activityGoal = getActivityGoal();
				ringView.setGoZoneTestStatus(GoZoneTestStatus.DONE);
				// goZoneInfo is non-null here because ALREADY_DONE requires it.
				ringView.setGoZoneScore(goZoneInfo.getGoZoneScore());
				ringView.setTodaysActivityGoal(activityGoal);
				showGoZoneDontAgreeView(goZoneInfo.getGoZoneScore());
			} else {
				switchTestMode(TestMode.CAN_SYNC);
			}
		}
	}

	private void showGoZoneDontAgreeView(int goZoneScore) {
		// Show option to view details of go zone score if
		// score is lower than LOW_GO_ZONE or higher than HIGH_GO_ZONE
		if (goZoneScore < LOW_GO_ZONE_TO_SHOW_DONT_AGREE
				|| goZoneScore > HIGH_GO_ZONE_TO_SHOW_DONT_AGREE) {
			goZoneDontAgreeView.setVisibility(View.VISIBLE);
		}
	}

	private void showFailedMessage() {

		// Uses getContext rather than the stored application context because a dialog needs an
		// activity-themed context.
		new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle)
				.setTitle(getResources().getString(R.string.gozone_error))
				.setMessage(R.string.view_upper_dashboard_gozone_popup_fail)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
	}

	// ==============================================
	// GoZoneDialClickListener Methods
	// ==============================================

	@Override
	public void onStartTestClicked() {
		startGoZoneTest();
	}

	// ==============================================
	// Custom Listeners
	// ==============================================

	public void endGoZone(GoZoneEndType endType) {
		// Stopping first clears inGoZoneTest, so the following updateGoZone can switch the ring to
		// results, missed or ready.
		stopGoZoneTest(endType);
        updateGoZone();
	}


	// ==============================================
	// Public Methods
	// ==============================================

	public void openGoZoneWebPage() {
		Uri uri = Uri.parse(GO_ZONE_WEB_URL);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// Starting the view intent only when an activity can handle it avoids
		// ActivityNotFoundException on devices without a browser.
		if (intent.resolveActivity(mContext.getPackageManager()) != null) {
			startActivity(intent);
		}
	}
}
