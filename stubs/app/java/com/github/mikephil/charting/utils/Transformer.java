// Stand-in for MPAndroidChart 2.2.x (not served by any registry; a renderer), written from the app's callers.
package com.github.mikephil.charting.utils;

/** Maps (x index, value) pairs to pixels inside the content rectangle. */
public class Transformer {

    private final ViewPortHandler mViewPortHandler;
    private float mXMin, mXRange = 1f, mYMin, mYRange = 1f;

    public Transformer(ViewPortHandler viewPortHandler) {
        mViewPortHandler = viewPortHandler;
    }

    public void prepareMatrixValuePx(float xMin, float xRange, float yMin, float yRange) {
        mXMin = xMin;
        mXRange = xRange == 0 ? 1f : xRange;
        mYMin = yMin;
        mYRange = yRange == 0 ? 1f : yRange;
    }

    /** Converts pairs of values in place: even slots are x indices, odd slots are values. */
    public void pointValuesToPixel(float[] pts) {
        for (int i = 0; i + 1 < pts.length; i += 2) {
            pts[i] = mViewPortHandler.contentLeft() + (pts[i] - mXMin) / mXRange * mViewPortHandler.contentWidth();
            pts[i + 1] = mViewPortHandler.contentBottom() - (pts[i + 1] - mYMin) / mYRange * mViewPortHandler.contentHeight();
        }
    }
}
