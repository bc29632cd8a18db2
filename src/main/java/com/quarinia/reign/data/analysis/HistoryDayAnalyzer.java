/*
 * Builds the Summary for one history day from a HistoryDataLoader: its sleeps, go-zone score,
 * activity goal, a chart of progress epochs and per-activity totals. The chart window starts at
 * the first loaded sleep, or at the start of day when there are none, and ends at the loader's end
 * of day. Epochs are grouped into chart points of at least CHART_INTERVAL (600) seconds, and the
 * activities of all points are then summed per activity type.
 */
package com.quarinia.reign.data.analysis;

import com.quarinia.reign.data.models.ActivityInfo;
import com.quarinia.reign.data.models.Progress;
import com.quarinia.reign.data.models.Sleep;
import com.quarinia.reign.enums.ActivityType;
import com.quarinia.reign.models.history.Chart;
import com.quarinia.reign.models.history.ChartPoint;
import com.quarinia.reign.models.history.Summary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.Seconds;

public class HistoryDayAnalyzer {
    

    
    

    // Fields
    private DateTime mTime;
    private HistoryDataLoader mHistoryDataLoader;
    
    // Constants
    public static final int CHART_INTERVAL = 10 * 60;
    
    
    
    // Init

    public
    HistoryDayAnalyzer(DateTime time, HistoryDataLoader historyDataLoader) {
        mTime = time;
        mHistoryDataLoader = historyDataLoader;
    }
    
    

    // Public
    
    public Summary
    createSummary() {
        Summary summary = new Summary();
        DateTime start;
        List<Sleep> sleeps = mHistoryDataLoader.loadSleeps();
        if (sleeps.size() > 0) {
            // The first sleep in the loaded list is flagged primary, and its start opens the chart
            // window; with no sleeps, setSleeps is never called.
            Sleep primarySleep = sleeps.get(0);
            sleeps.get(0).setPrimary(true);
            summary.setSleeps(sleeps);
            start = primarySleep.getStart();
        } else {
            start = mHistoryDataLoader.getStartOfDay();
        }
        summary.setDate(new LocalDate(mTime));
        summary.setGoZoneScore(mHistoryDataLoader.getGoZone());
        summary.setActivityGoal(mHistoryDataLoader.getActivityGoal());
        List<Progress> progressEpochs = mHistoryDataLoader.loadProgressEpochs(start, mHistoryDataLoader.getEndOfDay());
        summary.setChart(createChart(progressEpochs));
        if (summary.getChart() != null) {
            // The first value for each type is cloned, so the map holds its own object rather than
            // the chart point's. Later values are folded in through addActivityInfo, and its
            // result replaces the entry.
            HashMap<ActivityType, ActivityInfo> activities = new HashMap<>();
            for (ChartPoint point : summary.getChart().getDataPoints()) {
                for (Map.Entry<ActivityType, ActivityInfo> entry : point.getActivities().entrySet()) {
                    if (activities.containsKey(entry.getKey())) {
                        activities.put(entry.getKey(), activities.get(entry.getKey()).addActivityInfo(entry.getValue()));
                    } else {
                        activities.put(entry.getKey(), entry.getValue().clone());
                    }
                }
            }
            summary.setActivities(activities);
        }
        return summary;
    }

    
    
    

    // Private
    private Chart
    createChart(List<Progress> progressEpochs) {
        Chart chart = null;
        // No epochs gives a null chart, and createSummary then leaves the activities unset.
        if (progressEpochs != null && progressEpochs.size() > 0) {
            chart = new Chart();
            List<ChartPoint> chartPoints = new ArrayList<ChartPoint>();
           chart.setPointDuration(CHART_INTERVAL);
           float pointTime = 0;
           ChartPoint chartPoint = new ChartPoint();
           // Durations add up until they reach 600 s, and the point then takes the time of its
           // last epoch. With 60 s epochs each point holds 10 of them, and 25 epochs give 2
           // points; the last 5 never fill a point and are not added.
           for (int i = 0; i < progressEpochs.size(); i++) {
               Progress currentProgress = progressEpochs.get(i);
               pointTime += currentProgress.getDuration();
               chartPoint.addProgressValues(currentProgress);
               if (pointTime >= chart.getPointDuration()) {
                   chartPoint.setTime(currentProgress.getDate());
                   chartPoint.createTotal();
                   chartPoints.add(chartPoint);
                   pointTime = 0;
                   chartPoint = new ChartPoint();
               }
           }
           if (chartPoints.size() > 0) {
               DateTime endTime = mHistoryDataLoader.getEndOfDay();
               DateTime lastTime = chartPoints.get(chartPoints.size() - 1).getTime();
               int secondsToEnd = Seconds.secondsBetween(lastTime, endTime).getSeconds();
               // Pads with empty points every 600 s until the end is within 600 s, then moves the
               // last point to the end time. With a last point at 20:00 and an end of 20:35 (2100
               // s), points at 20:10, 20:20 and 20:30 are added, and 20:30 becomes 20:35.
               while (secondsToEnd > 0 && secondsToEnd > CHART_INTERVAL) {
                   ChartPoint point = new ChartPoint();
                   lastTime = lastTime.plusSeconds(CHART_INTERVAL);
                   point.setTime(lastTime);
                   chartPoints.add(point);
                   secondsToEnd -= CHART_INTERVAL;
               }
               chartPoints.get(chartPoints.size() - 1).setTime(endTime);
           }
           chart.setDataPoints(chartPoints);
        }
        return chart;
    }

}
