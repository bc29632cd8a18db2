/*
 * Shows one week of daily history as a combined chart, starting from the date held in the
 * arguments bundle. The first time onCreateView runs, it builds a HistoryCombinedChart and starts
 * LoadWeekData on the thread-pool executor. That task loads seven day summaries and fills the
 * chart in the background, then its onPostExecute calls putDataInUi on the main thread. When the
 * view is recreated later, the chart already loaded is reused. Hiding the page clears the chart
 * and showing it again re-adds it, while the spinner choices redraw the bar or line series from
 * the same chart object.
 */
package com.quarinia.reign.activity.history;

import android.content.Context;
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
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;

public class HistoryWeekFragment extends HistoryFragment {

    public static final String TAG = HistoryDayFragment.class.getSimpleName();
    public static final String DATE = "date";
    /** The date format for the title view */
    public static final String DATE_FORMAT = "MMM dd";
    /**
     * This is the Joda day-of-week number that the pager snaps week starts to. Joda counts Monday
     * as 1 through Sunday as 7.
     */
    public static final int WEEK_STARTS_ON = 1; //Monday
    public static final int WEEK_LENGTH = 7;

    private @Nullable HistoryCombinedChart mHistoryCombinedChart;
    private DateTime mStartOfWeek;

    /**
     * Stores the week's first day under DATE so the fragment can rebuild from its arguments. The
     * pager passes a start that is already snapped to WEEK_STARTS_ON.
     */
    public static HistoryWeekFragment newInstance(DateTime date) {
        HistoryWeekFragment historyWeekFragment = new HistoryWeekFragment();
        Bundle args = new Bundle();
        args.putSerializable(DATE, date);
        historyWeekFragment.setArguments(args);
        return historyWeekFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        final Bundle args = getArguments();
        if (args != null) {
            mStartOfWeek = (DateTime) args.getSerializable(DATE);
            Log.d(TAG, "View created for fragment: " + mStartOfWeek);
            // The chart lives on the fragment instance, so a view recreated for the same instance
            // skips the reload and only re-attaches the chart.
            if (mHistoryCombinedChart == null) {
                mHistoryCombinedChart = new HistoryCombinedChart(getActivity().getApplicationContext());
                LoadWeekData task = new LoadWeekData(getActivity().getApplicationContext());
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                Log.d(TAG, "Not loading week data, data already loaded."
                );
                putDataInUi();
            }
        }

        return view;
    }

    @Override
    protected void onFragmentVisible() {
        // Re-adds the chart only after loading has produced points. Before that, the first fill
        // comes from putDataInUi in onPostExecute.
        if (mStartOfWeek != null && mHistoryCombinedChart != null && mHistoryCombinedChart.hasPoints()) {
            Log.d(TAG, "VISIBLE " + mStartOfWeek.toString());
            clearChart();
            putDataInUi();
        }
    }

    @Override
    protected void onFragmentNotVisible() {
        if (mStartOfWeek != null) {
            Log.d(TAG, "NOT VISIBLE " + mStartOfWeek.toString());
            clearChart();
        }
    }

    private void setSpinnerChoices() {
        setPrimarySpinnerChoices(mHistoryCombinedChart.getPrimaryActivities());
        setSecondarySpinnerChoices();
    }

    @Override
    protected void onPrimarySpinnerSelected(ActivityType activityType) {
        Log.d(TAG, "Spinner selected, loading chart for: " + activityType.toString());
        setSummary(mHistoryCombinedChart.getSummary(), activityType, true);
        mHistoryCombinedChart.createBarChart(activityType);
    }

    @Override
    protected void onSecondarySpinnerSelected(HistorySecondarySpinnerType choice) {
        Log.d(TAG, "Spinner selected, loading chart for: " + choice.toString());
        mHistoryCombinedChart.createLineChart(choice);
        setSecondaryAxisLabel(choice);
    }

    private List<String> createChartLabels() {
        List<String> stringList = new ArrayList<>();
        DateTime day = mStartOfWeek;

        for (int i = 0; i < WEEK_LENGTH; i++) {
            // Joda numbers Monday 1 to Sunday 7, but the short weekday array is indexed by
            // Calendar constants, Sunday 1 to Saturday 7, with an empty entry at 0. The modulo
            // shifts between the two, so Monday 1 maps to index 2 and Sunday 7 maps to index 1.
            stringList.add(DateTimeUtils.getDateFormatSymbols(Locale.getDefault()).getShortWeekdays()[day.getDayOfWeek() % 7 + 1]);
            day = day.plusDays(1);
        }

        return stringList;
    }

    private void putDataInUi() {
        // Needs both a loaded summary and a visible page, otherwise the no-data text is shown. The
        // loading dialog is hidden in either case.
        if (mHistoryCombinedChart.getSummary() != null && mVisible) {
            // An Android view can belong to only one parent, so the chart is detached from its old
            // container before setChart adds it again.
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

    private class LoadWeekData extends AsyncTask<Void, Void, Void> {

        private Context mContext;

        public LoadWeekData(Context context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Loads day summaries from the start date through six days later, which covers
            // WEEK_LENGTH days inclusive. If none of them holds data, the chart keeps no summary
            // and putDataInUi shows the no-data text.
            List<Summary> summaries = DataServiceLayer.loadHistoryDaySummaries(mContext, mStartOfWeek, mStartOfWeek.plusDays(WEEK_LENGTH - 1), false);
            if (mHistoryHelper.containsData(summaries)) {
                mHistoryCombinedChart.createTotalSummary(summaries);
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
