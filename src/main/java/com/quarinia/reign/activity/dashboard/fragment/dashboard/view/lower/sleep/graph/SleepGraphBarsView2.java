/*
 * Renders a vertical strip of horizontal lines into an offscreen bitmap that onDraw then copies to
 * the screen, one line per entry of an int array of sleep category values. setData stores the
 * array and the listener, flags a rebuild and requests layout. The bitmap is built only inside
 * onMeasure, once a non-zero height is known, and every measure pass also reports that height to
 * the listener. Line lengths are fixed fractions of the view width chosen by category, and rows
 * are stretched vertically so the points span the measured height.
 */
package com.quarinia.reign.activity.dashboard.fragment.dashboard.view.lower.sleep.graph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.quarinia.reign.R;
import com.quarinia.reign.enums.SleepCategory;

/**
 * Draws one horizontal bar per sleep data point, colored and sized by its sleep category.
 */
public class SleepGraphBarsView2 extends View {

    public static final String TAG = SleepGraphBarsView2.class.getSimpleName();

    /**
     * The number of horizontal units graph uses.
     */
    public static final int GRAPH_RANGE = 5;

    /**
     * Bar lengths, in units of {@link #GRAPH_RANGE}.
     */
    private static final float DEEP_SLEEP_BAR_LENGTH = 1.5f;
    /**
     * With GRAPH_RANGE 5, a 500 px wide view gives SLEEP lines of 500 * 1.5 / 5 = 150 px, while
     * lines using this length run 500 * 2.2 / 5 = 220 px.
     */
    private static final float RESTLESS_BAR_LENGTH = 2.2f;

    public interface GraphHeightListener {
        void onGraphHeightMeasured(int graphHeight);
    }

    private int mNumPoints;
    private int[] mSleepCategories;
    /**
     * Cached chart; it stays null until the first drawChart, so onDraw draws nothing before then.
     */
    private Bitmap mBitmap;
    private int mChartWidth;
    private int mChartHeight;
    private Paint mDeepPaint;
    private Paint mRestlessPaint;
    private Paint mAwakePaint;
    private GraphHeightListener mGraphHeightListener;

    /**
     * Set when new data arrives so that the chart is redrawn the next time
     * {@link #onMeasure(int,int)} runs with a known height.
     * */
    private boolean recreateChart = false;


    public SleepGraphBarsView2(Context context) {
        super(context);
        init(context);
    }

    public SleepGraphBarsView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SleepGraphBarsView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mDeepPaint = new Paint();
        mDeepPaint.setColor(getResources().getColor(R.color.sleep_deep));
        mDeepPaint.setStyle(Paint.Style.STROKE);
        mDeepPaint.setStrokeWidth(1.f);

        mRestlessPaint = new Paint();
        mRestlessPaint.setColor(getResources().getColor(R.color.sleep_restless));
        mRestlessPaint.setStyle(Paint.Style.STROKE);
        mRestlessPaint.setStrokeWidth(1.f);

        mAwakePaint = new Paint();
        mAwakePaint.setColor(getResources().getColor(R.color.sleep_awake));
        mAwakePaint.setStyle(Paint.Style.STROKE);
        mAwakePaint.setStrokeWidth(1.f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0.f, 0.f, null);
        }
    }

    /**
     * Draws nothing itself: requestLayout leads to onMeasure, which builds the bitmap while
     * recreateChart is set, and invalidate then gets it onto the screen.
     */
    public void setData(int[] sleepCategories, GraphHeightListener graphHeightListener) {
        mSleepCategories = sleepCategories;
        mNumPoints = sleepCategories.length;
        mGraphHeightListener = graphHeightListener;
        recreateChart = true;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec sizes whatever their mode. The measured height is raised to at least one
        // pixel per point, but mChartHeight keeps the spec height, which the listener receives and
        // the scale uses.
        mChartHeight = MeasureSpec.getSize(heightMeasureSpec);
        mChartWidth = MeasureSpec.getSize(widthMeasureSpec);
        int height = Math.max(mNumPoints, mChartHeight);
        setMeasuredDimension(mChartWidth, height);

        // Runs on every measure pass, not only after setData, so the listener can see the same
        // height many times.
        if (mGraphHeightListener != null) {
            mGraphHeightListener.onGraphHeightMeasured(mChartHeight);
        }

        // The rebuild waits for a positive height; a zero-height pass leaves the flag set, so the
        // next pass can build the chart.
        if (recreateChart && mChartHeight > 0) {
            recreateChart = false;
            drawChart();
            invalidate();
        }
    }

    private void drawChart() {
        // The bitmap height matches the height given to setMeasuredDimension, so the bitmap covers
        // the whole view.
        mBitmap = Bitmap.createBitmap(mChartWidth, Math.max(mChartHeight, mNumPoints), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBitmap);

        int state = canvas.save();
        // Scales y so that point i lands at i * mChartHeight / mNumPoints. With 480 px and 120
        // points the scale is 4, so point 10 sits at y = 40 and each 1-unit stroke becomes a 4 px
        // row, making adjacent bars touch.
        canvas.scale(1.f, (float)mChartHeight / mNumPoints);

        for (int i = 0; i < mSleepCategories.length; i++) {
            // Values that map to any category other than the three handled below leave their row
            // blank.
            SleepCategory category = SleepCategory.fromValue(Math.round(mSleepCategories[i]));
            switch (category) {
                case SLEEP:
                    canvas.drawLine(0, i, (mChartWidth * DEEP_SLEEP_BAR_LENGTH / GRAPH_RANGE), i, mDeepPaint);
                    break;
                case RESTLESS:
                    canvas.drawLine(0, i, (mChartWidth * RESTLESS_BAR_LENGTH / GRAPH_RANGE), i, mRestlessPaint);
                    break;
                case AWAKE:
                    canvas.drawLine(0, i, (mChartWidth * RESTLESS_BAR_LENGTH / GRAPH_RANGE), i, mAwakePaint);
                    break;
                default:
                    // do nothing
                    break;
            }
        }

        // Removes the vertical scale set above.
        canvas.restoreToCount(state);
    }
}
