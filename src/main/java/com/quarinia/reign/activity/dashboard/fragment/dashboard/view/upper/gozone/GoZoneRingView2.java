/*
 * Draws a square dial: a 270-degree ring with a tick and two labels along it, and inside it either
 * an inflated score-and-goal layout (DONE, MISSED and unhandled statuses) or a filled circle with
 * text (IN_PROGRESS, READY). onMeasure and onSizeChanged set mSmallestSide, and onSizeChanged
 * clears the cached rectangles so the next onDraw rebuilds them from the new size. Each public
 * setter stores its value and calls invalidate, so the dial is redrawn from the stored fields. In
 * READY state, touches inside the inner circle change its fill colour, and on ACTION_UP they call
 * the click listener.
 */
package com.quarinia.reign.activity.dashboard.fragment.dashboard.view.upper.gozone;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarinia.reign.R;
import com.quarinia.reign.activity.dashboard.listeners.GoZoneDialClickListener;
import com.quarinia.reign.data.models.GoZoneInfo;
import com.quarinia.reign.helpers.DateHelpers;
import com.quarinia.reign.helpers.MathHelper;
import com.quarinia.reign.view.LabeledTextView;

/**
 * All drawing happens in onDraw from the fields below; nothing is drawn ahead of time.
 */
public class GoZoneRingView2 extends View {
    private final static String TAG = GoZoneRingView2.class.getSimpleName();

    // Used to change line weight
    private final float RING_WIDTH = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

    /**
     * Passed as the vertical offset to drawTextOnPath, so the two ring labels sit this many pixels
     * off the arc line.
     */
    private final int RING_TEXT_SPACING = getResources().getInteger(R.integer.go_zone_text_on_ring_padding);

    /**
     * Angles are in Android canvas degrees, where 0 is at three o'clock and angles grow clockwise,
     * so the arc runs from lower left (135) round the top to lower right (405, the same point as
     * 45), leaving a 90-degree gap at the bottom.
     */
    private final int RING_START_ANGLE = 135;
    private final int RING_SWEEP_ANGLE = 270;

    /**
     * In pixels; caps the needle length and is part of the inset that keeps the needle tip inside
     * the view.
     */
    private final int MAX_NEEDLE_HEIGHT = 60;
    /**
     * Sweep, in degrees, of the arcs that carry the two ring labels.
     */
    private final int FATIGUED_ANGLE = 89;
    /**
     * Divisors of the radius: with radius 236, the tick is 236 / 15 = 15 px and the needle is
     * min(236 / 7, 60) = 33 px.
     */
    private final int TICK_LENGTH_RADIUS_FACTOR = 15;
    private final int NEEDLE_LENGTH_RADIUS_FACTOR = 7;

    /**
     * Null means it must be rebuilt on the next draw; onSizeChanged resets it.
     */
    private RectF mRingRect;

    private Path mRingPath;

    private Paint mRingPaint;
    private Paint mNeedlePaint;
    private Paint mRingTextPaint;
    private Paint mInnerInfoCirclePaint;
    private Paint mInnerInfoCircleTextPaint;

    /**
     * Recomputed in every drawRing call and then read by drawTestDone, which relies on drawRing
     * running first.
     */
    private float mRadius;

    private int mSmallestSide = 0;

    /**
     * Defaults used until the setters are called; the score of 42 is drawn as is.
     */
    private GoZoneTestStatus mGoZoneTestStatus = GoZoneTestStatus.DONE;
    private int mGoZoneScore = 42;
    private int mTodayActivityGoal = 0;
    private String mTimeRemaining = "";

    private RectF mInnerInfoCircle;
    private RectF mInnerTextRect;

    private Context mContext;

    private GoZoneDialClickListener mGoZoneDialClickListener;

    public GoZoneRingView2(Context context) {
        super(context);

        init(context);
    }

    public GoZoneRingView2(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public GoZoneRingView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    /**
     * The inner-circle paints are not created here but lazily in drawInnerInfoCircle.
     */
    private void init(Context context) {
        mContext = context;

        // Makes sure onDraw is called for this view.
        setWillNotDraw(false);

        mRingPath = new Path();

        mRingPaint = new Paint();
        mRingPaint.setColor(getResources().getColor(R.color.accent_300));
        mRingPaint.setAntiAlias(true);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(RING_WIDTH);

        mNeedlePaint = new Paint();
        mNeedlePaint.setColor(getResources().getColor(R.color.primary_600));
        mNeedlePaint.setAntiAlias(true);
        mNeedlePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        mRingTextPaint = new Paint();
        mRingTextPaint.setColor(getResources().getColor(R.color.accent_800));
        mRingTextPaint.setAntiAlias(true);
        mRingTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.go_zone_ring_text));
        mRingTextPaint.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Built on the first draw after each size change, from mSmallestSide and the padding. The
        // extra inset of two ring widths plus MAX_NEEDLE_HEIGHT leaves room for the needle, which
        // reaches up to MAX_NEEDLE_HEIGHT outside the ring.
        if (mRingRect == null) {
            // Example: with mSmallestSide 600, a density of 2 (RING_WIDTH 2) and no padding, the
            // inset is 4 + 60 = 64, giving a rect from 64 to 536, a width of 472 and a radius of
            // 236.
            mRingRect = new RectF(
                    RING_WIDTH * 2 + MAX_NEEDLE_HEIGHT + getPaddingLeft(),
                    RING_WIDTH * 2 + MAX_NEEDLE_HEIGHT + getPaddingTop(),
                    mSmallestSide - RING_WIDTH * 2 - MAX_NEEDLE_HEIGHT - getPaddingRight(),
                    mSmallestSide - RING_WIDTH * 2 - MAX_NEEDLE_HEIGHT - getPaddingBottom());
        }

        drawRing(canvas);

        // UNKNOWN has no case of its own and goes to the default, so it is drawn like MISSED.
        switch (mGoZoneTestStatus) {
            case DONE:
                drawTestDone(canvas, true);
                break;
            case IN_PROGRESS:
                drawTestInProgress(canvas);
                break;
            case MISSED:
                drawTestMissed(canvas);
                break;
            case READY:
                drawTestReady(canvas);
                break;
            default:
                drawTestMissed(canvas);
                break;
        }
    }

    private void drawRing(Canvas canvas) {
        mRadius = mRingRect.width() / 2;

        // The tick is placed at this angle on the ring. Subtracting tickLength from both x and y
        // moves the end up and to the left, away from the centre at this angle.
        int fatigueAngle = 224;

        PointF fatiguedTickPoint = MathHelper.calculatePointOnCircle(mRingRect.centerX(), mRingRect.centerY(), mRadius, fatigueAngle);
        float startFatiguedTickX = fatiguedTickPoint.x;
        float startFatiguedTickY = fatiguedTickPoint.y;

        // The cast binds before the division, so this is integer division of the truncated radius.
        int tickLength =  (int) mRadius / TICK_LENGTH_RADIUS_FACTOR;
        int needleLength =  Math.min((int) mRadius / NEEDLE_LENGTH_RADIUS_FACTOR, MAX_NEEDLE_HEIGHT);

        float endFatiguedTickX = startFatiguedTickX - tickLength;
        float endFatiguedTickY = startFatiguedTickY - tickLength ;

        // Example: a score of 42 gives 0.42 * 270 = 113.4 degrees, so needleAngle = (int) 248.4 =
        // 248.
        float goZoneNeedleSweepAngle = (mGoZoneScore/100F)* RING_SWEEP_ANGLE;
        int needleAngle = (int)(RING_START_ANGLE + goZoneNeedleSweepAngle);

        // The needle is a triangle with its base on the ring, 2 degrees either side of
        // needleAngle, and its tip needleLength beyond the ring.
        PointF needleCenterPoint = MathHelper.calculatePointOnCircle(mRingRect.centerX(), mRingRect.centerY(), mRadius + needleLength, needleAngle);
        PointF needleLeftPoint = MathHelper.calculatePointOnCircle(mRingRect.centerX(), mRingRect.centerY(), mRadius, needleAngle - 2);
        PointF needleRightPoint = MathHelper.calculatePointOnCircle(mRingRect.centerX(), mRingRect.centerY(), mRadius, needleAngle + 2);
        Path needlePath = new Path();
        needlePath.setFillType(Path.FillType.EVEN_ODD);
        needlePath.moveTo(needleLeftPoint.x, needleLeftPoint.y);
        needlePath.lineTo(needleRightPoint.x, needleRightPoint.y);
        needlePath.lineTo(needleCenterPoint.x, needleCenterPoint.y);
        needlePath.close();

        // The same Path object is reused on every draw; rewind clears the previous arc before it
        // is added again.
        mRingPath.rewind();
        mRingPath.addArc(mRingRect, RING_START_ANGLE, RING_SWEEP_ANGLE);

        // Outer ring
        canvas.drawPath(mRingPath, mRingPaint);
        // Fatigued line
        canvas.drawLine(startFatiguedTickX, startFatiguedTickY, endFatiguedTickX, endFatiguedTickY, mRingPaint);

        // The needle is drawn only for a finished test with a positive score, so a score of 0 from
        // setGoZoneData hides it.
        if (mGoZoneScore > 0 && mGoZoneTestStatus == GoZoneTestStatus.DONE) {
            // Go zone value needle
            canvas.drawPath(needlePath, mNeedlePaint);
        }


        // The labels are skipped in the layout editor preview, where string resources are not
        // looked up.
        if (!isInEditMode()) {
            String fatigued = getResources().getString(R.string.view_gozone_ring_fatigued);
            String go = getResources().getString(R.string.view_gozone_ring_go);

            Path ringTextPath = new Path();
            // The first label's arc spans 134 to 222 degrees and is right-aligned, so the text
            // ends just before the tick at 224. The second arc starts at 226 and is left-aligned,
            // so that text begins just after the tick.
            ringTextPath.addArc(mRingRect, RING_START_ANGLE - 1, FATIGUED_ANGLE - 1);
            mRingTextPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawTextOnPath(fatigued, ringTextPath, 0, RING_TEXT_SPACING, mRingTextPaint);

            ringTextPath.rewind();
            ringTextPath.addArc(mRingRect, RING_START_ANGLE + FATIGUED_ANGLE + 2, FATIGUED_ANGLE + 1);
            mRingTextPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawTextOnPath(go, ringTextPath, 0, RING_TEXT_SPACING, mRingTextPaint);
        }
    }

    /**
     * The corners at 225 and 45 degrees on the ring bound the square inscribed in the circle, with
     * a side of radius times the square root of 2 (236 gives about 334 px). The rect is cached
     * until onSizeChanged clears it.
     */
    private void drawTestDone(Canvas canvas, boolean testDone) {
        float left = (float) (mRingRect.centerX() + mRadius * Math.cos(Math.toRadians(225)));
        float top = (float) (mRingRect.centerY() + mRadius * Math.sin(Math.toRadians(225)));
        float right = (float) (mRingRect.centerX() + mRadius * Math.cos(Math.toRadians(45)));
        float bottom = (float) (mRingRect.centerY() + mRadius * Math.sin(Math.toRadians(45)));

        Log.d(TAG, "Points: left=" + left + ";top=" + top + ";right=" + right + ";bottom=" + bottom);

        if (mInnerTextRect == null) {
            mInnerTextRect = new RectF(
                    left,
                    top,
                    right,
                    bottom);
        }

        // The layout is inflated again on every draw, measured exactly to the inner square, laid
        // out at the origin, and then drawn after translating the canvas to the square's top-left
        // corner.
        LinearLayout textViewsLayout = (LinearLayout) inflate(mContext, R.layout.view_gozone_ring_score_data, null);
        LinearLayout goZoneScore = textViewsLayout.findViewById(R.id.go_zone_score);
        LabeledTextView todaysActivityGoalTextView = textViewsLayout.findViewById(R.id.text_suggestion);
        TextView goZoneScoreTextView = textViewsLayout.findViewById(R.id.text_gzscore);

        // testDone is false only when called from drawTestMissed: the score group is hidden and
        // the goal text is drawn in a lighter colour.
        if (!testDone) {
            goZoneScore.setVisibility(GONE);
            todaysActivityGoalTextView.setTextColor(getResources().getColor(R.color.primary_300));
        } else {
            goZoneScore.setVisibility(VISIBLE);
            todaysActivityGoalTextView.setTextColor(getResources().getColor(R.color.text_dark_gray));
        }

        todaysActivityGoalTextView.setText(String.valueOf(mTodayActivityGoal));
        goZoneScoreTextView.setText(String.valueOf(mGoZoneScore));

        textViewsLayout.measure(MeasureSpec.makeMeasureSpec((int) mInnerTextRect.width(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) mInnerTextRect.height(), MeasureSpec.EXACTLY));
        textViewsLayout.layout(0, 0, (int) mInnerTextRect.width(), (int) mInnerTextRect.height());

        canvas.save();
        canvas.translate(mInnerTextRect.left, mInnerTextRect.top);
        textViewsLayout.draw(canvas);
        canvas.restore();
    }

    private void drawTestInProgress(Canvas canvas) {
        drawInnerInfoCircle(canvas, mTimeRemaining);
    }

    private void drawTestMissed(Canvas canvas) {
        drawTestDone(canvas, false);
    }

    private void drawTestReady(Canvas canvas) {
        drawInnerInfoCircle(canvas, getResources().getString(R.string.view_upper_dashboard_gozone_start));
    }

    /**
     * The circle's bounds are inset a quarter of the ring's size on each side, so its diameter is
     * half the ring's. For example, a 472 px ring gives a 236 px circle.
     */
    private void drawInnerInfoCircle(Canvas canvas, String circleText) {
        if (mInnerInfoCircle == null) {
            mInnerInfoCircle = new RectF();
        }
        mInnerInfoCircle.set(mRingRect.left + (mRingRect.width()/4), mRingRect.top + (mRingRect.height()/4), mRingRect.right - (mRingRect.width()/4), mRingRect.bottom - (mRingRect.height()/4));

        // Created once; buttonDown and buttonUp later change only its colour.
        if (mInnerInfoCirclePaint == null) {
            mInnerInfoCirclePaint = new Paint();
            mInnerInfoCirclePaint.setColor(getResources().getColor(R.color.accent_300));
            mInnerInfoCirclePaint.setAntiAlias(true);
            mInnerInfoCirclePaint.setStyle(Paint.Style.FILL);
        }

        if (mInnerInfoCircleTextPaint == null) {
            mInnerInfoCircleTextPaint = new Paint();
            mInnerInfoCircleTextPaint.setColor(getResources().getColor(R.color.accent_800));
            mInnerInfoCircleTextPaint.setAntiAlias(true);
            mInnerInfoCircleTextPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
            mInnerInfoCircleTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.go_zone_start_button));
        }

        Rect textBounds = new Rect();
        mInnerInfoCircleTextPaint.getTextBounds(circleText, 0, circleText.length(), textBounds);
        canvas.drawCircle(mInnerInfoCircle.centerX(), mInnerInfoCircle.centerY(), mInnerInfoCircle.width() / 2, mInnerInfoCirclePaint);
        // The text bounds are relative to the baseline origin, so subtracting their centre places
        // the text's visual centre on the circle's centre.
        canvas.drawText(circleText, mInnerInfoCircle.centerX() - textBounds.centerX(), mInnerInfoCircle.centerY() - textBounds.centerY(), mInnerInfoCircleTextPaint);
    }

    /**
     * When the height is UNSPECIFIED, only the width is used; otherwise the smaller of the two
     * sizes is used, and both dimensions are set to it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //make the view in the shape of a square
        mSmallestSide = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? MeasureSpec.getSize(widthMeasureSpec)
                : Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(mSmallestSide, mSmallestSide);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Log.d(TAG, "onSizedChanged: " + w + "," + h + "," + oldw + "," + oldh);

        // Clearing both cached rects makes onDraw and drawTestDone rebuild them from the new
        // mSmallestSide.
        mSmallestSide = Math.min(MeasureSpec.getSize(w), MeasureSpec.getSize(h));
        mRingRect = null;
        mInnerTextRect = null;
        // The square size, not the raw w and h, is passed to the superclass.
        super.onSizeChanged(mSmallestSide, mSmallestSide, oldw, oldh);
        invalidate();
    }

    public void setGoZoneTestStatus(GoZoneTestStatus goZoneTestStatus) {
        Log.d(TAG, "setGoZoneTestStatus: " + goZoneTestStatus);
        mGoZoneTestStatus = goZoneTestStatus;
        invalidate();
    }

    public GoZoneTestStatus getGoZoneTestStatus() {
        return mGoZoneTestStatus;
    }

    public void setGoZoneDialClickListener(GoZoneDialClickListener goZoneDialClickListener) {
        mGoZoneDialClickListener = goZoneDialClickListener;
    }

    public void setGoZoneScore(int goZoneScore) {
        mGoZoneScore = goZoneScore;
        invalidate();
    }

    public void setTodaysActivityGoal(int activityGoal) {
        mTodayActivityGoal = activityGoal;
        invalidate();
    }

    /**
     * The stored score is taken from the info only when its date is today. Otherwise it is 0,
     * which hides the needle.
     */
    public void setGoZoneData(GoZoneInfo goZoneInfo) {
        int goZoneScore = 0;

        if (goZoneInfo != null && DateHelpers.equalsToday(goZoneInfo.getDate())) {
            goZoneScore = goZoneInfo.getGoZoneScore();
        }

        mGoZoneScore = goZoneScore;

        invalidate();
    }

    public void setTimeRemaining(String time) {
        mTimeRemaining = time;
        invalidate();
    }

    /**
     * Returns true for every event, so the view keeps receiving the rest of each gesture. The
     * inner circle is only created by drawInnerInfoCircle, so a touch before READY has been drawn
     * is ignored. Inside the circle, and only if a listener is set, ACTION_DOWN darkens the fill,
     * while ACTION_UP calls the listener and restores the colour. A touch outside the circle
     * restores the colour.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // mInnerInfoCircle and mInnerInfoCirclePaint are created only in drawInnerInfoCircle, so a
        // touch before READY is first drawn is ignored.
        if (mGoZoneTestStatus == GoZoneTestStatus.READY && mInnerInfoCircle != null) {
            if (mInnerInfoCircle.contains(event.getX(), event.getY())) {
                Log.d(TAG, "Ready Clicked!");
                if (mGoZoneDialClickListener != null) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        Log.d(TAG, "Ready Clicked!");

                        if (mGoZoneDialClickListener != null) {
                            mGoZoneDialClickListener.onStartTestClicked();
                        }
                        buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        buttonDown();
                    }
                }
            } else {
                buttonUp();
            }
        }

        return true;
    }

    /**
     * The colour is read back on the next drawInnerInfoCircle, which invalidate triggers.
     */
    private void buttonDown() {
        mInnerInfoCirclePaint.setColor(getResources().getColor(R.color.accent_500));
        invalidate();
    }

    private void buttonUp() {
        mInnerInfoCirclePaint.setColor(getResources().getColor(R.color.accent_300));
        invalidate();
    }

    /**
     * onDraw handles UNKNOWN through its default branch.
     */
    public enum GoZoneTestStatus {
        UNKNOWN,
        DONE,
        IN_PROGRESS,
        MISSED,
        READY
    }
}
