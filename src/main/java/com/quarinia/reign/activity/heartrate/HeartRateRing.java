/*
 * Draws a circular heart-rate dial on top of the BaseCircle ring and forwards taps on its centre
 * button to a listener. Callers toggle two centre modes, a start button and a bpm readout with a
 * heart icon, and set the bpm and red-ring fill fraction. onDraw paints the enabled centre content
 * first and the red progress arc last, all sized from the inherited mWhiteCircleRect. The
 * start-button circle is computed lazily on first draw, reused by onTouchEvent for hit testing,
 * and discarded on resize.
 */
package com.quarinia.reign.activity.heartrate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.quarinia.reign.R;
import com.quarinia.reign.activity.dashboard.listeners.GoZoneDialClickListener;
import com.quarinia.reign.activity.dashboard.view.rings.BaseCircle;

public class HeartRateRing extends BaseCircle {

    private static final String TAG = "HeartRateRing";
    private static final String NO_HEART_RATE = "--";

    private Paint mInnerCirclePaint;
    private Paint mHeartRateTextPaint;
    private Paint mHeartRateLabelTextPaint;
    private Paint mStartTextPaint;

    private Paint mRedCirclePaint;
    private Path mRedCirclePath;

    private Drawable mHeartRateImage;

    private int mBpm;
    private float mRedRingPercent;

    private RectF mInnerCircle;
    private boolean mStartButtonVisible;
    private boolean mBpmVisible;

    private String mBpmLabel;
    private float mLabelMargin;

    private GoZoneDialClickListener mStartClickListener;

    /**
     * Three colours for the red arc's sweep gradient; the repeated start colour holds the start
     * shade solid up to position 0.5 before fading to the end colour.
     */
    private int[] mGradientColors = {
            ContextCompat.getColor(getContext(), R.color.red_ring_gradient_start),
            ContextCompat.getColor(getContext(), R.color.red_ring_gradient_start),
            ContextCompat.getColor(getContext(), R.color.red_ring_gradient_end),
    };

    public HeartRateRing(Context context) {
        super(context);
    }

    public HeartRateRing(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeartRateRing(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        super.init();

        setWillNotDraw(false);

        mBpmLabel = getContext().getString(R.string.heart_rate_bpm_label);

        mLabelMargin = getResources().getDimension(R.dimen.activity_vertical_margin_slim);

        mHeartRateTextPaint = new Paint();
        mHeartRateTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.accent_800));
        mHeartRateTextPaint.setAntiAlias(true);
        mHeartRateTextPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        mHeartRateTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_size_crazy));

        mHeartRateLabelTextPaint = new Paint();
        mHeartRateLabelTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.accent_800));
        mHeartRateLabelTextPaint.setAntiAlias(true);
        mHeartRateLabelTextPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        mHeartRateLabelTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_size_smaller));

        mStartTextPaint = new Paint();
        mStartTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.accent_800));
        mStartTextPaint.setAntiAlias(true);
        mStartTextPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        mStartTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_size_huger));

        mInnerCirclePaint = new Paint();
        mInnerCirclePaint.setColor(ContextCompat.getColor(getContext(), R.color.accent_300));
        mInnerCirclePaint.setAntiAlias(true);
        mInnerCirclePaint.setStyle(Paint.Style.FILL);

        mRedCirclePaint = new Paint();
        mRedCirclePaint.setColor(ContextCompat.getColor(getContext(), R.color.md_red_500));
        mRedCirclePaint.setAntiAlias(true);
        mRedCirclePaint.setStyle(Paint.Style.STROKE);
        // The arc stroke is three times the base ring's outer edge width.
        mRedCirclePaint.setStrokeWidth(3.0f * OUTER_EDGE_WIDTH);

        mHeartRateImage = ContextCompat.getDrawable(getContext(), R.drawable.ic_red_heart);

        mRedCirclePath = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The enabled centre content is drawn over whatever the base class paints, and the red arc
        // is drawn last so it sits on top of everything.
        super.onDraw(canvas);

        if (mStartButtonVisible) {
            drawStartButton(canvas);
        }

        if (mBpmVisible) {
            drawBpmTextAndImage(canvas);
        }

        drawRedRing(canvas);
    }

    private void drawStartButton(Canvas canvas) {
        // Built only once per size: the rect is inset by a quarter of the white circle on each
        // side, giving half its diameter, e.g. a 400-wide rect at left 0 gives an inner rect from
        // 100 to 300 with radius 100.
        if (mInnerCircle == null) {
            mInnerCircle = new RectF(
                    mWhiteCircleRect.left + mWhiteCircleRect.width() / 4.0f,
                    mWhiteCircleRect.top + mWhiteCircleRect.height() / 4.0f,
                    mWhiteCircleRect.right - mWhiteCircleRect.width() / 4.0f,
                    mWhiteCircleRect.bottom - mWhiteCircleRect.height() / 4.0f
            );
        }

        String text = getResources().getString(R.string.view_upper_dashboard_gozone_start);
        Rect startTextBounds = new Rect();
        mStartTextPaint.getTextBounds(text, 0, text.length(), startTextBounds);

        canvas.drawCircle(
                mInnerCircle.centerX(),
                mInnerCircle.centerY(),
                mInnerCircle.width() / 2.0f,
                mInnerCirclePaint
        );

        // Text bounds are relative to the baseline origin, so subtracting their centre from the
        // circle centre centres the label both ways.
        canvas.drawText(
                text,
                mInnerCircle.centerX() - startTextBounds.centerX(),
                mInnerCircle.centerY() - startTextBounds.centerY(),
                mStartTextPaint
        );
    }

    private void drawBpmTextAndImage(Canvas canvas) {
        String bpm;
        Rect heartRateBounds = new Rect();

        // A bpm of zero or below shows "--", but the layout is measured from "00" so the block
        // keeps the width and height of a two-digit reading.
        if (mBpm > 0) {
            bpm = String.valueOf(mBpm);
            mHeartRateTextPaint.getTextBounds(bpm, 0, bpm.length(), heartRateBounds);
        } else {
            bpm = NO_HEART_RATE;
            mHeartRateTextPaint.getTextBounds("00", 0, "00".length(), heartRateBounds);
        }

        Rect labelBounds = new Rect();
        mHeartRateLabelTextPaint.getTextBounds(mBpmLabel, 0, mBpmLabel.length(), labelBounds);

        // The number, margin and label are treated as one block and centred horizontally; the
        // baseline sits a quarter of the number's height below the circle centre.
        float totalWidth = heartRateBounds.width() + labelBounds.width() + mLabelMargin;

        float originX = mWhiteCircleRect.centerX() - totalWidth / 2.0f;
        float originY = mWhiteCircleRect.centerY() + heartRateBounds.height() / 4.0f;

        int imageWidth = labelBounds.width();
        // The icon takes the label's width and keeps the drawable's aspect ratio, e.g. label width
        // 40 with a 24x20 drawable gives 40*20/24 = 33 after integer division.
        int height = Math.round((imageWidth * mHeartRateImage.getIntrinsicHeight()) / mHeartRateImage.getIntrinsicWidth());

        canvas.drawText(bpm, originX, originY, mHeartRateTextPaint);
        // The label baseline is raised so its top lines up with the top of the number.
        canvas.drawText(mBpmLabel, originX + heartRateBounds.width() + mLabelMargin, originY - heartRateBounds.height() + labelBounds.height(), mHeartRateLabelTextPaint);

        // The icon sits under the label, its top starting halfway up the number.
        mHeartRateImage.setBounds(
                (int) originX + heartRateBounds.width() + (int) mLabelMargin,
                (int) originY - heartRateBounds.height() / 2,
                (int) originX + heartRateBounds.width() + (int) mLabelMargin + imageWidth,
                (int) originY - heartRateBounds.height() / 2 + height
        );

        mHeartRateImage.draw(canvas);
    }

    private void drawRedRing(Canvas canvas) {
        // The arc starts at 135 degrees (lower left, with Android angles running clockwise from
        // three o'clock) and a fraction of 1 sweeps the full 270 degrees, e.g. 0.5 sweeps 135
        // degrees to the top.
        float redRingSweepAngle = 270.0f * mRedRingPercent;
        // Positions are fractions of a turn around the rect's bottom-centre, where 0.5 points
        // left; the end colour is reached at 0.5 + 0.5 * fraction, e.g. 0.75 (straight up) for a
        // fraction of 0.5, so the fade follows the arc's end.
        float[] positions = new float[] {0.0f, 0.5f, 0.5f + (0.5f * mRedRingPercent)};

        // The one path is reused on each draw, so it is rewound before the new arc is added.
        mRedCirclePath.rewind();
        mRedCirclePath.addArc(mWhiteCircleRect, 135.0f, redRingSweepAngle);
        mRedCirclePaint.setShader(new SweepGradient(mWhiteCircleRect.centerX(), mWhiteCircleRect.bottom, mGradientColors, positions));
        canvas.drawPath(mRedCirclePath, mRedCirclePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The inner circle only exists once the start button has been drawn
        if (mInnerCircle != null && mInnerCircle.contains(event.getX(), event.getY())) {
            if (mStartClickListener != null && mStartButtonVisible) {
                // The listener fires only on the release inside the inner circle and only while
                // the start button is shown.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Log.d(TAG, "HR Dial button clicked");
                    mStartClickListener.onStartTestClicked();
                }
            }
        }
        // Every event is consumed, including the down event, which is what keeps the later
        // ACTION_UP coming to this view.
        return true;
    }

    public void setStartButtonClickListener(GoZoneDialClickListener listener) {
        mStartClickListener = listener;
    }

    public void setStartButtonVisible(boolean isVisible) {
        mStartButtonVisible = isVisible;
        invalidate();
    }

    public void setBpmVisible(boolean isVisible) {
        mBpmVisible = isVisible;
        invalidate();
    }

    public void setBpm(int bpm) {
        // No invalidate here, so a new value shows only on the next redraw, for example one set
        // off by setBpmVisible.
        mBpm = bpm;
    }

    public void setRedRingPercent(float redRingPercent) {
        // The value is not clamped; the sweep and gradient positions scale it directly.
        mRedRingPercent = redRingPercent;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Clearing the rect makes the next start-button draw rebuild it from the new white-circle
        // bounds; until then touches do not hit it.
        mInnerCircle = null;

        invalidate();
    }
}
