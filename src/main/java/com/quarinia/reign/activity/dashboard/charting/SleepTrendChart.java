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

/**
 * Trend chart of sleep values whose y-axis bounds and midpoint limit line follow the data.
 */
public class SleepTrendChart extends DashboardTrendChart {
        private static final String TAG = "SleepTrendChart";
        private static final float RANDOM_DATA_BASE = 7;
        private static final float RANDOM_DATA_RANGE = 2;

        // test data
        private static final List<Float> TEST_DATA_0 = new ArrayList<>(Arrays.asList(4f, 4f, 4f, 4f,
                4f, 4f, 4f, 4f, 4f, 5f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 7f, 6f, 6f, 6f, 6f,
                6f, 6f, 6f, 6f, 6f));

        private static final List<Float> TEST_DATA_1 = new ArrayList<>(Arrays.asList(
                7f, 7.5f, 6f, 7f, 8f, 0f, 7f, 0f, 8.5f, 6f, 7.25f, 8.2f, 0f, 6.7f, 7.9f, 5.8f, 0f,
                6.8f, 6.7f, 5.95f, 0f, 0f, 0f, 0f, 8.3f, 7.7f,
                6.5f, 8.1f, 6.0f, 6.3f));

        /**
         * Creates the dashboard trend chart
         *
         * @param context - the context
         */
        public SleepTrendChart(Context context) {
                super(context);
        }

        /**
         * Sets the y-axis limit lines. This method should be overridden by the sub-class chart
         * to ensure that the y-axis values are properly set.
         *
         * @param entries - List<Entry>
         */
        @Override
        protected void updateChartBounds(List<Entry> entries) {
                // get the bounds values from the new chart entries
                float minValue = 10f;
                // The minimum starts at 10 and ignores zeros, so it only moves below 10. With no
                // entries it stays 10 against a maximum of 0, the range check widens that to 9 and
                // 1, the axis starts at 8.5, and the limit line sits at 5.
                float maxValue = 0f;

                for (int i = 0; i < entries.size(); i++) {
                        if (entries.get(i) != null) {
                                float entryValue = entries.get(i).getVal();

                                if (entryValue != 0 && entryValue < minValue) {
                                        minValue = entryValue;
                                }

                                if (entryValue > maxValue) {
                                        maxValue = entryValue;
                                }
                        }
                }

                // Widens narrow ranges by one unit at each end. For example, values from 6 to 7
                // become 5 to 8, with the limit line at 6.5 and the axis starting at 4.5.
                if (maxValue - minValue < 2) {
                        // if the range is less than 2 hrs, widen it by 2 hrs
                        maxValue += 1;
                        minValue -= 1;
                }

                // get the chart y-axis
                YAxis leftAxis = mChart.getAxisLeft();
                YAxis rightAxis = mChart.getAxisRight();

                // set the min values for these axes
                leftAxis.setStartAtZero(false);
                rightAxis.setStartAtZero(false);

                // The axis starts half a unit below the lowest value, which leaves room under the
                // lowest point.
                leftAxis.setAxisMinValue(minValue - CHART_LOWER_PADDING);
                rightAxis.setAxisMinValue(minValue - CHART_LOWER_PADDING);

                // set the dashed limit line chart average
                float limitMark = ((maxValue - minValue) / 2f) + minValue;
                LimitLine averageMark = new LimitLine(limitMark);
                averageMark.setLineColor(ContextCompat.getColor(mContext, R.color.accent_500));
                averageMark.enableDashedLine(LIMIT_LINE_DASH_LENGTH, LIMIT_LINE_DASH_LENGTH, 0f);
                leftAxis.addLimitLine(averageMark);

                // set the y axis values
                yAxisValues = new ArrayList<>(Arrays.asList(maxValue, limitMark, minValue));
        }

        /**
         * Sets random values for the chart
         */
        @Override
        public void setRandomData() {
                isRandom = true;

                List<Float> randomGoZones = new ArrayList<>();
                Random randomNumberGenerator = new Random();

                for (int i = 0; i < NUMBER_RANDOM_DATA_POINTS; i++) {
                        // Values fall in [7, 9), because the multiplier 2 matches
                        // RANDOM_DATA_RANGE. A spread below 2 is widened by one unit on each side
                        // in updateChartBounds.
                        randomGoZones.add(randomNumberGenerator.nextFloat() * 2 + RANDOM_DATA_BASE);
                }

                setData(randomGoZones, null);
        }
}
