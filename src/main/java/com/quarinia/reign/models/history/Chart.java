/*
 * Pairs a list of ChartPoint entries with a float pointDuration. dataPoints stays null until
 * setDataPoints is called, and nothing here ties the duration to the number of points.
 */
package com.quarinia.reign.models.history;

import java.util.List;

public class Chart {
    private float pointDuration;
    private List<ChartPoint> dataPoints;

    public Chart() {
    }

    public List<ChartPoint> getDataPoints() {
        return dataPoints;
    }

    public void setDataPoints(List<ChartPoint> dataPoints) {
        this.dataPoints = dataPoints;
    }

    public float getPointDuration() {
        return pointDuration;
    }

    public void setPointDuration(float pointDuration) {
        this.pointDuration = pointDuration;
    }
}
