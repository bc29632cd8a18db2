/*
 * Shows one year of history as a combined chart with one bar group per month. The first time
 * onCreateView runs, it reads the YearMonth from the arguments, creates the chart and starts
 * LoadYearData on the thread pool. That task loads every day summary of the year, folds
 * consecutive days of the same month into monthly summaries and hands them to the chart.
 * putDataInUi then attaches the chart, or shows the no-data text, on the main thread. Spinner
 * choices redraw the series from the loaded chart, and visibility changes do nothing here.
 */
package com.quarinia.reign.activity.history;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarinia.reign.data.db.DataServiceLayer;
import com.quarinia.reign.enums.ActivityType;
import com.quarinia.reign.models.history.Summary;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.YearMonth;

public class HistoryYearFragment extends HistoryFragment {

    public static final String TAG = HistoryYearFragment.class.getSimpleName();
    public static final String YEAR = "date";
    /** The date format for the title view */
    public static final String DATE_FORMAT = "yyyy";

    private @Nullable HistoryCombinedChart mHistoryCombinedChart;
    private YearMonth mYear;

    /**
     * Stores the YearMonth under YEAR. Only its year matters when loading, because the range is
     * forced to January 1 through December 31.
     */
    public static HistoryYearFragment newInstance(YearMonth date) {
        HistoryYearFragment historyDayFragment = new HistoryYearFragment();
        Bundle args = new Bundle();
        args.putSerializable(YEAR, date);
        historyDayFragment.setArguments(args);
        return historyDayFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mYear = (YearMonth) args.getSerializable(YEAR);
            Log.d(TAG, "View created for fragment: " + mYear);
            // The chart is kept on the fragment instance, so a recreated view reuses the loaded
            // data instead of reloading it.
            if (mHistoryCombinedChart == null) {
                mHistoryCombinedChart = new HistoryCombinedChart(getActivity().getApplicationContext());
                LoadYearData task = new LoadYearData(mYear);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                Log.d(TAG, "Not loading year data, data already loaded.");
                putDataInUi();
            }
        }

        return view;
    }

    @Override
    protected void onFragmentVisible() {
    }

    @Override
    protected void onFragmentNotVisible() {
    }

    @Override
    protected void onPrimarySpinnerSelected(ActivityType activityType) {
        setSummary(mHistoryCombinedChart.getSummary(), activityType, true);
        mHistoryCombinedChart.createBarChart(activityType);
    }

    @Override
    protected void onSecondarySpinnerSelected(HistorySecondarySpinnerType choice) {
        mHistoryCombinedChart.createLineChart(choice);
        setSecondaryAxisLabel(choice);
    }

    private List<String> createChartLabels() {
        List<String> stringList = new ArrayList<>();
        // The maximum month-of-year value is 12, which gives the labels "1" through "12", one per
        // monthly bar.
        for (int i = 0; i < DateTime.now().monthOfYear().getMaximumValue(); i++) {
            stringList.add(String.valueOf(i + 1));
        }
        return stringList;
    }

    private void setSpinnerChoices() {
        setPrimarySpinnerChoices(mHistoryCombinedChart.getPrimaryActivities());
        setSecondarySpinnerChoices();
    }

    private void putDataInUi() {
        // Attaches the chart whenever a summary exists, without checking page visibility. The
        // chart is first removed from any earlier parent, because a view can have only one parent.
        if (mHistoryCombinedChart.getSummary() != null) {
            if (mHistoryCombinedChart.getChart().getParent() != null) {
                ((ViewGroup) mHistoryCombinedChart.getChart().getParent()).removeAllViews();
            }
            setChart(mHistoryCombinedChart.getChart(), false);
            setSpinnerChoices();
            clearNoDataText();
            showAxisLabels();
        } else {
            setNoDataText(false);
        }
        hideLoadingDialog();
    }

    private class LoadYearData extends AsyncTask<Void, Void, Void> {
        private YearMonth mYear;

        public LoadYearData(YearMonth year) {
            mYear = year;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // toDateTime(now) fills the fields that YearMonth lacks from the current time. The
            // month and day are then forced, so the range runs from January 1 to December 31 of
            // mYear's year.
            List<Summary> summaries = DataServiceLayer.loadHistoryDaySummaries(mContext, mYear.toDateTime(DateTime.now()).withMonthOfYear(1).withDayOfMonth(1), mYear.toDateTime(DateTime.now()).withMonthOfYear(12).withDayOfMonth(31), false);
            if (mHistoryHelper.containsData(summaries)) {
                List<Summary> monthlySummaries = new ArrayList<>();
                List<Summary> monthSummaries = new ArrayList<>();
                // Each summary joins the current month group. A group closes when the day after a
                // summary falls in a different month. For example, a summary for January 31 has
                // February 1 as its next day, so the January group becomes one monthly summary and
                // a new group starts for month 2.
                int currentMonth = summaries.get(0).getDate().getMonthOfYear();
                for (int i = 0; i < summaries.size(); i++) {
                    Summary summary = summaries.get(i);
                    int nextDayMonth = summary.getDate().plusDays(1).getMonthOfYear();
                    monthSummaries.add(summary);
                    if (currentMonth != nextDayMonth) {
                        monthlySummaries.add(mHistoryCombinedChart.createSummary(monthSummaries));
                        // The same list is cleared and refilled for the next month once
                        // createSummary has been given its contents.
                        monthSummaries.clear();
                        currentMonth = nextDayMonth;
                    }
                }

                mHistoryCombinedChart.createTotalSummary(monthlySummaries);
                mHistoryCombinedChart.setLabels(createChartLabels());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            putDataInUi();
            super.onPostExecute(result);
        }
    }
}
