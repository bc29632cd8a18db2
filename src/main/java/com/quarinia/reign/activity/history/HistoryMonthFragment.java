/*
 * Shows one month in the history pager. The month arrives as a YearMonth in the fragment
 * arguments, and a background task loads that month's daily summaries into a HistoryCombinedChart.
 * The base class's views are then filled from that chart. The chart object is created once per
 * fragment instance and reused when the view is recreated, so data loads only the first time.
 * Spinner picks rebuild the bar or line series and the summary cells, and visibility changes
 * remove or re-add the chart.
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

public class HistoryMonthFragment extends HistoryFragment {

    public static final String MONTH = "date";
    public static final String DATE_FORMAT = "MMMM yyyy";
    public static final String TAG = HistoryMonthFragment.class.getSimpleName();
    /**
     * Holds the loaded summary and chart. It is null until the first onCreateView, and once set it
     * marks that loading has already started.
     */
    private HistoryCombinedChart mHistoryCombinedChart;
    private YearMonth mMonth;

    public static HistoryMonthFragment newInstance(final YearMonth date) {
        HistoryMonthFragment fragment = new HistoryMonthFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(MONTH, date);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            mMonth = (YearMonth) bundle.getSerializable(MONTH);

            Log.d(TAG, "View created for fragment: " + mMonth);

            if (mHistoryCombinedChart == null) {
                mHistoryCombinedChart = new HistoryCombinedChart(getActivity().getApplicationContext());
                // Runs on the thread pool, so several month pages can load in parallel instead of
                // queuing on the default serial executor.
                new LoadMonthData(mMonth)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                Log.d(TAG, "Not loading month data, data already loaded.");
                putDataInUi();
            }
        }

        return view;
    }

    @Override
    protected void onFragmentVisible() {
        // Redraws only once the chart has points; clearing first keeps setChart from stacking a
        // second copy in the container.
        if (mMonth != null && mHistoryCombinedChart != null && mHistoryCombinedChart.hasPoints()) {
            Log.d(TAG, "VISIBLE " + mMonth.toString());

            clearChart();
            putDataInUi();
        }
    }

    @Override
    protected void onFragmentNotVisible() {
        if (mMonth != null) {
            Log.d(TAG, "NOT VISIBLE " + mMonth.toString());

            clearChart();
        }
    }

    @Override
    protected void onPrimarySpinnerSelected(ActivityType type) {
        // Passes isMonth as true so the summary uses the averages headers; the bar chart is then
        // rebuilt for the chosen type.
        Summary summary = mHistoryCombinedChart.getSummary();
        setSummary(summary, type, true);
        mHistoryCombinedChart.createBarChart(type);
    }

    @Override
    protected void onSecondarySpinnerSelected(HistorySecondarySpinnerType type) {
        mHistoryCombinedChart.createLineChart(type);
        setSecondaryAxisLabel(type);
    }

    private List<String> createChartLabels() {
        List<String> xLabels = new ArrayList<>();
        // Adds one label per day of the month, from "1" to the last day; a 30-day month gets 30
        // labels.
        for (int i = 0; i < mMonth.toDateTime(DateTime.now()).dayOfMonth().getMaximumValue(); i++) {
            xLabels.add(String.valueOf(i + 1));
        }
        return xLabels;
    }

    private void setSpinnerChoices() {
        setPrimarySpinnerChoices(mHistoryCombinedChart.getPrimaryActivities());
        setSecondarySpinnerChoices();
    }

    /**
     * Shows the chart only when a summary exists and the page is visible, and otherwise shows the
     * no-data message. In both cases it removes the loading indicator.
     */
    private void putDataInUi() {
        if (mHistoryCombinedChart.getSummary() != null && mVisible) {

            // Detach the chart from a previous container before adding it again.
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

    private class LoadMonthData extends AsyncTask<Void, Void, Void> {

        private YearMonth mMonth;

        public LoadMonthData(final YearMonth dateTime) {
            this.mMonth = dateTime;
        }

        /**
         * Query the database and parse the results.
         *
         * @param params unused
         * @return null
         */
        @Override
        protected Void doInBackground(Void... params) {
            // Queries from the first day to the last day of the requested month.
            List<Summary> summaries = DataServiceLayer.loadHistoryDaySummaries(
                    mContext,
                    mMonth.toDateTime(DateTime.now().dayOfMonth().withMinimumValue()),
                    mMonth.toDateTime(DateTime.now()).dayOfMonth().withMaximumValue(),
                    false);

            // Don't create charts unless data is present
            if (mHistoryHelper.containsData(summaries)) {

                // Fills the chart on the background thread; putDataInUi reads it later on the main
                // thread.
                mHistoryCombinedChart.createTotalSummary(summaries);
                mHistoryCombinedChart.setLabels(createChartLabels());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {
            // Runs on the main thread after loading finishes, where changing views is allowed.
            putDataInUi();
            super.onPostExecute(voids);
        }
    }
}
