package com.quarinia.reign.activity.dashboard.charting;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.quarinia.reign.R;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * This class represents a trend chart that gets displayed on the dashboard. It is intended to be
 * the parent class for all trend charts on the dashboard.
 */
public abstract class DashboardTrendChart {
    // class constants
    private static final String TAG = "DashboardTrendChart";

    // CHART configs
    private static final String DAY_MONTH_FORMAT = "MMM d";
    private static final String DAY_FORMAT = "d";
    private static final int CHART_LINE_WIDTH = 3;
    /**
     * Skipping six labels draws every seventh x label, which is one per week for daily points.
     */
    private static final int LABELS_TO_SKIP = 6;
    private static final float NO_DATA_DASH_LENGTH = 15.0f;
    private static final float NO_DATA_GAP_LENGTH = 10.0f;
    private static final int NUM_Y_AXIS_LABELS = 2;
    protected static final float LIMIT_LINE_DASH_LENGTH = 15.0f;
    protected static final float CHART_LOWER_PADDING = 0.5f;

    // PROTECTED constants
    protected static final int NUMBER_RANDOM_DATA_POINTS = 30;
    protected List<Float> yAxisValues;
    protected boolean isRandom;

    // UI elements
    protected Context mContext;
    protected LineChart mChart;

    /**
     * Creates the Dashboard Trend Chart
     *
     * @param context - the context
     */
    public DashboardTrendChart(Context context) {
        // setChartSettings runs inside this constructor, so a subclass override runs before the
        // subclass's own field initialisers.
        mContext = context;
        mChart = new LineChart(mContext);
        setChartSettings();
    }

    /**
     * Gets the chart
     *
     * @return LineChart
     */
    public LineChart getChart() {
        return mChart;
    }

    /**
     * Gets the y-axis values
     *
     * @return List<Float>
     */
    public List<Float> getyAxisValues() {
        return yAxisValues;
    }

    /**
     * Sets up the initial chart configurations.
     */
    protected void setChartSettings() {

        mChart.setDescription("");
        // The chart is display only, with no touch, highlight or zoom.
        mChart.setTouchEnabled(false);

        // set a custom line chart renderer
        GapLineChartRenderer renderer = new GapLineChartRenderer(mChart, mChart.getAnimator(),
                mChart.getViewPortHandler());
        renderer.setDashLength(NO_DATA_DASH_LENGTH, NO_DATA_GAP_LENGTH);
        mChart.setRenderer(renderer);

        YAxis leftAxis = mChart.getAxisLeft();
        YAxis rightAxis = mChart.getAxisRight();
        XAxis xAxis = mChart.getXAxis();

        mChart.setDrawGridBackground(false);
        mChart.getLegend().setEnabled(false);
        mChart.setClickable(false);

        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setLabelsToSkip(LABELS_TO_SKIP);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setTextColor(ContextCompat.getColor(mContext, R.color.accent_800));

        leftAxis.setGridColor(ContextCompat.getColor(mContext, R.color.accent_500));
        rightAxis.setDrawLabels(false);
        leftAxis.setDrawLabels(false);

        leftAxis.setDrawGridLines(true);
        leftAxis.setDrawAxisLine(false);
        rightAxis.setDrawAxisLine(false);

        leftAxis.setDrawZeroLine(false);
        rightAxis.setDrawZeroLine(false);

        // Forces exactly two evenly spaced labels on each axis. The labels are hidden, so this
        // only shapes the grid lines.
        leftAxis.setLabelCount(NUM_Y_AXIS_LABELS, true);
        rightAxis.setLabelCount(NUM_Y_AXIS_LABELS, true);
    }

    /**
     * Sets the chart data
     *
     * @param dataPoints List
     */
    public void setData(List<Float> dataPoints, List<LocalDate> dates) {
        List<Entry> entries = new ArrayList<>();

        // evaluate the chart data
        for (int i = 0; i < dataPoints.size(); i++) {
            // Zero values are dropped, but each kept entry keeps its original index as its x
            // index, so a zero leaves a gap instead of shifting later points. For example, [5, 0,
            // 7] gives entries at x 0 and x 2.
            if (dataPoints.get(i) != 0) {
                entries.add(new Entry(dataPoints.get(i), i));
            }
        }

        // set the chart data
        setEntries(entries, dates);
    }

    /**
     * Update the chart with the new values. This method should be override by the sub-class
     * to set its own custom values for the chart; however, it should always be called
     * using super.setEntries to ensure the base elements get updated.
     *
     * @param entries List<Entry>
     */
    protected void setEntries(List<Entry> entries, List<LocalDate> dates) {
        // update any chart bounds elements
        updateChartBounds(entries);

        int color;
        // Placeholder data set through setRandomData is drawn in a lighter accent color instead of
        // the primary color.
        if (isRandom) {
            color = ContextCompat.getColor(mContext, R.color.accent_300);
        } else {
            color = ContextCompat.getColor(mContext, R.color.primary_500);
        }

        LineDataSet dataSet = new LineDataSet(entries, "");
        dataSet.setColor(color);
        dataSet.setLineWidth(CHART_LINE_WIDTH);
        dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        dataSet.setDrawValues(false);
        dataSet.setDrawCubic(true);
        dataSet.setDrawCircles(false);

        // generate the labels for the x axis, blank when there are no dates
        int numXIndices = 0;
        // The label count reaches the last entry's x index, which is past the entry count when
        // zero days were dropped. For example, 30 nonzero points give max(30, 30) = 30 labels.
        if (entries.size() > 0) {
            numXIndices = entries.get(entries.size() - 1).getXIndex() + 1;
        }
        List<String> xVals = new ArrayList<>();

        for (int i = 0; i < Math.max(numXIndices, entries.size()); i++) {
            String date = "";
            // With null dates, as random data passes, every label is blank. Otherwise dates is
            // indexed by x position and needs an item for each label.
            if (dates != null) {
                String dateFormat = DAY_FORMAT;
                // The first label and any day from 1 to 6 include the month, as in "Mar 3", so at
                // least one label each month shows it. Other labels show only the day.
                if (i == 0 || dates.get(i).dayOfMonth().get() <= 6) {
                    dateFormat = DAY_MONTH_FORMAT;
                }
                date = dates.get(i).toString(dateFormat);
            }
            xVals.add(date);
        }

        // now create the data set using the evaluated list
        LineData lineData = new LineData(xVals, dataSet);

        // finally set the data as the chart data
        mChart.setData(lineData);
    }

    /**
     * Sets the y-axis limit lines. This method should be overridden by the sub-class chart
     * to ensure that the y-axis values are properly set.
     *
     * @param entries - The entries to find y-axis limits for
     */
    protected abstract void updateChartBounds(List<Entry> entries);

    /**
     * Sets random data to the chart
     */
    public abstract void setRandomData();
}
