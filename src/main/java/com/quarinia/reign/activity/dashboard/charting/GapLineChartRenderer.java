package com.quarinia.reign.activity.dashboard.charting;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * A line renderer for the dashboard trend charts, whose data leaves out the days without a value
 * (DashboardTrendChart.setData drops zeros but keeps each day's x index). Entries on neighbouring
 * x indices are joined by the data set's normal line; where x indices jump, the missing days are
 * bridged by a thin dashed line in the same color, so a gap reads as "no data" rather than as a
 * measured value.
 */
public class GapLineChartRenderer extends LineChartRenderer {
    // class constants
    private static final String TAG = "GapLineChartRenderer";
    private static final float DEFAULT_DASH_LENGTH = 10.0f;
    private static final float DEFAULT_GAP_LENGTH = 10.0f;
    /**
     * The dashed bridge is drawn at this share of the data set's line width.
     */
    private static final float GAP_LINE_WIDTH_RATIO = 0.5f;

    // drawing
    private Paint mGapPaint;

    /**
     * Creates the renderer
     *
     * @param chart           - the chart whose line data gets drawn
     * @param animator        - the chart's animator
     * @param viewPortHandler - the chart's view port
     */
    public GapLineChartRenderer(LineDataProvider chart, ChartAnimator animator,
                                ViewPortHandler viewPortHandler) {
        super(chart, animator, viewPortHandler);

        mGapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGapPaint.setStyle(Paint.Style.STROKE);
        setDashLength(DEFAULT_DASH_LENGTH, DEFAULT_GAP_LENGTH);
    }

    /**
     * Sets the dash pattern of the line drawn across missing values.
     *
     * @param dashLength - length of each dash, in pixels
     * @param gapLength  - space between two dashes, in pixels
     */
    public void setDashLength(float dashLength, float gapLength) {
        mGapPaint.setPathEffect(new DashPathEffect(new float[]{dashLength, gapLength}, 0f));
    }

    /**
     * Draws the data set as runs of consecutive x indices, with dashed bridges between the runs.
     *
     * @param c       - the canvas
     * @param dataSet - the data set to draw
     */
    @Override
    protected void drawDataSet(Canvas c, ILineDataSet dataSet) {
        float[] pts = getPixelPoints(dataSet);
        int count = pts.length / 2;
        if (count == 0) {
            return;
        }

        mGapPaint.setColor(dataSet.getColor());
        mGapPaint.setStrokeWidth(dataSet.getLineWidth() * GAP_LINE_WIDTH_RATIO);

        int runStart = 0;
        for (int i = 1; i <= count; i++) {
            boolean runEnds = i == count || !isNextIndex(dataSet, i - 1, i);
            if (!runEnds) {
                continue;
            }

            // the solid part: entries runStart..i-1 sit on consecutive days
            drawLine(c, dataSet, pts, runStart, i - 1);
            drawCircles(c, dataSet, pts, runStart, i - 1);

            // the dashed bridge over the missing days up to the next entry
            if (i < count) {
                Path gap = new Path();
                gap.moveTo(pts[(i - 1) * 2], pts[(i - 1) * 2 + 1]);
                gap.lineTo(pts[i * 2], pts[i * 2 + 1]);
                c.drawPath(gap, mGapPaint);
            }
            runStart = i;
        }
    }

    /**
     * Whether the entry at "next" is on the x index right after the entry at "previous".
     */
    private boolean isNextIndex(ILineDataSet dataSet, int previous, int next) {
        Entry previousEntry = dataSet.getEntryForIndex(previous);
        Entry nextEntry = dataSet.getEntryForIndex(next);
        return nextEntry.getXIndex() - previousEntry.getXIndex() <= 1;
    }
}
