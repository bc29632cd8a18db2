// Stand-in for MPAndroidChart 2.2.x (not served by any registry; a renderer), written from the app's callers.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;

import java.util.List;

/** A chart with an x axis and a left and right y axis: grid, limit lines, labels, then data. */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet>> extends Chart<T> {

    protected YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    protected YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    protected XAxis mXAxis = new XAxis();
    protected Transformer mLeftAxisTransformer;
    protected Transformer mRightAxisTransformer;
    protected boolean mDrawBorders = false;
    protected boolean mDrawGridBackground = true;
    protected float mXChartMin;
    protected float mXChartMax;

    private final Paint mGridBackgroundPaint = new Paint();
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarLineChartBase(Context context) {
        super(context);
        mLeftAxisTransformer = new Transformer(mViewPortHandler);
        mRightAxisTransformer = new Transformer(mViewPortHandler);
        mGridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLabelPaint.setTextSize(Utils.convertDpToPixel(10f));
    }

    public void setDrawBorders(boolean enabled) {
        mDrawBorders = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxis(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? mAxisLeft : mAxisRight;
    }

    public Transformer getTransformer(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? mLeftAxisTransformer : mRightAxisTransformer;
    }

    /** Sets the x range: by default index 0 to the last label (or last entry). */
    protected void calcXRange() {
        mXChartMin = 0f;
        mXChartMax = Math.max(mData.getXValCount() - 1, mData.getMaxEntryXIndex());
        if (mXChartMax <= mXChartMin) {
            mXChartMin -= 0.5f;
            mXChartMax += 0.5f;
        }
    }

    protected void drawData(Canvas c) {
        if (mRenderer != null) {
            mRenderer.drawData(c);
        }
    }

    @Override
    protected void drawChart(Canvas c) {
        calcXRange();
        // an axis without data sets of its own takes the other axis's data range
        float minL = mData.getYMin(YAxis.AxisDependency.LEFT), maxL = mData.getYMax(YAxis.AxisDependency.LEFT);
        float minR = mData.getYMin(YAxis.AxisDependency.RIGHT), maxR = mData.getYMax(YAxis.AxisDependency.RIGHT);
        mAxisLeft.calculate(minL > maxL ? minR : minL, minL > maxL ? maxR : maxL);
        mAxisRight.calculate(minR > maxR ? minL : minR, minR > maxR ? maxL : maxR);
        calculateOffsets();
        float xRange = mXChartMax - mXChartMin;
        mLeftAxisTransformer.prepareMatrixValuePx(mXChartMin, xRange, mAxisLeft.getAxisMinimum(), mAxisLeft.getAxisRange());
        mRightAxisTransformer.prepareMatrixValuePx(mXChartMin, xRange, mAxisRight.getAxisMinimum(), mAxisRight.getAxisRange());

        if (mDrawGridBackground) {
            c.drawRect(mViewPortHandler.getContentRect(), mGridBackgroundPaint);
        }
        drawYGrid(c, mAxisLeft);
        drawYGrid(c, mAxisRight);
        drawXLabelsAndGrid(c, true);
        drawLimitLines(c, mAxisLeft, true);
        drawLimitLines(c, mAxisRight, true);
        // values outside the axis range (a cubic overshoot, a fixed axis maximum) are cut off
        int saved = c.save();
        c.clipRect(mViewPortHandler.getContentRect());
        // Only drawData runs here; the library's chart also has the renderer draw the value texts,
        // extras and highlights after the data, and it renders the legend. This stub does none of
        // these.
        drawData(c);
        c.restoreToCount(saved);
        drawLimitLines(c, mAxisLeft, false);
        drawLimitLines(c, mAxisRight, false);
        drawAxisLines(c);
        drawYLabels(c, mAxisLeft);
        drawYLabels(c, mAxisRight);
        drawXLabelsAndGrid(c, false);
    }

    private void calculateOffsets() {
        float min = Utils.convertDpToPixel(15f);
        float pad = Utils.convertDpToPixel(10f);
        float left = min, right = min, top = min, bottom = min;
        mLabelPaint.setTextSize(Utils.convertDpToPixel(10f));
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawLabelsEnabled()) {
            left += maxLabelWidth(mAxisLeft) + pad;
        }
        if (mAxisRight.isEnabled() && mAxisRight.isDrawLabelsEnabled()) {
            right += maxLabelWidth(mAxisRight) + pad;
        }
        if (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled()) {
            float height = Utils.calcTextHeight(mLabelPaint, "Q") + Utils.convertDpToPixel(4f);
            if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
                bottom += height;
            } else if (mXAxis.getPosition() == XAxis.XAxisPosition.TOP) {
                top += height;
            }
        }
        // Unlike the library, no space is set aside for the legend, so the content area is the
        // same whether or not a legend is enabled.
        mViewPortHandler.restrainViewPort(left, top, right, bottom);
    }

    private float maxLabelWidth(YAxis axis) {
        float max = 0f;
        for (int i = 0; i < axis.getEntries().length; i++) {
            max = Math.max(max, Utils.calcTextWidth(mLabelPaint, axis.getFormattedLabel(i)));
        }
        return max;
    }

    private float valueToPixelY(YAxis axis, float value) {
        float[] pt = new float[]{0f, value};
        getTransformer(axis.getAxisDependency()).pointValuesToPixel(pt);
        return pt[1];
    }

    private void drawYGrid(Canvas c, YAxis axis) {
        if (!axis.isEnabled()) {
            return;
        }
        mLinePaint.setPathEffect(null);
        mLinePaint.setStrokeWidth(Utils.convertDpToPixel(1f));
        mLinePaint.setColor(axis.getGridColor());
        if (axis.isDrawGridLinesEnabled()) {
            for (float value : axis.getEntries()) {
                float y = valueToPixelY(axis, value);
                c.drawLine(mViewPortHandler.contentLeft(), y, mViewPortHandler.contentRight(), y, mLinePaint);
            }
        }
        if (axis.isDrawZeroLineEnabled() && axis.getAxisMinimum() <= 0f && axis.getAxisMaximum() >= 0f) {
            float y = valueToPixelY(axis, 0f);
            c.drawLine(mViewPortHandler.contentLeft(), y, mViewPortHandler.contentRight(), y, mLinePaint);
        }
    }

    private void drawLimitLines(Canvas c, YAxis axis, boolean behindData) {
        if (axis.isDrawLimitLinesBehindDataEnabled() != behindData) {
            return;
        }
        for (LimitLine line : axis.getLimitLines()) {
            float y = valueToPixelY(axis, line.getLimit());
            Path path = new Path();
            path.moveTo(mViewPortHandler.contentLeft(), y);
            path.lineTo(mViewPortHandler.contentRight(), y);
            mLinePaint.setColor(line.getLineColor());
            mLinePaint.setStrokeWidth(line.getLineWidth());
            mLinePaint.setPathEffect(line.getDashPathEffect());
            c.drawPath(path, mLinePaint);
        }
        mLinePaint.setPathEffect(null);
    }

    private void drawAxisLines(Canvas c) {
        mLinePaint.setPathEffect(null);
        mLinePaint.setStrokeWidth(Utils.convertDpToPixel(1f));
        float l = mViewPortHandler.contentLeft(), r = mViewPortHandler.contentRight();
        float t = mViewPortHandler.contentTop(), b = mViewPortHandler.contentBottom();
        if (mXAxis.isEnabled() && mXAxis.isDrawAxisLineEnabled()) {
            float y = mXAxis.getPosition() == XAxis.XAxisPosition.TOP ? t : b;
            mLinePaint.setColor(mXAxis.getAxisLineColor());
            c.drawLine(l, y, r, y, mLinePaint);
        }
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawAxisLineEnabled()) {
            mLinePaint.setColor(mAxisLeft.getAxisLineColor());
            c.drawLine(l, t, l, b, mLinePaint);
        }
        if (mAxisRight.isEnabled() && mAxisRight.isDrawAxisLineEnabled()) {
            mLinePaint.setColor(mAxisRight.getAxisLineColor());
            c.drawLine(r, t, r, b, mLinePaint);
        }
        if (mDrawBorders) {
            mLinePaint.setColor(Color.BLACK);
            c.drawRect(mViewPortHandler.getContentRect(), mLinePaint);
        }
    }

    private void drawYLabels(Canvas c, YAxis axis) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) {
            return;
        }
        boolean left = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        float pad = Utils.convertDpToPixel(5f);
        float x = left ? mViewPortHandler.contentLeft() - pad : mViewPortHandler.contentRight() + pad;
        mLabelPaint.setColor(axis.getTextColor());
        mLabelPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float half = Utils.calcTextHeight(mLabelPaint, "8") / 2f;
        for (int i = 0; i < axis.getEntries().length; i++) {
            c.drawText(axis.getFormattedLabel(i), x, valueToPixelY(axis, axis.getEntries()[i]) + half, mLabelPaint);
        }
    }

    /**
     * Draws the x labels (or, for grid, vertical lines at them). With labels to skip set, every
     * (skip + 1)th label is drawn; otherwise a non-empty label is drawn when it keeps the
     * configured space from the previous drawn one.
     */
    private void drawXLabelsAndGrid(Canvas c, boolean grid) {
        if (!mXAxis.isEnabled() || (grid ? !mXAxis.isDrawGridLinesEnabled() : !mXAxis.isDrawLabelsEnabled())) {
            return;
        }
        List<String> labels = mData.getXVals();
        Transformer transformer = mLeftAxisTransformer;
        mLabelPaint.setColor(mXAxis.getTextColor());
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        mLinePaint.setColor(mXAxis.getGridColor());
        mLinePaint.setStrokeWidth(Utils.convertDpToPixel(1f));
        float space = mXAxis.getSpaceBetweenLabels() * Utils.calcTextWidth(mLabelPaint, "h");
        float pad = Utils.convertDpToPixel(4f);
        float y;
        if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
            y = mViewPortHandler.contentBottom() + pad + Utils.calcTextHeight(mLabelPaint, "Q");
        } else if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM_INSIDE) {
            y = mViewPortHandler.contentBottom() - pad;
        } else {
            y = mViewPortHandler.contentTop() - pad;
        }
        float lastRight = -Float.MAX_VALUE;
        int skip = mXAxis.getLabelsToSkip();
        for (int i = 0; i < labels.size(); i++) {
            String label = labels.get(i) == null ? "" : labels.get(i);
            float width = Utils.calcTextWidth(mLabelPaint, label);
            float[] pt = new float[]{i, 0f};
            transformer.pointValuesToPixel(pt);
            float x = pt[0];
            if (mXAxis.isAvoidFirstLastClippingEnabled()) {
                x = Math.max(width / 2f, Math.min(getWidth() - width / 2f, x));
            }
            boolean draw;
            if (skip >= 0) {
                draw = i % (skip + 1) == 0;
            } else {
                draw = label.length() > 0 && x - width / 2f >= lastRight + space;
            }
            if (!draw) {
                continue;
            }
            lastRight = x + width / 2f;
            if (grid) {
                c.drawLine(pt[0], mViewPortHandler.contentTop(), pt[0], mViewPortHandler.contentBottom(), mLinePaint);
            } else {
                c.drawText(label, x, y, mLabelPaint);
            }
        }
    }
}
