// Stand-in for MPAndroidChart 2.2.x (not served by any registry; a renderer), written from the app's callers.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Draws each line data set: its fill, its line (straight or cubic) and its circles. Subclasses
 * change how a set is drawn by overriding drawDataSet and reusing the pieces below.
 */
public class LineChartRenderer extends DataRenderer {

    protected LineDataProvider mChart;
    protected Paint mFillPaint;
    protected Paint mCirclePaint;

    public LineChartRenderer(LineDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
        mRenderPaint.setStyle(Paint.Style.STROKE);
        mRenderPaint.setStrokeJoin(Paint.Join.ROUND);
        mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFillPaint.setStyle(Paint.Style.FILL);
        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void drawData(Canvas c) {
        LineData data = mChart.getLineData();
        if (data == null) {
            return;
        }
        for (ILineDataSet set : data.getDataSets()) {
            if (set.getEntryCount() > 0) {
                drawDataSet(c, set);
            }
        }
    }

    /**
     * Only the fill, the line and the circles are drawn here. isDrawValuesEnabled is never read,
     * so no value text appears, unlike the library, which writes each value above its point when
     * values are enabled.
     */
    protected void drawDataSet(Canvas c, ILineDataSet dataSet) {
        float[] pts = getPixelPoints(dataSet);
        int last = pts.length / 2 - 1;
        drawLine(c, dataSet, pts, 0, last);
        drawCircles(c, dataSet, pts, 0, last);
    }

    /** The entries as pixel pairs (x0, y0, x1, y1, ...), the values scaled by the y phase. */
    protected float[] getPixelPoints(ILineDataSet dataSet) {
        // The count starts at the first entry whatever the zoom, so every entry up to the x phase
        // is transformed and drawn; the library limits this to the visible x range.
        int count = (int) Math.ceil(dataSet.getEntryCount() * mAnimator.getPhaseX());
        float phaseY = mAnimator.getPhaseY();
        float[] pts = new float[count * 2];
        for (int i = 0; i < count; i++) {
            Entry e = dataSet.getEntryForIndex(i);
            pts[i * 2] = e.getXIndex();
            pts[i * 2 + 1] = e.getVal() * phaseY;
        }
        mChart.getTransformer(dataSet.getAxisDependency()).pointValuesToPixel(pts);
        return pts;
    }

    /** A path through the points from index "from" to index "to", both included. */
    protected Path generateLinePath(ILineDataSet dataSet, float[] pts, int from, int to) {
        Path path = new Path();
        path.moveTo(pts[from * 2], pts[from * 2 + 1]);
        float intensity = dataSet.getCubicIntensity();
        for (int j = from + 1; j <= to; j++) {
            if (!dataSet.isDrawCubicEnabled()) {
                path.lineTo(pts[j * 2], pts[j * 2 + 1]);
                continue;
            }
            int prev = j - 1;
            int prevPrev = Math.max(j - 2, from);
            int next = Math.min(j + 1, to);
            float prevDx = (pts[j * 2] - pts[prevPrev * 2]) * intensity;
            float prevDy = (pts[j * 2 + 1] - pts[prevPrev * 2 + 1]) * intensity;
            float curDx = (pts[next * 2] - pts[prev * 2]) * intensity;
            float curDy = (pts[next * 2 + 1] - pts[prev * 2 + 1]) * intensity;
            path.cubicTo(pts[prev * 2] + prevDx, pts[prev * 2 + 1] + prevDy,
                    pts[j * 2] - curDx, pts[j * 2 + 1] - curDy, pts[j * 2], pts[j * 2 + 1]);
        }
        return path;
    }

    /** Fills (when enabled) and strokes the line through the points from "from" to "to". */
    protected void drawLine(Canvas c, ILineDataSet dataSet, float[] pts, int from, int to) {
        if (from > to) {
            return;
        }
        Path line = generateLinePath(dataSet, pts, from, to);
        if (dataSet.isDrawFilledEnabled()) {
            drawFill(c, dataSet, line, pts, from, to);
        }
        mRenderPaint.setColor(dataSet.getColor());
        mRenderPaint.setStrokeWidth(dataSet.getLineWidth());
        mRenderPaint.setPathEffect(null);
        c.drawPath(line, mRenderPaint);
    }

    protected void drawFill(Canvas c, ILineDataSet dataSet, Path line, float[] pts, int from, int to) {
        float[] fill = new float[]{0f, getFillLinePosition(dataSet)};
        mChart.getTransformer(dataSet.getAxisDependency()).pointValuesToPixel(fill);
        Path path = new Path(line);
        path.lineTo(pts[to * 2], fill[1]);
        path.lineTo(pts[from * 2], fill[1]);
        path.close();
        int color = dataSet.getFillColor();
        mFillPaint.setColor(Color.argb(dataSet.getFillAlpha(), Color.red(color), Color.green(color), Color.blue(color)));
        c.drawPath(path, mFillPaint);
    }

    /** The value the fill reaches: the set's formatter, else zero or the nearer axis end. */
    protected float getFillLinePosition(ILineDataSet dataSet) {
        if (dataSet.getFillFormatter() != null) {
            return dataSet.getFillFormatter().getFillLinePosition(dataSet, mChart);
        }
        YAxis axis = mChart.getAxis(dataSet.getAxisDependency());
        if (dataSet.getYMax() > 0 && dataSet.getYMin() < 0) {
            return 0f;
        }
        return dataSet.getYMin() >= 0 ? axis.getAxisMinimum() : axis.getAxisMaximum();
    }

    protected void drawCircles(Canvas c, ILineDataSet dataSet, float[] pts, int from, int to) {
        if (!dataSet.isDrawCirclesEnabled()) {
            return;
        }
        float radius = dataSet.getCircleRadius();
        for (int j = from; j <= to; j++) {
            mCirclePaint.setColor(dataSet.getCircleColor());
            c.drawCircle(pts[j * 2], pts[j * 2 + 1], radius, mCirclePaint);
            mCirclePaint.setColor(dataSet.getCircleHoleColor());
            c.drawCircle(pts[j * 2], pts[j * 2 + 1], radius / 2f, mCirclePaint);
        }
    }
}
