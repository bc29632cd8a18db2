// Stand-in for MPAndroidChart 2.2.x (not served by any registry; a renderer), written from the app's callers.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.FillFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;

import java.util.List;

/** A line through the entries, optionally cubic, filled and with circles at the points. */
public class LineDataSet extends DataSet<Entry> implements ILineDataSet {

    /**
     * The width starts at 1 dp in this stub; the library's line data sets start at 2.5 dp.
     */
    private float mLineWidth = 1f;
    private boolean mDrawCubic = false;
    private boolean mDrawFilled = false;
    private int mFillColor = Color.rgb(140, 234, 255);
    private int mFillAlpha = 85;
    /**
     * This is null by default here, so the renderer's own fallback picks where the fill ends; the
     * library gives each line set a default fill formatter.
     */
    private FillFormatter mFillFormatter;
    private boolean mDrawCircles = true;
    private int mCircleColor = Color.rgb(140, 234, 255);
    private int mCircleHoleColor = Color.WHITE;
    private float mCircleSize = 8f;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    /** Width in dp, kept between 0.2 and 10. */
    public void setLineWidth(float width) {
        mLineWidth = Math.max(0.2f, Math.min(10f, width));
    }

    @Override
    public float getLineWidth() {
        return Utils.convertDpToPixel(mLineWidth);
    }

    public void setDrawCubic(boolean enabled) {
        mDrawCubic = enabled;
    }

    @Override
    public boolean isDrawCubicEnabled() {
        return mDrawCubic;
    }

    @Override
    public float getCubicIntensity() {
        return 0.2f;
    }

    public void setDrawFilled(boolean enabled) {
        mDrawFilled = enabled;
    }

    @Override
    public boolean isDrawFilledEnabled() {
        return mDrawFilled;
    }

    public void setFillColor(int color) {
        mFillColor = color;
    }

    @Override
    public int getFillColor() {
        return mFillColor;
    }

    public void setFillAlpha(int alpha) {
        mFillAlpha = alpha;
    }

    @Override
    public int getFillAlpha() {
        return mFillAlpha;
    }

    public void setFillFormatter(FillFormatter formatter) {
        mFillFormatter = formatter;
    }

    @Override
    public FillFormatter getFillFormatter() {
        return mFillFormatter;
    }

    public void setDrawCircles(boolean enabled) {
        mDrawCircles = enabled;
    }

    @Override
    public boolean isDrawCirclesEnabled() {
        return mDrawCircles;
    }

    public void setCircleColor(int color) {
        mCircleColor = color;
    }

    @Override
    public int getCircleColor() {
        return mCircleColor;
    }

    public void setCircleColorHole(int color) {
        mCircleHoleColor = color;
    }

    @Override
    public int getCircleHoleColor() {
        return mCircleHoleColor;
    }

    /** Radius in dp. */
    public void setCircleSize(float size) {
        mCircleSize = size;
    }

    @Override
    public float getCircleRadius() {
        return Utils.convertDpToPixel(mCircleSize);
    }
}
