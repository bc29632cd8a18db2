/*
 * Draws a horizontal progress bar split at a percentage point: a thinner bar to the left, a
 * thinner bar to the right and a full-height divider block between them, all filled in one colour.
 * The split point comes from a styled XML attribute or from setPercent. setPercent and
 * onSizeChanged recompute the three rectangles and raise a flag, and onDraw rebuilds its paths
 * from them only when that flag is set.
 */
package com.quarinia.reign.activity.achievements;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.quarinia.reign.R;

/**
* This is the view to display the filled portion of the bar.
*/

public class AchievementBarView extends View {
    private static final String TAG = AchievementBarView.class.getSimpleName();
    /**
     * The left and right bars are half the view height, centred vertically.
     */
    private final float LINE_TO_DIVIDER_RATIO = 0.5f;
    private final float DIVIDER_WIDTH = 4;
    private final float DIVIDER_MARGIN = 4;
    private Context mContext;

    private Paint mGreenPaint;

    private Path mLeftPath;
    private Path mRightPath;
    private Path mMiddlePath;

    private RectF mLeftRect;
    private RectF mRightRect;
    private RectF mMiddleRect;

    private float mWidth;
    private float mHeight;
    private float mPercent = 33;
    /**
     * Set whenever the rectangles change, so that the next onDraw rebuilds the paths; it stays
     * false until a size change or setPercent, so a draw before then paints empty paths.
     */
    private boolean mClearCanvas = false;

    public AchievementBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        final TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AchievementBarView, 0, 0);

        try {
            // Reads the first attribute of the styleable with a default of 0, which replaces the
            // initial 33; recycling in finally frees the array even if the read throws.
            mPercent = typedArray.getFloat(0, 0);
        } finally {
            typedArray.recycle();
        }

        init();
    }

    private void init() {
        mGreenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGreenPaint.setStyle(Paint.Style.FILL);
        mGreenPaint.setColor(ContextCompat.getColor(mContext, R.color.primary_500));

        mLeftPath = new Path();
        mRightPath = new Path();
        mMiddlePath = new Path();
    }

    public void setPercent(float percent){
        mClearCanvas = true;
        mPercent = percent;
        setRectangleSizes();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(mClearCanvas) {
            mLeftPath.reset();
            mRightPath.reset();
            mMiddlePath.reset();
            mClearCanvas = false;

            mLeftPath.addRect(mLeftRect, Path.Direction.CW);
            mRightPath.addRect(mRightRect, Path.Direction.CW);
            mMiddlePath.addRect(mMiddleRect, Path.Direction.CW);
        }

        canvas.drawPath(mLeftPath, mGreenPaint);
        canvas.drawPath(mRightPath, mGreenPaint);
        canvas.drawPath(mMiddlePath, mGreenPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float xpad = (float) (getPaddingLeft() + getPaddingRight());
        float ypad = (float) (getPaddingTop() + getPaddingBottom());
        this.mWidth = (float) w - xpad;
        this.mHeight = (float) h - ypad;
        mClearCanvas = true;
        setRectangleSizes();
    }

    private void setRectangleSizes() {
        float smallerLineHeight = LINE_TO_DIVIDER_RATIO * mHeight;
        float margin = (mHeight - smallerLineHeight) / 2;

        // Example: width 200, height 20, percent 50 gives margin 5, left end 94 and right start
        // 106, so left is (0,5,94,15), right is (106,5,200,15) and the divider is (98,0,102,20),
        // exactly DIVIDER_WIDTH wide.
        float leftRectangleEnd = (mWidth * mPercent / 100) - DIVIDER_MARGIN - (DIVIDER_WIDTH / 2);
        float rightRectangleStart = (mWidth * mPercent / 100) + DIVIDER_MARGIN + (DIVIDER_WIDTH / 2);

        mLeftRect = new RectF(0, margin, leftRectangleEnd, mHeight - margin);
        mRightRect = new RectF(rightRectangleStart, margin, mWidth, mHeight - margin);
        mMiddleRect = new RectF(leftRectangleEnd + DIVIDER_MARGIN, 0, rightRectangleStart - DIVIDER_MARGIN, mHeight);
    }
}
