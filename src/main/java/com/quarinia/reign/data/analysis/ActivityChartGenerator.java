package com.quarinia.reign.data.analysis;

import com.quarinia.reign.data.models.Progress;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Generates an array of data points that can be used to plot a graph. Data
 * is taken within a specific date range over a period of time.
 */

public class ActivityChartGenerator {

    public static final String TAG = ActivityChartGenerator.class.getSimpleName();

    // Each epoch is ten seconds, and there are 60 seconds in between each point of data.
    // Each point is the rolling average over up to 150 epochs.
    public static final int EPOCH_DURATION = 10;
    public static final int SECONDS_BETWEEN_POINTS = 60;

    public static final int EPOCHS_PER_ROLLING_AVERAGE = 150;

    /**
     * Emits one value every 60 seconds of epochs, which with 10-second epochs is i = 0, 6, 12, and
     * so on. Epochs dated before validFrom still feed the rolling total but emit no value.
     */
    public List<Float> generateChart(List<Progress> progressPoints, DateTime validFrom) {

        List<Float> chartValues = new ArrayList<>();
        int timeSinceLastPoint = SECONDS_BETWEEN_POINTS;

        if(progressPoints != null && progressPoints.size() > 0) {
            // Accounting for rolling average. This allows us to account for
            // the progress points before viewing period for the start of the data.
            float rollingTotal = 0;

            for(int i = 0; i < progressPoints.size(); i++) {

                Progress progress = progressPoints.get(i);

                rollingTotal += progress.getPoints();

                // Once more than 150 epochs have been added, the one leaving the window is
                // subtracted, so at most 150 epochs are counted.
                if(i >= EPOCHS_PER_ROLLING_AVERAGE) {
                    rollingTotal -= progressPoints.get(i - EPOCHS_PER_ROLLING_AVERAGE).getPoints();
                }

                if(timeSinceLastPoint >= SECONDS_BETWEEN_POINTS) {
                    float rollingAverage;
                    // Until the window fills, the total is divided by the epochs seen so far. For
                    // example, at i = 5 it is divided by 6. From i = 149 on it is divided by the
                    // full 150.
                    if (i >= EPOCHS_PER_ROLLING_AVERAGE - 1) {
                        rollingAverage = rollingTotal / EPOCHS_PER_ROLLING_AVERAGE;
                    } else {
                        rollingAverage = rollingTotal / (i + 1);
                    }

                    // Only add points which fall within the valid date range.
                    if (progress.getDate().isAfter(validFrom) || progress.getDate().equals(validFrom)) chartValues.add(rollingAverage);

                    timeSinceLastPoint = 0;
                }

                timeSinceLastPoint += EPOCH_DURATION;
            }
        }

        return chartValues;
    }
}
