// Stand-in for MPAndroidChart 2.2.x (not served by any registry; a renderer), written from the app's callers.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.renderer.LineChartRenderer;

/** Bars with lines drawn over them; each x index is a slot one unit wide. */
public class CombinedChart extends BarLineChartBase<CombinedData> implements LineDataProvider {

    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CombinedChart(Context context) {
        super(context);
        mRenderer = new LineChartRenderer(this, mAnimator, mViewPortHandler);
    }

    @Override
    public LineData getLineData() {
        return mData == null ? null : mData.getLineData();
    }

    @Override
    protected void calcXRange() {
        super.calcXRange();
        if (mData.getBarData() != null) {
            // bars are centred on their index, so half a slot is added on each side
            mXChartMin = -0.5f;
            mXChartMax = Math.max(mData.getXValCount(), mData.getMaxEntryXIndex() + 1) - 0.5f;
        }
    }

    @Override
    protected void drawData(Canvas c) {
        BarData bars = mData.getBarData();
        if (bars != null) {
            float phaseY = mAnimator.getPhaseY();
            for (BarDataSet set : bars.getDataSets()) {
                mBarPaint.setColor(set.getColor());
                float half = (1f - set.getBarSpace()) / 2f;
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    float[] pts = new float[]{e.getXIndex() - half, e.getVal() * phaseY, e.getXIndex() + half, 0f};
                    getTransformer(set.getAxisDependency()).pointValuesToPixel(pts);
                    c.drawRect(pts[0], Math.min(pts[1], pts[3]), pts[2], Math.max(pts[1], pts[3]), mBarPaint);
                }
            }
        }
        super.drawData(c);
    }
}
