/*
 * Builds a combined bar-and-line history chart from a list of daily Summary points and also
 * averages those points into one Summary. A caller first calls createTotalSummary to store the
 * points and their averaged summary, since getPrimaryActivities and both chart tasks read the
 * stored mPoints. createBarChart and createLineChart each start an AsyncTask that builds its
 * dataset off the UI thread. On the UI thread, the task then puts that dataset into the chart's
 * existing CombinedData, so bars and a line can be shown together. setLabels swaps in a fresh
 * CombinedData, which drops any bar or line data already attached.
 */
package com.quarinia.reign.activity.history;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.R;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.data.models.ActivityInfo;
import com.quarinia.reign.data.models.Sleep;
import com.quarinia.reign.enums.ActivityType;
import com.quarinia.reign.models.history.Summary;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class HistoryCombinedChart {

    public static final String TAG = HistoryCombinedChart.class.getSimpleName();

    private static final float CHART_TOP_PADDING_MULTIPLIER = 1.1f;
    private static final float LINE_CHART_LINE_WIDTH = 4f;
    private static final int NUMBER_VERTICAL_LABELS = 5;

    /**
     * Created in the constructor with an empty CombinedData, so getData() is never null for the
     * tasks that merge into it.
     */
    private CombinedChart mChart;
    private Context mContext;
    /**
     * Daily points stored by createTotalSummary and read by getPrimaryActivities and both chart
     * tasks; hasPoints is false while this is null or empty.
     */
    private List<Summary> mPoints;
    private Summary mSummary;
    /**
     * Read by the line task to decide whether distance is converted to miles.
     */
    private User mBasicUser;

    public HistoryCombinedChart(Context context) {
        mContext = context;
        mChart = new CombinedChart(mContext);
        mChart.setData(new CombinedData());
        mBasicUser = JaybirdApplication.getCurrentUser();
        setChartSettings();
    }

    public Summary getSummary() {
        return mSummary;
    }


    public CombinedChart getChart() {
        return mChart;
    }

    public boolean hasPoints() {
        return (mPoints != null && mPoints.size() > 0);
    }

    public void setLabels(List<String> xVals) {
        mChart.setData(new CombinedData(xVals));
    }

    /**
     * Also runs before every line chart through onPreExecute, which resets the right-axis
     * formatter to whole numbers after a TIME_SLEPT chart switched it to one decimal.
     */
    public void setChartSettings() {
        mChart.setDescription("");
        mChart.setTouchEnabled(false);

        YAxis leftAxis = mChart.getAxisLeft();
        YAxis rightAxis = mChart.getAxisRight();
        XAxis xAxis = mChart.getXAxis();

        mChart.setDrawBorders(false);
        mChart.setDrawGridBackground(false);
        mChart.getLegend().setEnabled(false);

        // create a limit line so the bottom value of the bar chart (0) has a specific color
        leftAxis.removeAllLimitLines();
        LimitLine zeroLine = new LimitLine(0f);
        zeroLine.setLineColor(ContextCompat.getColor(mContext, R.color.jaybird_light_gray));
        leftAxis.addLimitLine(zeroLine);

        leftAxis.setDrawGridLines(false);
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(false);
        xAxis.setSpaceBetweenLabels(2);

        leftAxis.setLabelCount(NUMBER_VERTICAL_LABELS, false);
        rightAxis.setLabelCount(NUMBER_VERTICAL_LABELS, false);

        leftAxis.setValueFormatter(new HistoryFormatterRound());
        rightAxis.setValueFormatter(new HistoryFormatterRound());
    }

    public void createTotalSummary(List<Summary> points) {
        mPoints = points;
        mSummary = createSummary(points);
    }

    /**
     * Activity totals are summed per type and divided by the number of points that have any
     * activities, not by how many points contain that type. Sleep is averaged over only the points
     * that have sleeps. The averaged total sleep is stored in the deep-duration field of a single
     * Sleep.
     */
    public Summary createSummary(List<Summary> points) {
        Summary summary = new Summary();
        HashMap<ActivityType, ActivityInfo> activityHashMap = new HashMap<>();
        float week_goal_total = 0, week_go_zone_total = 0;
        int num_points_contributing = 0;
        int go_zone_count = 0;
        int sleep_count = 0;
        int goal_count = 0;
        float average_sleep_duration = 0;

        for (Summary s : points) {
            // Points without activities add nothing to activities, sleep or goal, but their
            // go-zone score below is still counted.
            if (s.getActivities() != null && s.getActivities().size() > 0) {
                num_points_contributing++;

                for (Map.Entry<ActivityType, ActivityInfo> activityEntry : s.getActivities().entrySet()) {
                    if (activityHashMap.containsKey(activityEntry.getKey())) {
                        activityHashMap.put(activityEntry.getKey(),
                                activityHashMap.get(activityEntry.getKey()).addActivityInfo(activityEntry.getValue()));
                    } else {
                        // The first value seen for a type is stored as a clone, and later values
                        // for that type are added into that stored copy.
                        activityHashMap.put(activityEntry.getKey(), activityEntry.getValue().clone());
                    }
                }

                if (s.getSleeps().size() > 0) {
                    sleep_count++;
                    for (Sleep sleep : s.getSleeps()) {
                        /* Sum the total duration of each sleep, ignoring the
                         deep/awake/light breakdown. */
                        average_sleep_duration += sleep.getTotalSleepDuration();
                    }
                }

                if (s.getActivityGoal() != 0) {
                    goal_count++;
                    week_goal_total += s.getActivityGoal();
                }
            }
            if (s.getGoZoneScore() != 0) {
                week_go_zone_total += s.getGoZoneScore();
                go_zone_count++;
            }
        }

        for (Map.Entry<ActivityType, ActivityInfo> entry : activityHashMap.entrySet()) {
            // Example: steps of 6000 and 9000 on two contributing days add to 15000, and
            // average(2) brings this down to 7500.
            entry.getValue().average(num_points_contributing);
        }

        // Only non-zero goals and scores are counted, so days with no goal or score don't pull the
        // average down.
        float average_goal = week_goal_total / goal_count;
        float average_go_zone = week_go_zone_total / go_zone_count;
        if (sleep_count > 0) average_sleep_duration /= sleep_count;

        List<Sleep> averageSleepList = new ArrayList<>();
        Sleep average_sleep = new Sleep();
        average_sleep.setDeepDuration(average_sleep_duration);
        averageSleepList.add(average_sleep);

        summary.setActivities(activityHashMap);
        summary.setActivityGoal(Math.round(average_goal));
        summary.setSleeps(averageSleepList);
        summary.setGoZoneScore(Math.round(average_go_zone));

        return summary;
    }

    public List<ActivityType> getPrimaryActivities() {

        // TOTAL sorts before every other type and the rest sort by their localized label. Two
        // types with the same label compare as 0, so the TreeSet keeps only one of them.
        TreeSet<ActivityType> treeOfTypes = new TreeSet<>(new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                String s1 = ((ActivityType) o1).toString(mContext);
                String s2 = ((ActivityType) o2).toString(mContext);

                if (o1 == ActivityType.TOTAL && !s1.equals(s2)) {
                    return -1;
                } else if (o2 == ActivityType.TOTAL && !s1.equals(s2)) {
                    return 1;
                }

                return s1.compareTo(s2);
            }
        });

        // Always include TOTAL; the comparator sorts it to the front of the list.
        treeOfTypes.add(ActivityType.TOTAL);

        for (Summary s : mPoints) {
            if (s.getActivities() != null) {
                for (ActivityType a : s.getActivities().keySet()) {
                    // The HistoryHelper check on the type's duration decides whether the type is
                    // listed in the primary spinner.
                    if ((new HistoryHelper()).isValidPrimarySpinnerItem(a,s.getActivities().get(a).getDuration())) {
                        treeOfTypes.add(a);
                    }
                }
            }
        }

        return new ArrayList<>(treeOfTypes);
    }

    public void createBarChart(final ActivityType activityType) {
        new CreateBarChartTask(mContext, activityType).execute();
    }

    public void createLineChart(HistorySecondarySpinnerType type) {
        new CreateLineChartTask(mContext, type).execute();
    }


    // Does not need to be a static class so we can access private members
    private class CreateBarChartTask extends AsyncTask<Void, Void, Void> {
        private Context mContext;
        private ActivityType mActivityType;
        private BarData mBarData;

        public CreateBarChartTask(Context context, ActivityType activityType) {
            mContext = context;
            mActivityType = activityType;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ArrayList<BarEntry> entries = new ArrayList<>();

            // One entry per point at x index i, with 0 where the point lacks the type, so bar
            // positions line up with line-chart indexes.
            for (int i = 0; i < mPoints.size(); i ++) {
                if (mPoints.get(i).getActivities() != null && mPoints.get(i).getActivities().containsKey(mActivityType)) {
                    entries.add(new BarEntry(Math.round(mPoints.get(i).getActivities().get(mActivityType).getPoints()), i));
                } else {
                    entries.add(new BarEntry(0, i));
                }
            }

            BarDataSet barDataSet = new BarDataSet(entries, "Points");
            barDataSet.setColor(mContext.getResources().getColor(R.color.jaybird_charge_green));
            barDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            barDataSet.setDrawValues(false);

            // The labels are blank but their count must match the entries. The visible labels come
            // from setLabels.
            List<String> xEmptyLabels = new ArrayList();
            for (int i = 0; i < entries.size(); i++) {
                xEmptyLabels.add("");
            }

            mBarData = new BarData(xEmptyLabels, barDataSet);

            Log.d(TAG, "Data set points: " + entries.size() + " " + this);

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            CombinedData data = mChart.getData();

            Log.d(TAG, "Chart xvals: " + data.getXVals().size() + " " + this);

            // Runs on the UI thread and only replaces the bar part of the shared CombinedData, so
            // a line already on the chart stays.
            data.setData(mBarData);
            mChart.setData(data);

            mChart.animateY(HistoryFragment.CHART_ANIMATION_TIME);

            super.onPostExecute(v);
        }
    }


    private class CreateLineChartTask extends AsyncTask<Void, Void, Void> {
        private Context mContext;
        private HistorySecondarySpinnerType mType;
        private LineData mLineData;
        private float mAxisMax;

        public CreateLineChartTask(Context context, HistorySecondarySpinnerType type) {
            mContext = context;
            mType = type;
        }

        @Override
        protected void onPreExecute() {
            setChartSettings();
        }

        @Override
        protected Void doInBackground(Void... params) {
            List<Entry> entries = new ArrayList<>();

            // Running top for the right axis. A value above it raises the axis to 1.1 times that
            // value. Example for steps: 8000 gives 8800, then 12000 gives 13200.
            Float axisMax = 0f;

            for (int i = 0; i < mPoints.size(); i++) {
                Float value = 0f;
                Summary s = mPoints.get(i);

                // Points without activities are plotted at 0 for every type.
                if (s.getActivities() != null && s.getActivities().size() > 0) {
                    switch (mType) {
                        case TIME_SLEPT:
                            for (Sleep sleep : s.getSleeps()) {
                                value += sleep.getTotalSleepDuration();
                            }
                            // Example: 27000 seconds of sleep plots as 7.5.
                            value /= 3600f /* seconds to hours */;
                            break;

                        case GO_ZONE_SCORE:
                            value = (float) s.getGoZoneScore();
                            // Fixes the axis at 100 for scores of 100 or less.
                            axisMax = 100f;
                            break;

                        case TOTAL_STEPS:
                            value = s.getActivities().get(ActivityType.TOTAL).getSteps();
                            break;

                        case TOTAL_DISTANCE:
                            // Divided by 1000 before the optional mile factor. Example: 5000
                            // becomes 5, or about 3.11 for a non-metric user.
                            value = s.getActivities().get(ActivityType.TOTAL).getDistance() / 1000;

                            if (!mBasicUser.isMetric()) {
                                value *= .621371f; // km to miles;
                            }
                            break;

                        case TOTAL_CALORIES:
                            value = s.getActivities().get(ActivityType.TOTAL).getCalories();
                            break;

                        case ACTIVITY_GOAL:
                            value = (float) s.getActivityGoal();

                            // Reads the bar data already on the chart, if attached. The goal line
                            // then shares the bars' scale.
                            BarData barData = mChart.getData().getBarData();
                            // Reads whatever bars are attached when this background step runs.
                            // With no bars, the top comes from the goals alone.
                            float barChartMax = barData != null ? barData.getYMax() : 0f;
                            if (barChartMax > axisMax) axisMax = barChartMax * CHART_TOP_PADDING_MULTIPLIER;

                            break;
                    }
                }

                if (value > axisMax) {
                    axisMax = value * CHART_TOP_PADDING_MULTIPLIER;
                }

                entries.add(new Entry((float) value, i));
            }

            LineDataSet d = new LineDataSet(entries, "Points");
            d.setColor(mContext.getResources().getColor(R.color.jaybird_medium_gray));
            d.setLineWidth(LINE_CHART_LINE_WIDTH);
            d.setCircleColor(mContext.getResources().getColor(R.color.jaybird_medium_gray));
            d.setCircleColorHole(mContext.getResources().getColor(R.color.jaybird_medium_gray));
            d.setCircleSize(LINE_CHART_LINE_WIDTH);
            d.setAxisDependency(YAxis.AxisDependency.RIGHT);
            d.setDrawValues(false);


            List<String> xEmptyLabels = new ArrayList();
            for (int i = 0; i < entries.size(); i++) {
                xEmptyLabels.add("");
            }

            mLineData = new LineData(xEmptyLabels, d);
            mAxisMax = axisMax;

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            getChart().getAxisRight().setAxisMaxValue(mAxisMax);

            if (mType == HistorySecondarySpinnerType.ACTIVITY_GOAL) {
                // For goals, the left axis is given the same top as the right axis, so the bars
                // and the goal line are drawn on one scale.
                getChart().getAxisLeft().setAxisMaxValue(mAxisMax);
            }

            if (mType == HistorySecondarySpinnerType.TIME_SLEPT) {
                getChart().getAxisRight().setValueFormatter(new HistoryFormatterOneDecimal());
            }

            CombinedData data = mChart.getData();
            data.setData(mLineData);
            mChart.setData(data);

            mChart.animateY(HistoryFragment.CHART_ANIMATION_TIME);

            super.onPostExecute(v);
        }
    }

}
