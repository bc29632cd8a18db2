// Stand-in for MPAndroidChart 2.2.x (not served by any registry; a renderer), written from the app's callers.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.formatter.FillFormatter;

/** What a line renderer reads from a line data set. */
public interface ILineDataSet extends IDataSet {

    float getLineWidth();

    boolean isDrawCubicEnabled();

    float getCubicIntensity();

    boolean isDrawFilledEnabled();

    int getFillColor();

    int getFillAlpha();

    FillFormatter getFillFormatter();

    boolean isDrawCirclesEnabled();

    int getCircleColor();

    int getCircleHoleColor();

    float getCircleRadius();
}
