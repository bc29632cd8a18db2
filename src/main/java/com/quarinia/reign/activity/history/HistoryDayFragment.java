/*
 * Shows one day of activity history as two overlaid charts. LoadDayData fetches the day summary
 * off the UI thread, sets the chart's vertical bounds from the summary's point duration, and
 * builds the x-axis labels and the two sleep fill data sets. It then fills the spinner on the UI
 * thread. Choosing a spinner entry runs CreateChartTask, which builds the activity fill line for
 * that type and pairs it with the prepared sleep data. mDaySummary, the bounds, mLabels and the
 * sleep data sets are shared state, so the loader must finish before any chart task reads them.
 */
package com.quarinia.reign.activity.history;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.FillFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.quarinia.reign.R;
import com.quarinia.reign.data.db.DataServiceLayer;
import com.quarinia.reign.data.models.ActivityInfo;
import com.quarinia.reign.data.models.Sleep;
import com.quarinia.reign.enums.ActivityType;
import com.quarinia.reign.helpers.DateHelpers;
import com.quarinia.reign.models.history.ChartPoint;
import com.quarinia.reign.models.history.Summary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Period;

public class HistoryDayFragment extends HistoryFragment {

	public static final String TAG = HistoryDayFragment.class.getSimpleName();
	public static final String DATE = "date";
	/**
	 * Also used by HistoryDayPagerFragment for page titles and log lines.
	 */
	public static final String DATE_FORMAT = "dd-MMM-YY";

	/**
	 * Sleep fills sit below the zero line at 66% of mChartMinValue, for example -3.96 when the
	 * minimum is -6.
	 */
	public final static float CHART_SLEEP_PERCENT = .66f;
	/**
	 * Both bounds scale with pointDuration / 10, so a point duration of 60 gives a maximum of 18
	 * and a minimum of -6.
	 */
	public final static float CHART_MAX_VALUE_MULTIPLIER = 3f;
	public final static float CHART_MIN_VALUE_MULTIPLIER = -1f;
	/**
	 * Added to every non-sleep point that has the chosen type, so that point shows a sliver of
	 * fill even with zero points. With a maximum of 18 the sliver is 0.36.
	 */
	public final static float CHART_MIN_PERCENT_THICKNESS = .02f;
	/**
	 * Average intensity below this makes a sleep point count as deep sleep in showAsDeepSleep.
	 */
	public final static float CHART_MIN_SLEEP_ACTIVE_VALUE = .25f;
	/**
	 * Each chart point becomes 20 sleep entries, so the sleep fill steps sharply at point
	 * boundaries instead of sloping between them.
	 */
	public final static int CHART_RESOLUTION_INCREASE = 20;
	/**
	 * Minutes the primary sleep must last before its start time is used as the first label.
	 */
	public final static int MINIMUM_SLEEP_DURATION_TO_SHOW_LABELS = 270;

    /**
     * One label per chart point, mostly empty. It is built by createChartLabels and consumed by
     * CreateChartTask.
     */
    ArrayList<String> mLabels;

	/**
	 * Deep-sleep fill and all-sleep fill. Both are built in the loader's background pass and read
	 * later by CreateChartTask.
	 */
	private LineDataSet mSleepLineDataSet;
	private LineDataSet mSleepActiveLineDataSet;

	private DateTime mDateTime;
	private Summary mDaySummary;
	private View mView;
	private Context mContext;
	private float mChartMaxValue;
	private float mChartMinValue;

	/**
	 * The date travels as a serializable argument, and onCreateView reads it back under DATE.
	 */
	public static HistoryDayFragment newInstance(DateTime dateTime){
		HistoryDayFragment frag = new HistoryDayFragment();
		Bundle args = new Bundle();
		args.putSerializable(DATE, dateTime);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mContext = getActivity().getApplicationContext();
		
        mView = super.onCreateView(inflater, container, savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			mDateTime = (DateTime) getArguments().getSerializable(DATE);
			Log.d(TAG, "View created for fragment: " + mDateTime);

			// A summary that survives view recreation is reused instead of reloaded.
			if (mDaySummary == null) {
				// The thread-pool executor lets loads for several pages run in parallel rather
				// than queuing on AsyncTask's default serial executor.
				new LoadDayData(mView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				Log.d(TAG, "Not loading day data, data already loaded.");
				putDataInUi();
				hideLoadingDialog();
			}
		}
		return mView;
	}

	@Override
	protected void onFragmentVisible() {
		if (mDateTime != null) {
			Log.d(TAG, "VISIBLE " + mDateTime.toString());
			if (mDaySummary != null) {
				// Clearing first stops an old chart from staying on screen while the spinner is
				// refilled.
				clearChart();
				putDataInUi();
				hideLoadingDialog();
			}
		}
	}

	@Override
	protected void onFragmentNotVisible() {
		if (mDateTime != null) {
			Log.d(TAG, "NOT VISIBLE " + mDateTime.toString());
			clearChart();
		}
	}

	@Override
	protected void onPrimarySpinnerSelected(ActivityType activityType) {
		Log.d(TAG, "Spinner selected, loading chart for: " + activityType.toString());
		// The chart task runs only when the summary has a chart. This is the same condition under
		// which the loader built the labels and sleep data sets the task needs.
		if (mDaySummary != null && mDaySummary.getChart() != null) {
			new CreateChartTask(getActivity().getApplicationContext(), mView, activityType).execute();
		} else {
			hideLoadingDialog();
		}
        setSummary(mDaySummary, activityType, false);
	}

    @Override
    protected void onSecondarySpinnerSelected(HistorySecondarySpinnerType historySecondarySpinnerType) {
        // Do nothing for now
    }

	/**
	 * Returns true when pointTime falls in any sleep, with both the start and end counting as
	 * inside. A null list yields false, and the loop scans every sleep without stopping early.
	 */
	private boolean isDuringSleep(List<Sleep> sleeps, DateTime pointTime) {
		boolean isDuringSleep = false;

		if (sleeps != null) {
			for (Sleep sleep : sleeps) {
				if (pointTime.equals(sleep.getStart()) || pointTime.equals(sleep.getEnd()) || (pointTime.isAfter(sleep.getStart()) && pointTime.isBefore(sleep.getEnd()))) {
					isDuringSleep = true;
				}
			}
		}
		return isDuringSleep;
	}

	/**
	 * For each point inside a sleep, the all-sleep value is always 0.66 × mChartMinValue, and the
	 * deep value is set only when showAsDeepSleep agrees. Each value is repeated at x indices i*20
	 * through i*20+19, so point 3 covers 60–79. Both sets fill toward 0, which places them below
	 * the axis. mChartMinValue must already be set, which LoadDayData ensures by computing it
	 * first.
	 */
	private void createSleepDataSets() {
		List<ChartPoint> pointsList = mDaySummary.getChart().getDataPoints();
		ArrayList<Entry> sleepEntries = new ArrayList<>();
		ArrayList<Entry> sleepActiveEntries = new ArrayList<>();

		for (int i = 0; i < pointsList.size(); i++) {
			float sleepPoints = 0;
			float sleepActivePoints = 0;
			if (isDuringSleep(mDaySummary.getSleeps(), pointsList.get(i).getTime())) {
				if (showAsDeepSleep(pointsList.get(i))) {
					sleepPoints = CHART_SLEEP_PERCENT * mChartMinValue;
				}
				sleepActivePoints = CHART_SLEEP_PERCENT * mChartMinValue;
			}
			for (int j = 0; j < CHART_RESOLUTION_INCREASE; j++) {
				sleepEntries.add(new Entry(sleepPoints, (i * CHART_RESOLUTION_INCREASE) + j));
			}
			for (int j = 0; j < CHART_RESOLUTION_INCREASE; j++) {
				sleepActiveEntries.add(new Entry(sleepActivePoints, (i * CHART_RESOLUTION_INCREASE) + j));
			}
		}

		mSleepLineDataSet = new LineDataSet(sleepEntries, "Sleep");
		mSleepLineDataSet.setColor(mContext.getResources().getColor(android.R.color.transparent));
		mSleepLineDataSet.setLineWidth(.2f);
		mSleepLineDataSet.setDrawCircles(false);
        mSleepLineDataSet.setFillColor(mContext.getResources().getColor(R.color.sleep_blue_dark));
        mSleepLineDataSet.setDrawFilled(true);
		mSleepLineDataSet.setFillAlpha(CHART_MAX_ALPHA);
		mSleepLineDataSet.setDrawValues(false);
		mSleepLineDataSet.setFillFormatter(new FillFormatter() {
			@Override public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
				return 0;
			}
		});

		mSleepActiveLineDataSet = new LineDataSet(sleepActiveEntries, "SleepActive");
		mSleepActiveLineDataSet.setColor(mContext.getResources().getColor(android.R.color.transparent));
		mSleepActiveLineDataSet.setLineWidth(.2f);
		mSleepActiveLineDataSet.setDrawCircles(false);
        mSleepActiveLineDataSet.setFillColor(mContext.getResources().getColor(R.color.sleep_blue_dark));
        mSleepActiveLineDataSet.setDrawFilled(true);
		mSleepActiveLineDataSet.setDrawValues(false);
		mSleepActiveLineDataSet.setFillFormatter(new FillFormatter() {
			@Override public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
				return 0;
			}
		});
	}

	/**
	 * Only points containing SLEEP can be deep. Both branches read that point's TOTAL entry.
	 */
	private boolean showAsDeepSleep(ChartPoint chartPoint) {
		HashMap<ActivityType, ActivityInfo> pointActivityMap = chartPoint.getActivities();

		// For today, an average intensity is rebuilt from parts: sleep intensity plus sedentary
		// intensity plus half a unit per non-sleep, non-sedentary minute, divided by pointDuration
		// / 10. Example: duration 30, total 30 minutes, sleep 25 minutes at intensity 0.3 gives
		// active 5, so 2.5 + 0.3 = 2.8, and 2.8 / 3 ≈ 0.93, which is not deep. Other days use the
		// TOTAL intensity directly.
		if (mDateTime.toLocalDate().equals(DateTime.now().toLocalDate())) {
			if (pointActivityMap.containsKey(ActivityType.SLEEP)) {
				// Average intensity over the point; active minutes count as 5 per 10 minutes

				float sleepDuration = 0;
				float sleepIntensity = 0;
				if (pointActivityMap.containsKey(ActivityType.SLEEP)) {
					sleepDuration = pointActivityMap.get(ActivityType.SLEEP).getDuration();
					sleepIntensity = pointActivityMap.get(ActivityType.SLEEP).getIntensity();
				}
				float sedentaryDuration = 0;
				float sedentaryIntensity = 0;
				if (pointActivityMap.containsKey(ActivityType.SEDENTARY)) {
					sedentaryDuration = pointActivityMap.get(ActivityType.SEDENTARY).getDuration();
					sedentaryIntensity = pointActivityMap.get(ActivityType.SEDENTARY).getIntensity();
				}
				float activeDuration = pointActivityMap.get(ActivityType.TOTAL).getDuration() - sleepDuration - sedentaryDuration;
				float activeIntensity = (activeDuration / 10f) * 5f;
				float totalIntensity = sleepIntensity + sedentaryIntensity + activeIntensity;
				float avgIntensity = totalIntensity / (mDaySummary.getChart().getPointDuration() / 10f);
				if (avgIntensity < CHART_MIN_SLEEP_ACTIVE_VALUE) {
					return true;
				}
			}
			return false;
		} else {
			if (pointActivityMap.containsKey(ActivityType.SLEEP)) {
				float avgIntensity = pointActivityMap.get(ActivityType.TOTAL).getIntensity();
				if (avgIntensity < CHART_MIN_SLEEP_ACTIVE_VALUE) {
					return true;
				}
			}
		}
		return false;
	}

    /**
     * Produces one label per point. The first label is the primary sleep's start time if that
     * sleep lasts at least 270 minutes, otherwise empty. With no primary sleep it is the first
     * point's time. Interior labels are empty except where the primary sleep's end lies strictly
     * between the previous point and this one. The last label is the last point's time. When
     * several sleeps are primary, the last one in the list is used.
     */
    private void createChartLabels() {
        mLabels = new ArrayList<>();

        List<ChartPoint> pointsList = mDaySummary.getChart().getDataPoints();
        Sleep primarySleep = null;
        if (mDaySummary.getSleeps() != null) {
            for (Sleep sleep : mDaySummary.getSleeps()) {
                if (sleep.isPrimary()) {
                    primarySleep = sleep;
                }
            }
        }

        String startTimeLabel = "";
        String endTimeLabel = "";
        if (primarySleep != null) {
            Period sleepDuration = new Period(primarySleep.getStart(), primarySleep.getEnd());
            // The duration is measured in whole standard minutes of the start-to-end period.
            if (sleepDuration.toStandardMinutes().getMinutes() >= MINIMUM_SLEEP_DURATION_TO_SHOW_LABELS) {
                // if the sleep lasts at least 4 1/2 hours, display the sleep start time label
                startTimeLabel = DateHelpers.formatTime12or24(primarySleep.getStart(), mContext);
            }

            endTimeLabel = DateHelpers.formatTime12or24(primarySleep.getEnd(), mContext);
        } else {
            if (mDaySummary.getChart().getDataPoints().size() > 0) {
                // no primary sleep, print the first data point time
                startTimeLabel = DateHelpers.formatTime12or24(mDaySummary.getChart().getDataPoints().get(0).getTime(), mContext);
            }
        }

        // The start label is always added, so zero points still yield one label, and one point
        // yields exactly one.
        mLabels.add(startTimeLabel);
        for (int i = 1; i < pointsList.size() - 1; i++) {
            // An end falling exactly on a point time matches neither isAfter nor isBefore, so no
            // wake label appears.
            if (primarySleep != null && ((primarySleep.getEnd().isAfter(pointsList.get(i-1).getTime()) && primarySleep.getEnd().isBefore(pointsList.get(i).getTime())))){
                // the primary sleep ended between the previous point and this one, put the wake label
                mLabels.add(endTimeLabel);
            } else {
                // otherwise, leave empty
                mLabels.add("");
            }
        }
        if (pointsList.size() > 1) {
            mLabels.add(DateHelpers.formatTime12or24(pointsList.get(pointsList.size()-1).getTime(), mContext));
        }
    }

	/**
	 * Both overlaid charts get identical settings and bounds, so the sleep band and the activity
	 * fill share one vertical scale. The limit line at 0 separates activity above from sleep
	 * below.
	 */
	private void setChartSettings(LineChart chart) {
		chart.setDescription("");
		chart.setPadding(100, 100, 100, 300);
		chart.setTouchEnabled(false);

		YAxis leftAxis = chart.getAxisLeft();
		YAxis rightAxis = chart.getAxisRight();
		XAxis xAxis = chart.getXAxis();

		chart.setDrawBorders(false);
		chart.setDrawGridBackground(false);

		// Hide legend
		chart.getLegend().setEnabled(false);

		// Hide Y-axis
		leftAxis.setEnabled(false);

		// Draw axis line at 0 data point
		LimitLine ll1 = new LimitLine(0f);
		ll1.setLineColor(ContextCompat.getColor(mContext, R.color.jaybird_light_gray));
		leftAxis.addLimitLine(ll1);
		leftAxis.setDrawLimitLinesBehindData(true);

		// Hide right axis
		rightAxis.setEnabled(false);

		// Set min and max Y values
		leftAxis.setAxisMaxValue(mChartMaxValue);
        // The right axis is disabled but still given the same bounds as the left axis.
        rightAxis.setAxisMaxValue(mChartMaxValue);
		leftAxis.setAxisMinValue(mChartMinValue);
        rightAxis.setAxisMinValue(mChartMinValue);
  		// Without this, the axis would be forced to begin at zero and the negative sleep band
  		// would be lost.
  		leftAxis.setStartAtZero(false);
		rightAxis.setStartAtZero(false);

		// Format X-axis
		xAxis.setDrawGridLines(false);
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM_INSIDE);
		xAxis.setDrawAxisLine(false);
		xAxis.setAvoidFirstLastClipping(true);
		xAxis.setSpaceBetweenLabels(0);
	}

	/**
	 * Builds the chart data in the background and creates and attaches the chart views on the UI
	 * thread in onPostExecute.
	 */
	private class CreateChartTask extends AsyncTask<Void, Void, Void> {

		/**
		 * These shadow the fragment's mContext and mView with values passed in by the caller.
		 */
		Context mContext;
		View mView;
		ActivityType mFilterType;
		private LineData mActivityLineData;
		private LineData mSleepLineData;

		public CreateChartTask(Context context, View view, ActivityType filterType) {
			mContext = context;
			mView = view;
			mFilterType = filterType;
		}

		@Override
		protected Void doInBackground(Void... params) {
			List<ChartPoint> pointsList = mDaySummary.getChart().getDataPoints();
			ArrayList<Entry> entries = new ArrayList<>();

			for (int i = 0; i < pointsList.size(); i++) {
				float thisPointValue = 0;
				HashMap<ActivityType, ActivityInfo> pointActivityMap = pointsList.get(i).getActivities();
				// A point is 0 when it lacks the chosen type or lies in a sleep. Otherwise it is
				// its points plus 2% of the maximum, for example 5 points with a maximum of 18
				// gives 5.36.
				if (pointActivityMap.containsKey(mFilterType)) {

					// Show all sleep as flat line
					if (!isDuringSleep(mDaySummary.getSleeps(), pointsList.get(i).getTime())) {
						thisPointValue = (CHART_MIN_PERCENT_THICKNESS * mChartMaxValue) + pointActivityMap.get(mFilterType).getPoints();
					}
				}
				entries.add(new Entry(thisPointValue, i));
			}

			LineDataSet mainDataSet = new LineDataSet(entries, "Today's Activity");
			mainDataSet.setColor(mContext.getResources().getColor(android.R.color.transparent));
			mainDataSet.setLineWidth(.2f);
			mainDataSet.setDrawCircles(false);
			mainDataSet.setFillColor(mContext.getResources().getColor(R.color.jaybird_charge_green));
			mainDataSet.setDrawFilled(true);
			mainDataSet.setFillAlpha(CHART_MAX_ALPHA);
			mainDataSet.setDrawValues(false);
			mainDataSet.setFillFormatter(new FillFormatter() {
				@Override
				public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
					return 0;
				}
			});

			// mLabels has one label per activity entry, so the time labels line up with the
			// points.
			mActivityLineData = new LineData(mLabels, mainDataSet);

			// The sleep chart has 20 times as many x positions, so it gets an equal number of
			// blank labels and shows no time text of its own.
			List<String> emptyLabelList = new ArrayList<>();
			for (int i = 0; i < pointsList.size() * CHART_RESOLUTION_INCREASE; i++) {
				emptyLabelList.add("");
			}
			// The all-sleep set goes in first and the deep set second.
			mSleepLineData = new LineData(emptyLabelList, mSleepActiveLineDataSet);
			mSleepLineData.addDataSet(mSleepLineDataSet);

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// Removes any chart from an earlier run before two new ones are built.
			clearChart();
			LineChart sleepChart = new LineChart(mContext);
			setChartSettings(sleepChart);
			sleepChart.setData(mSleepLineData);

			LineChart activityChart = new LineChart(mContext);
			setChartSettings(activityChart);
			activityChart.setData(mActivityLineData);
			// Charts built while the page is off-screen are not attached.
			if (mVisible) {
				setChart(sleepChart, true);
				setChart(activityChart, true);
			}
			hideLoadingDialog();
			super.onPostExecute(aVoid);
		}
	}

    /**
     * Spinner choices always start with TOTAL, followed by each activity type that HistoryHelper
     * accepts for its duration. Without activities, the no-data text is shown in its yesterday or
     * other-day form.
     */
    private void putDataInUi() {
        if (mDaySummary != null && mDaySummary.getActivities() != null) {
            List<ActivityType> displayedActivities = new ArrayList<ActivityType>();
            // always add total
            displayedActivities.add(ActivityType.TOTAL);

            Set<ActivityType> possibleActivities = mDaySummary.getActivities().keySet();
            for (ActivityType possible : possibleActivities) {
                if (new HistoryHelper().isValidPrimarySpinnerItem(possible, mDaySummary.getActivities().get(possible).getDuration())) {
                    displayedActivities.add(possible);
                }
            }
            setPrimarySpinnerChoices(displayedActivities, true);
            clearNoDataText();
        } else {
            setNoDataText(DateHelpers.equalsYesterday(mDateTime));
            hideLoadingDialog();
        }
    }

	private class LoadDayData extends AsyncTask<Void, Void, Void> {

		public LoadDayData(View view) {
			// Assigns the fragment's own mView, not a field of the task.
			mView = view;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// Runs in the background. The bounds, labels and sleep sets are built only when the
			// summary has a chart.
			mDaySummary = DataServiceLayer.loadHistoryDaySummary(mContext, mDateTime, true);
			if (mDaySummary.getChart() != null) {
				// Point duration 15 gives a maximum of 4.5 and a minimum of -1.5.
				mChartMaxValue = (CHART_MAX_VALUE_MULTIPLIER * (mDaySummary.getChart().getPointDuration() / 10f));
				mChartMinValue = CHART_MIN_VALUE_MULTIPLIER * (mDaySummary.getChart().getPointDuration() / 10f);

                // The bounds come first because createSleepDataSets reads mChartMinValue.
                createChartLabels();
				createSleepDataSets();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
            // Back on the UI thread, the spinner is filled from the freshly loaded summary.
            putDataInUi();
            super.onPostExecute(aVoid);
		}
	}
}
