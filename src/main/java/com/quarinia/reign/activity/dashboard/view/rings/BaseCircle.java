/*
 * A base view for dial rings. It sizes itself as a square with the bottom cut off and draws a gray
 * 270-degree arc that is open at the bottom. onMeasure picks the side length and how much to cut.
 * onDraw lazily builds the bounds rectangles from these values, and onSizeChanged clears them so
 * they are rebuilt for a new size. The paints, rectangles and angle constants are protected, so
 * subclasses can draw their own content inside mInnerDialDrawingBounds on top of the arc.
 */
package com.quarinia.reign.activity.dashboard.view.rings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.quarinia.reign.R;
import com.quarinia.reign.helpers.MathHelper;

public class BaseCircle extends View
{
    /* Any class that extends this BaseCircle class should write their own
       DEBUG_LINES code that should show them how things are being partitioned
       to be drawn in the Canvas.  It's something that's separate and
       independent.
     */
    protected boolean DEBUG_LINES = false;
    /**
     * This is 2dp converted to pixels. It is used as the arc stroke width and as the inset of the
     * arc rectangle inside mMainBounds.
     */
    protected final float OUTER_EDGE_WIDTH = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
    protected TextPaint mLabelPaint;
    protected TextPaint mBoldLabelPaint;
    protected TextPaint mMainNumberPaint;
    protected TextPaint mMediumNumberPaint;
    protected RectF mMainBounds;
    protected RectF mWhiteCircleRect;
    protected RectF mInnerDialDrawingBounds;
    /**
     * The number of pixels cut from the bottom of the square; it is set in onMeasure and used for
     * both the measured height and mInnerDialDrawingBounds.
     */
    protected int spaceToRemove;
    private Paint mWhiteCirclePaint;
    private LinearGradient mWhiteCircleGradient;
    private Path mWhiteCirclePath;
    private Paint mDebugLinesPaint;
    /**
     * This value is in raw pixels, not dp, and is added inside the view's own padding on each
     * side.
     */
    private final float DEFAULT_PADDING = 60f;
    private int mSmallestSide = 0;

    /**
     * Canvas angles run clockwise from 3 o'clock. Starting at 135 (lower left) and sweeping 270
     * ends the arc at 45 (lower right), which leaves a 90-degree gap at the bottom.
     */
    protected final int STARTING_ANGLE = 135;
    protected final int SWEEP_ANGLE = 270;


    public BaseCircle(Context context)
    {
        super(context);
        init();
    }

    public BaseCircle(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public BaseCircle(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Each rectangle is built once per size and reused across frames. For example, with a side
        // of 600 and no view padding, mMainBounds spans 60 to 540 on both axes.
        if (mMainBounds == null)
        {
            mMainBounds = new RectF(getPaddingLeft() + DEFAULT_PADDING,
                    getPaddingTop() + DEFAULT_PADDING,
                    mSmallestSide - getPaddingRight() - DEFAULT_PADDING,
                    mSmallestSide - getPaddingBottom() - DEFAULT_PADDING);
        }
        if (mWhiteCircleRect == null)
        {
            // The inset keeps the stroke, which is centered on the path, within mMainBounds; with
            // 2dp at density 2 this is 4px, giving 64 to 536 in the example above.
            mWhiteCircleRect = new RectF(mMainBounds.left + (OUTER_EDGE_WIDTH),
                    mMainBounds.top + (OUTER_EDGE_WIDTH),
                    mMainBounds.right - (OUTER_EDGE_WIDTH),
                    mMainBounds.bottom - (OUTER_EDGE_WIDTH));
        }
        if (mWhiteCircleGradient == null)
        {
            mWhiteCircleGradient = new LinearGradient(mWhiteCircleRect.centerX(),
                    mWhiteCircleRect.top,
                    mWhiteCircleRect.centerX(),
                    mWhiteCircleRect.bottom,
                    Color.parseColor("#ffffff"),
                    Color.parseColor("#f7f7f7"),
                    Shader.TileMode.CLAMP);
        }
        if (mInnerDialDrawingBounds == null)
        {
            // This matches the arc rectangle but is shortened by spaceToRemove, in line with the
            // cut-off view height.
            mInnerDialDrawingBounds = new RectF(mWhiteCircleRect.left, mWhiteCircleRect.top, mWhiteCircleRect.right, mWhiteCircleRect.bottom - spaceToRemove);
        }

        // rewind clears the previous frame's arc so that arcs do not pile up in the path across
        // draws.
        mWhiteCirclePath.rewind();
        // The style and color are reset on every frame because init configures this paint as
        // FILL_AND_STROKE.
        mWhiteCirclePaint.setShader(null);
        mWhiteCirclePaint.setStrokeWidth(OUTER_EDGE_WIDTH);
        mWhiteCirclePaint.setStyle(Paint.Style.STROKE);
        mWhiteCirclePaint.setColor(getResources().getColor(R.color.activity_dial_gray));

        mWhiteCirclePath.addArc(mWhiteCircleRect, STARTING_ANGLE, SWEEP_ANGLE);
        canvas.drawPath(mWhiteCirclePath, mWhiteCirclePaint);

        // Draws a crosshair through the center of mInnerDialDrawingBounds.
        if (DEBUG_LINES)
        {
            //Vertical line
            canvas.drawLine(mInnerDialDrawingBounds.centerX(), mInnerDialDrawingBounds.top, mInnerDialDrawingBounds.centerX(), mInnerDialDrawingBounds.bottom, mDebugLinesPaint);

            //Horizontal line
            canvas.drawLine(mInnerDialDrawingBounds.left, mInnerDialDrawingBounds.centerY(), mInnerDialDrawingBounds.right, mInnerDialDrawingBounds.centerY(), mDebugLinesPaint);
        }
    }

    protected void init()
    {
        // Clears the will-not-draw flag so that onDraw is called.
        setWillNotDraw(false);


        mWhiteCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mWhiteCirclePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mWhiteCirclePaint.setStrokeWidth(OUTER_EDGE_WIDTH);
        mWhiteCirclePaint.setColor(getResources().getColor(R.color.activity_dial_gray));

        mWhiteCirclePath = new Path();

        mLabelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mLabelPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.label_font_size));
        mLabelPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        mLabelPaint.setColor(getResources().getColor(R.color.accent_800));

        // The bold label paint copies mLabelPaint's size and color and changes only the typeface.
        mBoldLabelPaint = new TextPaint(mLabelPaint);
        mBoldLabelPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));

        mMainNumberPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mMainNumberPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.main_number_font_size));
        mMainNumberPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        mMainNumberPaint.setColor(getResources().getColor(R.color.primary_500));

        mMediumNumberPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mMediumNumberPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.medium_number_font_size));
        mMediumNumberPaint.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
        mMediumNumberPaint.setColor(getResources().getColor(R.color.accent_800));

        // DEBUG_LINES is read here during construction, so the debug paint is created only if the
        // flag is already true at this point.
        if (DEBUG_LINES)
        {
            mDebugLinesPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mDebugLinesPaint.setColor(Color.RED);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The circle fits the smaller side.
        // An unspecified height places no limit, so only the width is used then.
        mSmallestSide = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? MeasureSpec.getSize(widthMeasureSpec)
                : Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));

        // mSmallestSide / 2 is integer division, so an odd side such as 601 gives a center and
        // radius of 300. spaceToRemove is the y distance between the points MathHelper returns for
        // 45 and 90 degrees on this circle.
        PointF outerPoint = MathHelper.calculatePointOnCircle(mSmallestSide / 2, mSmallestSide / 2, mSmallestSide / 2, 45);
        PointF bottomPoint = MathHelper.calculatePointOnCircle(mSmallestSide / 2, mSmallestSide / 2, mSmallestSide / 2, 90);

        // The cast to int truncates the fractional pixel toward zero.
        spaceToRemove = (int) (bottomPoint.y - outerPoint.y);

        // Apart from an unspecified height, the spec mode is ignored, so the view is always
        // mSmallestSide wide and shorter by spaceToRemove.
        setMeasuredDimension(mSmallestSide, mSmallestSide - spaceToRemove);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH)
    {
        super.onSizeChanged(w, h, oldW, oldH);

        // Dropping the cached objects makes the next onDraw rebuild them from the current
        // mSmallestSide and spaceToRemove; without this, a resized view would keep drawing at its
        // old bounds.
        mMainBounds = null;
        mWhiteCircleRect = null;
        mWhiteCircleGradient = null;
        mInnerDialDrawingBounds = null;
        invalidate();
    }

}
