package com.quarinia.reign.activity.dashboard.charting;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.quarinia.reign.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.joda.time.LocalDate;

/**
 * Trend chart for go zone scores on a fixed axis from 0 to 100.
 */
public class GoZoneTrendChart extends DashboardTrendChart {

    private static final float MAX_GO_ZONE_SCORE = 100;

    public GoZoneTrendChart(Context context) {
        super(context);
    }

    /**
     * Sets the chart bounds and limit line for the go zone chart. The bounds and the limit
     * line position are fixed and do not depend on the entries.
     */
    @Override
    protected void updateChartBounds(List<Entry> entries) {
        YAxis leftAxis = mChart.getAxisLeft();
        YAxis rightAxis = mChart.getAxisRight();

        // The axis bounds and the limit line are fixed here and never depend on the entries.
        leftAxis.setAxisMinValue(0);
        rightAxis.setAxisMinValue(0);

        leftAxis.setAxisMaxValue(MAX_GO_ZONE_SCORE);
        rightAxis.setAxisMaxValue(MAX_GO_ZONE_SCORE);

        // set the dashed limit line chart average
        float limitMark = 33;
        LimitLine averageMark = new LimitLine(limitMark);
        averageMark.setLineColor(ContextCompat.getColor(mContext, R.color.accent_500));
        averageMark.enableDashedLine(LIMIT_LINE_DASH_LENGTH, LIMIT_LINE_DASH_LENGTH, 0f);
        leftAxis.addLimitLine(averageMark);

        // Axis marks listed top to bottom: 100, 33, 0.
        yAxisValues = new ArrayList<>(Arrays.asList(MAX_GO_ZONE_SCORE, limitMark, 0f));
    }

    /**
     * Sets the values for the chart.
     *
     * @param entries List<Entry>
     */
    @Override
    protected void setEntries(List<Entry> entries, List<LocalDate> dates) {
        super.setEntries(entries, dates);
    }

    /**
     * Sets random values for the chart
     */
    @Override
    public void setRandomData() {
        // Flags the data as placeholder so the base class draws it in the lighter color.
        isRandom = true;

        List<Float> randomGoZones = new ArrayList<>();
        Random randomNumberGenerator = new Random();

        for (int i = 0; i < NUMBER_RANDOM_DATA_POINTS; i++) {
            // Values fall in [0, 100). A value of exactly 0 would be dropped by setData as a gap.
            randomGoZones.add(randomNumberGenerator.nextFloat() * MAX_GO_ZONE_SCORE);
        }

        // Null dates leave every x label blank.
        setData(randomGoZones, null);
    }
}
