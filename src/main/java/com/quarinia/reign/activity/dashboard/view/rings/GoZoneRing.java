/*
 * Draws a circular dial view on top of what BaseCircle draws: a tick mark and two text labels on
 * the ring, a needle that marks a 0–100 score along a 270-degree sweep from 135 degrees, and inner
 * content chosen by the test status. The setters store values, rewrite the span builders and call
 * invalidate; onDraw creates the text layouts on its first pass, and the DynamicLayouts wrap those
 * same builders, so later edits show without rebuilding them. onDraw must set mRadius, and
 * drawTickMarks must set mFatigueAngle, before the ring labels and needle use them. In the READY
 * state a touch inside the inner circle darkens it, and lifting the finger there reports a start
 * request to the listener.
 */
package com.quarinia.reign.activity.dashboard.view.rings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.quarinia.reign.R;
import com.quarinia.reign.activity.dashboard.listeners.GoZoneDialClickListener;
import com.quarinia.reign.data.models.GoZoneInfo;
import com.quarinia.reign.helpers.DateHelpers;
import com.quarinia.reign.helpers.MathHelper;
import com.quarinia.reign.helpers.SpannableHelper;

public class GoZoneRing extends BaseCircle {

    private static final String TAG = GoZoneRing.class.getSimpleName();
    private static final int RING_START_ANGLE = 135;

    public enum GoZoneTestStatus {
        UNKNOWN,
        DONE,
        IN_PROGRESS,
        MISSED,
        READY
    }

    /**
     * Chooses which inner layout onDraw paints; the constructors start it as MISSED, and UNKNOWN
     * falls to the default branch, so it looks the same as MISSED.
     */
    private GoZoneTestStatus mGoZoneTestStatus;

    private GoZoneDialClickListener mGoZoneDialClickListener;

    /**
     * Score out of 100; the needle is drawn only when this is above zero and the status is DONE.
     */
    private int mGoZoneScore;
    private int mTodayActivityGoal;
    private int mFatigueAngle;

    /**
     * Half the white circle's width, set at the start of each onDraw and then used for the tick,
     * ring text and needle geometry.
     */
    private float mRadius;

    private String mTimeRemaining;

    /**
     * These three layouts wrap the span builders below, which the setters change in place.
     */
    private DynamicLayout mTodayActivityGoalLayout;
    private DynamicLayout mTodayActivityScoreLayout;
    private DynamicLayout mGoZoneScoreLayout;
    private SpannableStringBuilder mTodayActivityGoalSpan;
    private SpannableStringBuilder mTodayActivityScoreSpan;
    private SpannableStringBuilder mGoZoneScoreSpan;

    private StaticLayout mTodaySuggestedScoreLabel;
    private StaticLayout mTodayActivityScoreLabel;
    private StaticLayout mGoZoneScoreLabel;

    private Paint mInnerInfoCirclePaint;
    private Paint mInnerInfoCircleTextPaint;
    private Paint mNeedlePaint;
    private Paint mTickPaint;
    private Paint mRingTextPaint;

    private Path mNeedlePath;
    private final int FATIGUED_ANGLE = 89;
    private RectF mInnerInfoCircle;

    private final int RING_SWEEP_ANGLE = 270;
    private final int MAX_NEEDLE_HEIGHT = 55;
    private final int NEEDLE_LENGTH_RADIUS_FACTOR = 7;
    private final int TICK_LENGTH_RADIUS_FACTOR = 15;
    /**
     * Read from resources when the instance is built; drawRingLabels passes it as the vertical
     * offset of the text from the ring arc.
     */
    private final int RING_TEXT_SPACING = getResources().getInteger(R.integer.go_zone_text_on_ring_padding);


    public GoZoneRing(Context context) {
        super(context);
        mGoZoneScore = 0;
        mTodayActivityGoal = 0;
        mTimeRemaining = "";
        // Fields are set before init(), so a fresh view with no data shows the missed-test layout
        // with a zero goal.
        mGoZoneTestStatus = GoZoneTestStatus.MISSED;
        init();
    }

    public GoZoneRing(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGoZoneScore = 0;
        mTodayActivityGoal = 0;
        mTimeRemaining = "";
        mGoZoneTestStatus = GoZoneTestStatus.MISSED;
        init();
    }

    public GoZoneRing(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mGoZoneScore = 0;
        mTodayActivityGoal = 0;
        mTimeRemaining = "";
        mGoZoneTestStatus = GoZoneTestStatus.MISSED;
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Must come before drawTickMarks and drawGoZoneScoreNeedle, which both measure from this
        // radius.
        mRadius = mWhiteCircleRect.width()/2;

        // Order matters: drawTickMarks assigns mFatigueAngle, and drawRingLabels places its arcs
        // from that value.
        drawTickMarks(canvas);
        drawRingLabels(canvas);
        if (mGoZoneScore > 0 && mGoZoneTestStatus == GoZoneTestStatus.DONE) {
            drawGoZoneScoreNeedle(canvas);
        }

        // Each label and layout is built once, at the view width of that first draw, and then
        // reused. The layouts hold the span builders rather than copies of the text, so values set
        // later appear on the next draw.
        if (null == mTodaySuggestedScoreLabel) {
            mTodaySuggestedScoreLabel = new StaticLayout(
                    "TODAY'S SUGGESTED\nACTIVITY SCORE",
                    mLabelPaint,
                    getWidth(),
                    Layout.Alignment.ALIGN_CENTER,
                    1,
                    0,
                    false
            );
        }

        if (null == mGoZoneScoreLabel) {
            mGoZoneScoreLabel = new StaticLayout(
                    getContext().getString(R.string.settings_activity_gozone_score),
                    mLabelPaint,
                    getWidth(),
                    Layout.Alignment.ALIGN_CENTER,
                    1,
                    1,
                    false
            );
        }
        if (null == mTodayActivityGoalLayout) {
            mTodayActivityGoalLayout = new DynamicLayout(
                    mTodayActivityGoalSpan, mMainNumberPaint, getWidth(), Layout.Alignment.ALIGN_CENTER,
                    1, 0, false);
        }
        if (null == mGoZoneScoreLayout) {
            mGoZoneScoreLayout = new DynamicLayout(
                    mGoZoneScoreSpan, mMainNumberPaint, getWidth(), Layout.Alignment.ALIGN_CENTER,
                    1, 1, false);
        }

        if (null == mTodayActivityScoreLabel) {
            mTodayActivityScoreLabel = new StaticLayout(
                    getContext().getString(R.string.go_zone_today_score),
                    mLabelPaint,
                    getWidth(),
                    Layout.Alignment.ALIGN_CENTER,
                    1,
                    1,
                    false
            );
        }
        if (null == mTodayActivityScoreLayout) {
            mTodayActivityScoreLayout = new DynamicLayout(
                    mTodayActivityScoreSpan,
                    mMediumNumberPaint,
                    getWidth(),
                    Layout.Alignment.ALIGN_CENTER,
                    1,
                    1,
                    false
            );
        }

        // Every branch reads layouts made just above, so this switch has to stay after the lazy
        // creation.
        switch(mGoZoneTestStatus) {
            case MISSED:
                drawTestMissed(canvas);

                break;
            case DONE:
                drawTestDone(canvas);
                break;
            case READY:
                drawTestReady(canvas);
                break;
            case IN_PROGRESS:
                drawTestInProgress(canvas);
                break;
            default:
                drawTestMissed(canvas);
        }
    }

  @Override
  protected void init() {
    super.init();
    // Clears the will-not-draw flag so the framework calls onDraw for this view.
    setWillNotDraw(false);
    mNeedlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    mNeedlePaint.setColor(getResources().getColor(R.color.primary_600));
    mNeedlePaint.setStyle(Paint.Style.FILL_AND_STROKE);

    mNeedlePath = new Path();

    mTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    mTickPaint.setStrokeWidth(OUTER_EDGE_WIDTH);
    mTickPaint.setStyle(Paint.Style.STROKE);
    mTickPaint.setColor(getResources().getColor(R.color.activity_dial_gray));

    mRingTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    mRingTextPaint.setColor(Color.BLACK);
    mRingTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.go_zone_ring_text));
    mRingTextPaint.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));

    mTodayActivityGoalSpan = new SpannableStringBuilder();
    mGoZoneScoreSpan = new SpannableStringBuilder();
    mTodayActivityScoreSpan = new SpannableStringBuilder();
  }

  /**
   * Stacks three blocks inside the inner bounds: the GoZone label near the top, the activity label
   * and value at the bottom, and the large score centred in the gap. For example, with top 100 and
   * label height 20, the label is drawn at 130 and the gap starts at 150.
   */
  private void drawTestDone(Canvas canvas) {
      canvas.save();
      canvas.translate(
              0,
              mInnerDialDrawingBounds.top + mGoZoneScoreLabel.getHeight() * 1.5f);
      mGoZoneScoreLabel.draw(canvas);
      canvas.restore();

      canvas.save();
      canvas.translate(
              0,
              mInnerDialDrawingBounds.top +
                      mInnerDialDrawingBounds.height() -
                      mTodayActivityScoreLayout.getHeight() -
                      mTodayActivityScoreLabel.getHeight());
      mTodayActivityScoreLabel.draw(canvas);
      canvas.restore();

      canvas.save();
      canvas.translate(0,
              mInnerDialDrawingBounds.top +
                      mInnerDialDrawingBounds.height() -
                      mTodayActivityScoreLayout.getHeight());
      mTodayActivityScoreLayout.draw(canvas);
      canvas.restore();
      // Top of the gap is the label's bottom edge; bot is the top of the lower label, so the score
      // is centred between them.
      float top =  mInnerDialDrawingBounds.top + mGoZoneScoreLabel.getHeight() * 1.5f + mGoZoneScoreLabel.getHeight();
      float bot = mInnerDialDrawingBounds.top +
              mInnerDialDrawingBounds.height() -
              mTodayActivityScoreLayout.getHeight() -
              mTodayActivityScoreLabel.getHeight();
      if (DEBUG_LINES) {
          canvas.drawLine(0, top, getWidth(), top, mLabelPaint);
          canvas.drawLine(0, (bot + top)/2, getWidth(), (bot + top)/2, mLabelPaint);
          canvas.drawLine(0, bot, getWidth(), bot, mLabelPaint);
      }

      canvas.save();
      // Shifting up by half the layout height puts the text's middle, not its top, on the gap's
      // midpoint.
      canvas.translate(0, (bot + top)/2 - mGoZoneScoreLayout.getHeight()/2);
      mGoZoneScoreLayout.draw(canvas);
      canvas.restore();
  }

    /**
     * Shows the remaining time string inside the filled circle, using the value last given to
     * setTimeRemaining.
     */
    private void drawTestInProgress(Canvas canvas) {
        drawInnerInfoCircle(canvas, mTimeRemaining);

    }

    private void drawTestReady(Canvas canvas) {
        drawInnerInfoCircle(
                canvas,
                getResources().getString(R.string.view_upper_dashboard_gozone_start)
        );
    }

    /**
     * Draws the suggested-score label, then centres the goal value between the label's middle and
     * the inner bottom edge.
     */
    private void drawTestMissed(Canvas canvas) {
        canvas.save();
        canvas.translate(
                0,
                mInnerDialDrawingBounds.top + mTodaySuggestedScoreLabel.getHeight() * 1.25f);
        mTodaySuggestedScoreLabel.draw(canvas);
        canvas.restore();

        // This uses only half the label height, so the centring band starts partway through the
        // label rather than under it.
        float top =  mInnerDialDrawingBounds.top + mTodaySuggestedScoreLabel.getHeight() * 1.25f + mTodaySuggestedScoreLabel.getHeight()/2;
        float bot = mInnerDialDrawingBounds.bottom;
        if (DEBUG_LINES) {
            canvas.drawLine(0, top, getWidth(), top, mLabelPaint);
            canvas.drawLine(0, (bot + top)/2, getWidth(), (bot + top)/2, mLabelPaint);
            canvas.drawLine(0, bot, getWidth(), bot, mLabelPaint);
        }
        canvas.save();
        canvas.translate(0, (bot + top)/2 - mTodayActivityGoalLayout.getHeight()/2);
        mTodayActivityGoalLayout.draw(canvas);
        // After the translate, y 0 is the goal layout's top, so "PTS" is drawn with its baseline
        // on that line, starting at x equal to the layout's width.
        canvas.drawText(
                "PTS",
                mTodayActivityGoalLayout.getWidth(),
                0,
                mLabelPaint);
        canvas.restore();
    }

    private void drawInnerInfoCircle(Canvas canvas, String centeredText) {
      // The inner circle is half the white circle's size and shares its centre. It and its paints
      // are created on the first READY or IN_PROGRESS draw and are then reused; the circle is
      // built again after a size change.
      if (mInnerInfoCircle == null) {
          mInnerInfoCircle = new RectF(
                  mWhiteCircleRect.left + mWhiteCircleRect.width()/4,
                  mWhiteCircleRect.top + mWhiteCircleRect.height()/4,
                  mWhiteCircleRect.right - mWhiteCircleRect.width()/4,
                  mWhiteCircleRect.bottom - mWhiteCircleRect.height()/4);
      }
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

      // Text bounds are measured from the baseline origin, so subtracting their centre below
      // places the glyphs' visual centre on the circle centre. For example, bounds centred at (40,
      // -12) with the circle centre at (200, 200) draw at (160, 212).
      Rect textBounds = new Rect();
      mInnerInfoCircleTextPaint.getTextBounds(centeredText, 0, centeredText.length(), textBounds);
      canvas.drawCircle(
              mInnerInfoCircle.centerX(),
              mInnerInfoCircle.centerY(),
              mInnerInfoCircle.width()/2,
              mInnerInfoCirclePaint);
      canvas.drawText(
              centeredText,
              mInnerInfoCircle.centerX() - textBounds.centerX(),
              mInnerInfoCircle.centerY() - textBounds.centerY(),
              mInnerInfoCircleTextPaint);
    }

    /**
     * Builds a thin triangle: two base points two degrees either side of the score angle on the
     * ring, and a tip needleLength beyond it. For example, radius 350 and score 50 give a length
     * of min(50, 55) = 50 and an angle of 135 + 135 = 270.
     */
    private void drawGoZoneScoreNeedle(Canvas canvas) {
        // The cast applies to mRadius before the division, so this is integer division, capped at
        // MAX_NEEDLE_HEIGHT.
        int needleLength = Math.min((int) mRadius/NEEDLE_LENGTH_RADIUS_FACTOR, MAX_NEEDLE_HEIGHT);
        float goZoneNeedleSweepAngle = ((float) mGoZoneScore/100) * RING_SWEEP_ANGLE;
        int needleAngle = (int) (RING_START_ANGLE + goZoneNeedleSweepAngle);
        PointF needleCenterPoint = MathHelper.calculatePointOnCircle(
                mWhiteCircleRect.centerX(),
                mWhiteCircleRect.centerY(),
                mRadius + needleLength,
                needleAngle
        );
        PointF needleLeftPoint = MathHelper.calculatePointOnCircle(
                mWhiteCircleRect.centerX(),
                mWhiteCircleRect.centerY(),
                mRadius,
                needleAngle - 2
        );
        PointF needleRightPoint = MathHelper.calculatePointOnCircle(
                mWhiteCircleRect.centerX(),
                mWhiteCircleRect.centerY(),
                mRadius,
                needleAngle + 2
        );

        // The same Path object is reused for each needle, so it is reset before the new triangle
        // is added.
        mNeedlePath.reset();
        mNeedlePath.setFillType(Path.FillType.EVEN_ODD);
        mNeedlePath.moveTo(needleLeftPoint.x, needleLeftPoint.y);
        mNeedlePath.lineTo(needleRightPoint.x, needleRightPoint.y);
        mNeedlePath.lineTo(needleCenterPoint.x, needleCenterPoint.y);
        mNeedlePath.close();
        canvas.drawPath(mNeedlePath, mNeedlePaint);
    }

    /**
     * Draws one short diagonal line at a fixed angle of 224; the value is stored because
     * drawRingLabels builds its arcs around it.
     */
    private void drawTickMarks(Canvas canvas) {
        mFatigueAngle =  224;
      PointF fatiguedTickPoint = MathHelper.calculatePointOnCircle(
              mWhiteCircleRect.centerX(),
              mWhiteCircleRect.centerY(),
              mRadius,
              (mFatigueAngle)
      );
      float startFatiguedTickX = fatiguedTickPoint.x;
      float startFatiguedTickY = fatiguedTickPoint.y;
      // Integer division of the truncated radius; for example, radius 300 gives 20, and the line
      // runs 20 pixels left and up from the ring point.
      int tickLength = ((int) mRadius)/TICK_LENGTH_RADIUS_FACTOR;
      float endFatiguedTickX = startFatiguedTickX - tickLength;
      float endFatiguedTickY = startFatiguedTickY - tickLength;
      canvas.drawLine(startFatiguedTickX, startFatiguedTickY, endFatiguedTickX, endFatiguedTickY, mTickPaint);
    }


    private void drawRingLabels(Canvas canvas) {
        // Skipped in the layout editor, so the preview shows no ring text.
        if (!isInEditMode()) {
            String fatigued = getResources().getString(R.string.view_gozone_ring_fatigued);
            String go = getResources().getString(R.string.view_gozone_ring_go);
            Path ringTextPath = new Path();
            // The arc runs from 134 to 222 degrees. With right alignment the first word ends at
            // 222, two degrees short of the 224 tick angle.
            ringTextPath.addArc(mWhiteCircleRect, mFatigueAngle - 90, 88);
            mRingTextPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawTextOnPath(fatigued, ringTextPath, 0, RING_TEXT_SPACING, mRingTextPaint);
            // rewind keeps the path's storage and clears its contours, so the second arc is not
            // added to the first.
            ringTextPath.rewind();
            // The arc runs from 226 to 316 degrees. With left alignment the second word starts two
            // degrees past the tick angle.
            ringTextPath.addArc(mWhiteCircleRect, mFatigueAngle + 2, 90);
            mRingTextPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawTextOnPath(go, ringTextPath, 0, RING_TEXT_SPACING, mRingTextPaint);
        }
    }

    /**
     * Update the UI to reflect the status of the GoZone test.
     *
     * @param goZoneTestStatus status of the test to display
     */
    public void setGoZoneTestStatus(GoZoneTestStatus goZoneTestStatus) {
        mGoZoneTestStatus = goZoneTestStatus;
        invalidate();
    }

    /**
     * Based on the results of the GoZone Info, update the UI to reflect the scores.
     *
     * @param goZoneInfo GoZone information for the views to update
     */
    public void setGoZoneData (GoZoneInfo goZoneInfo) {
        // A null record or one whose date is not today gives 0, which hides the needle because the
        // needle needs a score above zero.
        int goZoneScore = 0;
        if (goZoneInfo != null) {
            if (DateHelpers.equalsToday(goZoneInfo.getDate())) {
                goZoneScore = goZoneInfo.getGoZoneScore();
            }
        }
        mGoZoneScore = goZoneScore;

        // Rewrites the builder that mGoZoneScoreLayout wraps, so the new score shows on the next
        // draw without a new layout.
        SpannableHelper.makeLabeledSpan(
                mGoZoneScoreSpan,
                String.valueOf(mGoZoneScore),
                "/100",
                getResources().getColor(R.color.accent_800));

        invalidate();
    }


    public void setGoZoneDialClickListener(GoZoneDialClickListener goZoneDialClickListener) {
        mGoZoneDialClickListener = goZoneDialClickListener;
    }

    public void setTodaysActivityGoal(int todaysActivityGoal) {
      mTodayActivityGoal = todaysActivityGoal;
      // Both builders get the same goal number; one is shown in the missed state, the other as the
      // lower value in the done state, each in its own colour.
      SpannableHelper.makeLabeledSpan(
              mTodayActivityGoalSpan,
              String.valueOf(mTodayActivityGoal),
              getContext().getString(R.string.view_activity_dashboard_pts_label).toUpperCase(),
              getResources().getColor(R.color.primary_500));
      SpannableHelper.makeLabeledSpan(
              mTodayActivityScoreSpan,
              String.valueOf(mTodayActivityGoal),
              getContext().getString(R.string.view_activity_dashboard_pts_label).toUpperCase(),
              getResources().getColor(R.color.accent_800));

      invalidate();
    }

    /**
     * Same as setGoZoneData but takes the score directly, with no null or date check.
     */
    public void setGoZoneScore(int goZoneScore) {
        mGoZoneScore = goZoneScore;
        SpannableHelper.makeLabeledSpan(
                mGoZoneScoreSpan,
                String.valueOf(mGoZoneScore),
                "/100",
                getResources().getColor(R.color.accent_800));

        invalidate();
    }

    public void setTimeRemaining(String testTimeLeft) {
        mTimeRemaining = testTimeLeft;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the READY state reacts to touch, once drawInnerInfoCircle has run, so
        // mInnerInfoCirclePaint exists for buttonUp and buttonDown.
        if (mGoZoneTestStatus == GoZoneTestStatus.READY && mInnerInfoCircle != null) {
            if (mInnerInfoCircle.contains(event.getX(), event.getY())) {
                Log.d(TAG, "Ready Clicked!");
                if (mGoZoneDialClickListener != null) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        Log.d("GoZoneRingView2", "Ready Clicked!");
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

        // Returning true in every case keeps the whole gesture, including ACTION_UP, coming to
        // this view.
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Clearing the circle makes the next READY or IN_PROGRESS draw build it again from the
        // white circle's current size.
        mInnerInfoCircle = null;
    }

    /**
     * Only reached from onTouchEvent after drawInnerInfoCircle has created this paint; the colour
     * stays until buttonUp sets it back.
     */
    private void buttonDown() {
        mInnerInfoCirclePaint.setColor(getResources().getColor(R.color.accent_500));
        invalidate();
    }

    private void buttonUp() {
        mInnerInfoCirclePaint.setColor(getResources().getColor(R.color.accent_300));
        invalidate();
    }
}
