// Stand-in for MPAndroidChart 2.2.x (not served by any registry; a renderer), written from the app's callers.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

import java.text.DecimalFormat;

/** A y axis: its range (from the data unless fixed), its label values and their formatter. */
public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    private final AxisDependency mDependency;
    private boolean mDrawZeroLine = false;
    private boolean mStartAtZero = true;
    private int mLabelCount = 6;
    private boolean mForceLabels = false;
    private float mCustomMin = Float.NaN;
    private float mCustomMax = Float.NaN;
    private YAxisValueFormatter mValueFormatter;

    /** Computed by the chart before each draw. */
    private float mAxisMinimum = 0f;
    private float mAxisMaximum = 1f;
    private float[] mEntries = new float[0];

    public YAxis(AxisDependency dependency) {
        mDependency = dependency;
    }

    public AxisDependency getAxisDependency() {
        return mDependency;
    }

    public void setDrawZeroLine(boolean enabled) {
        mDrawZeroLine = enabled;
    }

    public boolean isDrawZeroLineEnabled() {
        return mDrawZeroLine;
    }

    public void setStartAtZero(boolean enabled) {
        mStartAtZero = enabled;
    }

    public void setLabelCount(int count, boolean force) {
        mLabelCount = Math.max(2, Math.min(25, count));
        mForceLabels = force;
    }

    public void setAxisMinValue(float min) {
        mCustomMin = min;
    }

    public void setAxisMaxValue(float max) {
        mCustomMax = max;
    }

    public void setValueFormatter(YAxisValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }

    public float getAxisRange() {
        return mAxisMaximum - mAxisMinimum;
    }

    public float[] getEntries() {
        return mEntries;
    }

    /** Sets the range from the data's min and max (unless fixed) and works out the label values. */
    public void calculate(float dataMin, float dataMax) {
        float min = dataMin;
        float max = dataMax;
        if (min > max) {
            min = 0f;
            max = 0f;
        }
        float space = Math.abs(max - min);
        if (space == 0f) {
            space = Math.abs(max) == 0f ? 1f : Math.abs(max);
        }
        if (Float.isNaN(mCustomMin)) {
            min = mStartAtZero ? Math.min(0f, min) : min - space * 0.1f;
        } else {
            min = mCustomMin;
        }
        max = Float.isNaN(mCustomMax) ? max + space * 0.1f : mCustomMax;
        if (max <= min) {
            max = min + 1f;
        }
        mAxisMinimum = min;
        mAxisMaximum = max;
        computeEntries();
    }

    private void computeEntries() {
        float range = mAxisMaximum - mAxisMinimum;
        if (mForceLabels) {
            mEntries = new float[mLabelCount];
            float step = range / (mLabelCount - 1);
            for (int i = 0; i < mLabelCount; i++) {
                mEntries[i] = mAxisMinimum + step * i;
            }
            return;
        }
        // a round step near range / count, e.g. 20 rather than 17.3
        double raw = range / mLabelCount;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        // The step here is the raw step's leading digit rounded up, so a raw step of 12 gives 20
        // and 0.7 stays 0.7; the library rounds the raw step to its nearest leading digit and
        // lifts any digit above 5 to the next power of ten, giving 10 and 1.
        double step = Math.ceil(raw / magnitude) * magnitude;
        double first = Math.ceil(mAxisMinimum / step) * step;
        int n = 0;
        for (double v = first; v <= mAxisMaximum + step * 1e-4; v += step) {
            n++;
        }
        mEntries = new float[n];
        for (int i = 0; i < n; i++) {
            mEntries[i] = (float) (first + step * i);
        }
    }

    public String getFormattedLabel(int index) {
        float value = mEntries[index];
        if (mValueFormatter != null) {
            return mValueFormatter.getFormattedValue(value, this);
        }
        return new DecimalFormat("#,##0.#").format(value);
    }
}
