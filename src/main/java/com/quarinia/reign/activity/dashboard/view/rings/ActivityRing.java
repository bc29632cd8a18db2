/*
 * Custom dial view that draws a coloured ring of per-activity arcs over a 270-degree sweep and,
 * inside the ring, one of three centre panels: overall goal percent with score/goal, details of
 * one selected activity, or a recommendation or completion panel. setActivityData stores the
 * summary and goal, derives remaining points and goal percent, and rewrites the text spans in
 * place; selectActivity switches to or from the details panel. Taps inside the inner dial toggle
 * between the overall and recommendation panels. onDraw recomputes the ring rectangles, draws the
 * arcs, creates text layouts on first use, then dispatches on mCurrentRingStatus. The
 * DynamicLayouts are bound to spans that are edited later, so those span objects must never be
 * replaced.
 */
package com.quarinia.reign.activity.dashboard.view.rings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.R;
import com.quarinia.reign.activity.user.views.ActivitySuggestionView;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.data.models.ActivityGoalRecommendation;
import com.quarinia.reign.data.models.ActivityInfo;
import com.quarinia.reign.data.models.ActivitySuggestion;
import com.quarinia.reign.data.models.ActivitySummary;
import com.quarinia.reign.enums.ActivityType;
import com.quarinia.reign.helpers.DateHelpers;
import com.quarinia.reign.helpers.DistanceHelper;
import com.quarinia.reign.helpers.SpannableHelper;

import java.util.List;

/**
 * ActivityRing
 * Ring dial showing activity segments, overall progress, activity details and suggestions
 */
public class ActivityRing extends BaseCircle {
    /**
     * Floor for any one arc, as a fraction of the 270-degree sweep: 0.08 * 270 = 21.6 degrees, so
     * an activity with very few points still gets an arc long enough to show.
     */
    public static final float MINIMUM_PERCENT_FOR_ACTIVITY = 0.08f;

    // Layouts
    private LinearLayout mActivityDetailsLayout;
    /**
     * Inflated once in init with no parent and never attached to a window; drawRecOrComplete
     * measures, lays it out and draws it by hand, and setActivitySuggestions looks up child views
     * in it, so it must exist before setActivityData runs.
     */
    private LinearLayout mSuggestionsLayout;

    /**
     * Unselected arcs follow this rectangle, inset by half a segment width from mWhiteCircleRect,
     * so their centred stroke runs from the white circle's edge inward.
     */
    private RectF mSegmentRingRectangle;
    /**
     * Selected arcs follow this rectangle, outset by half a segment width, so the thicker
     * highlighted stroke sits outside the white circle.
     */
    private RectF mSelectedSegmentRingRectangle;
    private Paint mSegmentPaint;
    private Paint mSelectedSegmentPaint;
    private Path mSegmentPath;
    private Path mSelectedSegmentPath;
    private Bitmap mCompleteBitmap;

    private float mSegmentWidth, mSegmentTextLabelSize;

    /**
     * Android arcs are measured clockwise from three o'clock, so 135 is the lower left; adding the
     * 270-degree sweep ends at 405, which is 45 degrees (lower right), leaving a gap at the
     * bottom.
     */
    private final int CIRCLE_START_ANGLE = 135;
    /**
     * Added only between consecutive arcs, never before the first.
     */
    private final float SPACER_ANGLE = 2.0f;

    private Paint mSegmentLabelPaint;
    /**
     * Chooses which centre panel onDraw draws; starts at OVERALL in every constructor.
     */
    private ActivityRingStatus mCurrentRingStatus;

    // Steady state layouts
    private DynamicLayout mOverallPercentLayout;
    private StaticLayout mOverallPercentLabelLayout;
    /**
     * Backing text of mOverallPercentLayout; it starts as the loading string and setActivityData
     * clears and refills it in place so the DynamicLayout reflows.
     */
    private SpannableStringBuilder mOverallPercentSpan;
    private SpannableStringBuilder mActivityLabelSpan;
    private StaticLayout m100PercentTextLayout;

    private DynamicLayout mActivityLabelLayout;
    private DynamicLayout mActivityScoreLayout;
    private StaticLayout mActivityScoreLabelLayout;
    private SpannableStringBuilder mActivityScoreSpan;
    /**
     * Score as a percentage of the goal, e.g. 850 of 1000 gives 85; not capped at 100.
     */
    private float mGoalPercent;
    private float mActivityGoal;
    /**
     * Compared in drawRecOrComplete after scaling by 750 against mRemainingPoints.
     */
    private float mRemainingPercentOfDay;
    /**
     * Rounded goal minus score; zero or negative once the goal is met or passed.
     */
    private int mRemainingPoints;
    /**
     * UNKNOWN means nothing is selected; drawSegments highlights the arc whose type equals this.
     */
    private ActivityType mSelectedActivity = ActivityType.UNKNOWN;

    private StaticLayout mSuggestionLabelLayout;
    private SpannableStringBuilder mIndividualActivityScoreSpan;
    private DynamicLayout mIndividualActivityScoreLayout;

    // Details Layouts
    private ActivityInfo mActivityInfo;

    // Well done layout
    private StaticLayout mWellDoneTitleLayout;
    private StaticLayout mWellDoneBodyLayout;

    //congrats layouts
    private StaticLayout mCongratsLabelLayout;
    private StaticLayout mAchievedLabelLayout;
    private StaticLayout mOfGoalTodayLabelLayout;

    /**
     * The three centre panels; taps switch only between OVERALL and REC_OR_COMPLETE, while
     * ACTIVITY_DETAILS is entered and left through selectActivity.
     */
    private enum ActivityRingStatus {
        OVERALL,
        ACTIVITY_DETAILS,
        REC_OR_COMPLETE,
    }

    private ActivitySummary mActivitySummary;

    public ActivityRing(Context context) {
        super(context);
        mCurrentRingStatus = ActivityRingStatus.OVERALL;
    }

    public ActivityRing(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCurrentRingStatus = ActivityRingStatus.OVERALL;
    }

    public ActivityRing(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mCurrentRingStatus = ActivityRingStatus.OVERALL;
    }

    /**
     * Ring rectangles are recomputed on every draw from the inherited mWhiteCircleRect, then the
     * arcs are drawn beneath the centre panel.
     */
    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        if (mSegmentRingRectangle == null) {
            mSegmentRingRectangle = new RectF();
        }

        if (mSelectedSegmentRingRectangle == null) {
            mSelectedSegmentRingRectangle = new RectF();
        }

        mSegmentRingRectangle.left = mWhiteCircleRect.left + (mSegmentWidth * 0.5f);
        mSegmentRingRectangle.top = mWhiteCircleRect.top + (mSegmentWidth * 0.5f);
        mSegmentRingRectangle.right = mWhiteCircleRect.right - (mSegmentWidth * 0.5f);
        mSegmentRingRectangle.bottom = mWhiteCircleRect.bottom - (mSegmentWidth * 0.5f);

        mSelectedSegmentRingRectangle.left = mWhiteCircleRect.left - (mSegmentWidth * 0.5f);
        mSelectedSegmentRingRectangle.top = mWhiteCircleRect.top - (mSegmentWidth * 0.5f);
        mSelectedSegmentRingRectangle.right = mWhiteCircleRect.right + (mSegmentWidth * 0.5f);
        mSelectedSegmentRingRectangle.bottom = mWhiteCircleRect.bottom + (mSegmentWidth * 0.5f);

        drawSegments(canvas);

        // Layouts are built lazily here because they need getWidth(), which is only non-zero after
        // layout; once built they keep that width even if the view is resized later.
        if (mOverallPercentLabelLayout == null) {
            mOverallPercentLabelLayout = new StaticLayout(getContext().getString(R.string.view_activity_dashboard_overall_percentage).toUpperCase(),
                                                          mLabelPaint,
                                                          getWidth(),
                                                          Layout.Alignment.ALIGN_CENTER,
                                                          1f,
                                                          0f,
                                                          false);
        }

        // Wraps mOverallPercentSpan itself, so later edits to the span appear without rebuilding
        // the layout.
        if (mOverallPercentLayout == null) {
            mOverallPercentLayout = new DynamicLayout(mOverallPercentSpan,
                                                      mMainNumberPaint,
                                                      getWidth(),
                                                      Layout.Alignment.ALIGN_CENTER,
                                                      1f,
                                                      0f,
                                                      false);
        }

        if (mActivityScoreLabelLayout == null) {
            mActivityScoreLabelLayout = new StaticLayout(getContext().getString(R.string.view_activity_dashboard_activity_score).toUpperCase(),
                                                         mLabelPaint,
                                                         getWidth(),
                                                         Layout.Alignment.ALIGN_CENTER,
                                                         1f,
                                                         0f,
                                                         false);
        }

        // Bound to mActivityScoreSpan, which stays empty until setActivityData fills it.
        if (mActivityScoreLayout == null) {
            mActivityScoreLayout = new DynamicLayout(mActivityScoreSpan,
                                                     mMediumNumberPaint,
                                                     getWidth(),
                                                     Layout.Alignment.ALIGN_CENTER,
                                                     1f,
                                                     0f,
                                                     false);
        }

        if (mWellDoneTitleLayout == null) {
            mWellDoneTitleLayout = new StaticLayout(getContext().getString(R.string.wellDoneHeader),
                                                    mLabelPaint,
                                                    getWidth(),
                                                    Layout.Alignment.ALIGN_CENTER, 1f, 1f, false);
        }

        if (mWellDoneBodyLayout == null) {
            // Wraps to the view width minus 200 px with padding included; drawRecOrComplete
            // centres it horizontally by its own width.
            mWellDoneBodyLayout = new StaticLayout(getContext().getString(R.string.wellDoneBody),
                                                   mMediumNumberPaint,
                                                   getWidth() - 200,
                                                   Layout.Alignment.ALIGN_CENTER,
                                                   1f,
                                                   1f,
                                                   true);
        }

        if (mSuggestionLabelLayout == null) {
            mSuggestionLabelLayout = new StaticLayout(getContext().getString(R.string.view_activity_dashboard_today_goal),
                                                      mLabelPaint,
                                                      getWidth(),
                                                      Layout.Alignment.ALIGN_CENTER,
                                                      1f,
                                                      1f,
                                                      false);
        }

        // Dispatch to the centre panel; the default branch is the same as OVERALL.
        switch (mCurrentRingStatus) {
            case OVERALL:
                drawOverallPercent(canvas);
                break;
            case ACTIVITY_DETAILS:
                drawActivityDetails(canvas);
                break;
            case REC_OR_COMPLETE:
                drawRecOrComplete(canvas);
                break;
            default:
                drawOverallPercent(canvas);
        }
    }

    @Override
    protected void init() {
        super.init();
        // Clears the will-not-draw flag so that onDraw is called for this view.
        setWillNotDraw(false);

        // Initialize the ring segment stuff
        mSegmentWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        // mSegmentWidth is 10 dp converted to pixels, and mSegmentTextLabelSize is 10 sp; the
        // segment width also serves as the margin unit for the centre text, which is offset in
        // multiples of it.
        mSegmentTextLabelSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics());
        mSegmentPath = new Path();
        mSelectedSegmentPath = new Path();

        mSegmentPaint = new Paint();
        mSegmentPaint.setColor(getResources().getColor(R.color.activity_dial_gray));
        mSegmentPaint.setAntiAlias(true);
        mSegmentPaint.setStyle(Paint.Style.STROKE);
        mSegmentPaint.setStrokeWidth(mSegmentWidth);

        mSelectedSegmentPaint = new Paint();
        mSelectedSegmentPaint.setColor(getResources().getColor(R.color.primary_500));
        mSelectedSegmentPaint.setAntiAlias(true);
        mSelectedSegmentPaint.setStyle(Paint.Style.STROKE);
        // The selected stroke is 5 px thicker than the unselected one.
        mSelectedSegmentPaint.setStrokeWidth(mSegmentWidth + 5);

        mSegmentLabelPaint = new Paint();
        mSegmentLabelPaint.setColor(Color.BLACK);
        mSegmentLabelPaint.setTextAlign(Paint.Align.RIGHT);
        mSegmentLabelPaint.setAntiAlias(true);
        mSegmentLabelPaint.setTypeface(Typeface.create("sans-serif-thin",
                                                       Typeface.NORMAL));
        mSegmentLabelPaint.setTextSize(mSegmentTextLabelSize);

        // These span objects live as long as the view; DynamicLayouts created later bind to these
        // exact instances.
        mOverallPercentSpan = new SpannableStringBuilder(getContext().getString(R.string.data_loading));
        mActivityScoreSpan = new SpannableStringBuilder();
        mActivityLabelSpan = new SpannableStringBuilder();
        mIndividualActivityScoreSpan = new SpannableStringBuilder();

        // Inflated without a parent so it can be drawn off-hierarchy onto the canvas.
        if (mSuggestionsLayout == null) {
            mSuggestionsLayout = (LinearLayout) inflate(getContext(), R.layout.activity_ring_suggestions, null);
        }
    }

    /**
     * Vertical stack inside the inner dial: a label at top + 3 segment widths, the score label and
     * the score/goal text flush with the bottom, and the big percent centred in the band between
     * them.
     */
    private void drawOverallPercent(@NonNull Canvas canvas) {
        // Draw the label
        canvas.save();
        canvas.translate(0, mInnerDialDrawingBounds.top + (mSegmentWidth * 3));
        mOverallPercentLabelLayout.draw(canvas);
        canvas.restore();

        // Draw the activity score label
        canvas.save();
        // Places the score label directly above the score layout, so both end at the bottom of the
        // inner dial.
        canvas.translate(0, mInnerDialDrawingBounds.top + mInnerDialDrawingBounds.height() - mActivityScoreLayout.getHeight() - mActivityScoreLabelLayout.getHeight());
        mActivityScoreLabelLayout.draw(canvas);
        canvas.restore();

        // Draw the activity score
        canvas.save();
        canvas.translate(0, mInnerDialDrawingBounds.top + mInnerDialDrawingBounds.height() - mActivityScoreLayout.getHeight());
        mActivityScoreLayout.draw(canvas);
        canvas.restore();

        // Draw the overall score
        float top = mInnerDialDrawingBounds.top + (mSegmentWidth * 3) + mOverallPercentLabelLayout.getHeight();
        // Example: inner top 0, height 600, segment width 30, label height 40, score height 50,
        // score label height 40 gives top = 90 + 40 = 130, bot = 600 - 50 - 40 = 510, centre 320.
        float bot = (mInnerDialDrawingBounds.top + mInnerDialDrawingBounds.height()) - mActivityScoreLayout.getHeight() - mActivityScoreLabelLayout.getHeight();

        if (DEBUG_LINES) {
            canvas.drawLine(0, top, getWidth(), top, mLabelPaint);
            canvas.drawLine(0, (bot + top) / 2f, getWidth(), (bot + top) / 2f, mLabelPaint);
            canvas.drawLine(0, bot, getWidth(), bot, mLabelPaint);
        }

        canvas.save();
        // Shifting up by half the layout height centres the percent on the band's midpoint.
        canvas.translate(0, ((bot + top) / 2f) - (mOverallPercentLayout.getHeight() / 2));
        mOverallPercentLayout.draw(canvas);
        canvas.restore();
    }

    /**
     * Needs mActivityInfo to be non-null, which selectActivity ensures by entering this state only
     * with a non-null argument; the icon bitmap is decoded and scaled again on every draw.
     */
    private void drawActivityDetails(@NonNull Canvas canvas) {
        if (mIndividualActivityScoreLayout == null) {
            mIndividualActivityScoreLayout = new DynamicLayout(mIndividualActivityScoreSpan,
                                                               mMainNumberPaint,
                                                               getWidth(),
                                                               Layout.Alignment.ALIGN_CENTER,
                                                               1f,
                                                               1f,
                                                               false);
        }

        if (mActivityDetailsLayout == null) {
            mActivityDetailsLayout = (LinearLayout) inflate(getContext(), R.layout.activity_ring_activity_details, null);
        }

        // Fills the span behind mIndividualActivityScoreLayout with the activity's points,
        // truncated to an int, plus the localized upper-case points label.
        SpannableHelper.makeLabeledSpan(mIndividualActivityScoreSpan,
                                        String.valueOf((int) mActivityInfo.getPoints()),
                                        getContext().getString(R.string.view_lower_dashboard_activity_grid_pts).toUpperCase(),
                                        getResources().getColor(R.color.primary_500));

        // Draw the icon
        int bitmapSize = getWidth() / 6;
        // The icon is a square one sixth of the view width (600 px wide gives 100 px) scaled
        // without keeping its aspect; its y offset is measured from the view top, not from the
        // inner dial.
        Bitmap iconBitmap = BitmapFactory.decodeResource(this.getResources(), mSelectedActivity.getType().resGreen);
        Bitmap resizedIconBitmap = Bitmap.createScaledBitmap(iconBitmap, bitmapSize, bitmapSize, false);

        canvas.drawBitmap(resizedIconBitmap,
                          (mInnerDialDrawingBounds.centerX()) - (resizedIconBitmap.getWidth() / 2),
                          (2 * mSegmentWidth + (bitmapSize / 2)),
                          null);

        TextView textCalories = (TextView) mActivityDetailsLayout.findViewById(R.id.text_calories);
        textCalories.setText(String.valueOf(Math.round(mActivityInfo.getCalories())));

        TextView textDuration = (TextView) mActivityDetailsLayout.findViewById(R.id.activity_ring_duration_value);
        textDuration.setText(DateHelpers.formatSecondsToTimeString((Math.round(mActivityInfo.getDuration()))));

        // Visibility and texts are set before measuring so that a hidden distance row takes no
        // space and each text is measured with its new value.
        if (mSelectedActivity == ActivityType.RUN) {
            // Only runs show the distance row, with the value and its unit resource picked by the
            // current user's metric setting.
            mActivityDetailsLayout.findViewById(R.id.layout_distance).setVisibility(VISIBLE);

            TextView labelDistance = (TextView) mActivityDetailsLayout.findViewById(R.id.label_distance);
            TextView textDistance = (TextView) mActivityDetailsLayout.findViewById(R.id.text_distance);

            boolean isMetric = JaybirdApplication.getCurrentUser().isMetric();

            DistanceHelper helper = new DistanceHelper();
            textDistance.setText(helper.getDistanceDisplayString(mActivityInfo.getDistance(), isMetric));

            int unitRes = DistanceHelper.getUnitResId(isMetric);
            labelDistance.setText(unitRes);

            // Measured at the inner width minus four segment widths and a quarter of the inner
            // height (600 x 600 inner with 30 px segments gives 480 x 150); the following layout
            // call assigns the full inner width, and getWidth reports that assigned width.
            mActivityDetailsLayout.measure(MeasureSpec.makeMeasureSpec((int) (mInnerDialDrawingBounds.width() - (mSegmentWidth * 4)), MeasureSpec.EXACTLY),
                                           MeasureSpec.makeMeasureSpec((int) mInnerDialDrawingBounds.height() / 4, MeasureSpec.EXACTLY));
            mActivityDetailsLayout.layout(0, 0, (int) mInnerDialDrawingBounds.width(), (int) mInnerDialDrawingBounds.height() / 4);
        } else {
            mActivityDetailsLayout.findViewById(R.id.layout_distance).setVisibility(GONE);
            mActivityDetailsLayout.measure(MeasureSpec.makeMeasureSpec((int) (mInnerDialDrawingBounds.width() - (mSegmentWidth * 4)), MeasureSpec.EXACTLY),
                                           MeasureSpec.makeMeasureSpec((int) mInnerDialDrawingBounds.height() / 4, MeasureSpec.EXACTLY));
            mActivityDetailsLayout.layout(0, 0, (int) mInnerDialDrawingBounds.width(), (int) mInnerDialDrawingBounds.height() / 4);
        }

        // Draw the bottom details
        canvas.save();
        // Centres the panel horizontally and puts its vertical middle at the inner dial's height,
        // measured from the view top.
        canvas.translate((getWidth() / 2) - (mActivityDetailsLayout.getWidth() / 2),
                         mInnerDialDrawingBounds.height() - (mActivityDetailsLayout.getHeight() / 2));
        mActivityDetailsLayout.draw(canvas);
        canvas.restore();

        // Draw the activity score
        float top = mInnerDialDrawingBounds.top + (3 * mSegmentWidth) + mOverallPercentLabelLayout.getHeight();
        // Uses the same band as the overall panel, built from the heights of layouts that are not
        // drawn here, so the activity points sit where the overall percent sits.
        float bot = (mInnerDialDrawingBounds.top + mInnerDialDrawingBounds.height()) - mActivityScoreLayout.getHeight() - mActivityScoreLabelLayout.getHeight();

        if (DEBUG_LINES) {
            canvas.drawLine(0, top, getWidth(), top, mLabelPaint);
            canvas.drawLine(0, (bot + top) / 2f, getWidth(), (bot + top) / 2f, mLabelPaint);
            canvas.drawLine(0, bot, getWidth(), bot, mLabelPaint);
        }

        canvas.save();
        canvas.translate(0, ((bot + top) / 2f) - (mIndividualActivityScoreLayout.getHeight() / 2));
        mIndividualActivityScoreLayout.draw(canvas);
        canvas.restore();
    }

    /**
     * Three cases, in order: goal met (one point or fewer remaining), remaining points below
     * mRemainingPercentOfDay * 750 (well done), or else the suggestions panel. With
     * mRemainingPercentOfDay 0.5 the threshold is 375, so 200 remaining shows well done and 400
     * shows suggestions.
     */
    private void drawRecOrComplete(@NonNull Canvas canvas) {
        // At most one point remaining counts as complete, so a rounding remainder of one point
        // still shows the congratulations panel.
        if (mRemainingPoints <= 1) {

            if (mCongratsLabelLayout == null) {
                mCongratsLabelLayout = new StaticLayout("CONGRATULATIONS", mLabelPaint, getWidth(), Layout.Alignment.ALIGN_CENTER, 0, 0, false);
            }

            if (mAchievedLabelLayout == null) {
                mAchievedLabelLayout = new StaticLayout("YOU ACHIEVED", mLabelPaint, getWidth(), Layout.Alignment.ALIGN_CENTER, 0, 0, false);
            }

            if (mOfGoalTodayLabelLayout == null) {
                mOfGoalTodayLabelLayout = new StaticLayout("OF YOUR GOAL TODAY", mLabelPaint, getWidth(), Layout.Alignment.ALIGN_CENTER, 0, 0, false);
            }

            // Scaled once, keeping aspect, to fit a square one third of the inner dial height; it
            // is cached, so a later size change does not rescale it.
            if (mCompleteBitmap == null) {
                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.lightning_bolt);
                Matrix matrix = new Matrix();
                matrix.setRectToRect(new RectF(0, 0, icon.getWidth(), icon.getHeight()),
                                     new RectF(0, 0, mInnerDialDrawingBounds.height() / 3, mInnerDialDrawingBounds.height() / 3),
                                     Matrix.ScaleToFit.CENTER);
                mCompleteBitmap = Bitmap.createBitmap(icon,
                                                      0,
                                                      0,
                                                      icon.getWidth(),
                                                      icon.getHeight(),
                                                      matrix,
                                                      true);
            }

            // A new span is built on every draw, but it is only used the first time, when
            // m100PercentTextLayout is created.
            SpannableStringBuilder labelSpan = new SpannableStringBuilder();
            SpannableHelper.makeLabeledSpan(labelSpan,
                                            "100",
                                            "%",
                                            getResources().getColor(R.color.primary_500));

            if (m100PercentTextLayout == null) {
                m100PercentTextLayout = new StaticLayout(labelSpan, mMainNumberPaint, getWidth(), Layout.Alignment.ALIGN_CENTER, 0, 0, false);
            }

            // Draw congrats layouts
            canvas.save();
            canvas.translate(0, mInnerDialDrawingBounds.top + (3 * mSegmentWidth));
            mCongratsLabelLayout.draw(canvas);
            canvas.restore();

            // Draw "you achieved"
            canvas.save();
            canvas.translate(0, mInnerDialDrawingBounds.top + (3 * mSegmentWidth) + mCongratsLabelLayout.getHeight());
            mAchievedLabelLayout.draw(canvas);
            canvas.restore();

            // Draw "of your goal today"
            canvas.save();
            // Sits above the bolt, leaving a gap of one label height between the label and the
            // bolt.
            canvas.translate(0, mInnerDialDrawingBounds.top + mInnerDialDrawingBounds.height() - mCompleteBitmap.getWidth() - (2 * mOfGoalTodayLabelLayout.getHeight()));
            mOfGoalTodayLabelLayout.draw(canvas);
            canvas.restore();

            // Draw "100 %" text
            float top = mInnerDialDrawingBounds.top + (3 * mSegmentWidth) + mCongratsLabelLayout.getHeight();
            // The band runs from below the congratulations label down to one label height above
            // the bolt, and the 100 % text is centred in it.
            float bot = (mInnerDialDrawingBounds.top + mInnerDialDrawingBounds.height()) - mCompleteBitmap.getWidth() - mOfGoalTodayLabelLayout.getHeight();

            if (DEBUG_LINES) {
                canvas.drawLine(0, top, getWidth(), top, mLabelPaint);
                canvas.drawLine(0, (bot + top) / 2f, getWidth(), (bot + top) / 2f, mLabelPaint);
                canvas.drawLine(0, bot, getWidth(), bot, mLabelPaint);
            }

            canvas.save();
            canvas.translate(0, ((bot + top) / 2f) - (m100PercentTextLayout.getHeight() / 2));
            m100PercentTextLayout.draw(canvas);
            canvas.restore();

            // Draw the lightning bolt
            canvas.drawBitmap(mCompleteBitmap,
                              (getWidth() / 2) - (mCompleteBitmap.getWidth() / 2),
                              mInnerDialDrawingBounds.top + mInnerDialDrawingBounds.height() - mCompleteBitmap.getWidth(),
                              null);
        } else if (mRemainingPoints < (mRemainingPercentOfDay * 750)) {
            // Well Done!!

            // Draw the header
            canvas.save();
            // The header is placed at 1.5 segment widths plus two title heights from the view top;
            // it is not offset by the inner dial's top.
            canvas.translate(0, (1.5f * mSegmentWidth) + (2 * mWellDoneTitleLayout.getHeight()));
            mWellDoneTitleLayout.draw(canvas);
            canvas.restore();

            // The band starts one title height below the header and runs to the bottom of the
            // inner dial; the body text is centred in it.
            float top = (1.5f * mSegmentWidth) + (3 * mWellDoneTitleLayout.getHeight());
            float bot = mInnerDialDrawingBounds.top + mInnerDialDrawingBounds.height();

            if (DEBUG_LINES) {
                canvas.drawLine(0, top, getWidth(), top, mLabelPaint);
                canvas.drawLine(0, (bot + top) / 2f, getWidth(), (bot + top) / 2f, mLabelPaint);
                canvas.drawLine(0, bot, getWidth(), bot, mLabelPaint);
            }

            // Draw the body
            canvas.save();
            canvas.translate((getWidth() / 2) - (mWellDoneBodyLayout.getWidth() / 2), ((bot + top) / 2f) - (mWellDoneBodyLayout.getHeight() / 2));
            mWellDoneBodyLayout.draw(canvas);
            canvas.restore();
        } else {
            // Draw today's suggested goals
            canvas.save();
            // Today's-goal label near the top; the suggestion views below it fill the lower half
            // of the inner dial.
            canvas.translate(0, (1.5f * mSegmentWidth) + (1.5f * mSuggestionLabelLayout.getHeight()));
            mSuggestionLabelLayout.draw(canvas);
            canvas.restore();

            // Re-measured on every draw, at the inner width minus four segment widths and half the
            // inner height, because this view is never laid out by a parent.
            mSuggestionsLayout.measure(MeasureSpec.makeMeasureSpec((int) (mInnerDialDrawingBounds.width() - (mSegmentWidth * 4)), MeasureSpec.EXACTLY),
                                       MeasureSpec.makeMeasureSpec((int) mInnerDialDrawingBounds.height() / 2, MeasureSpec.EXACTLY));
            mSuggestionsLayout.layout(0, 0, (int) mInnerDialDrawingBounds.width(), (int) mInnerDialDrawingBounds.height() / 2);

            // Draw the suggestions
            canvas.save();
            canvas.translate((getWidth() / 2) - (mSuggestionsLayout.getWidth() / 2), mInnerDialDrawingBounds.height() / 2f);
            mSuggestionsLayout.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Walks the workouts clockwise from 135 degrees. Each arc's share is points / max(score,
     * goal), raised to the minimum or scaled by the modifier, then times 270 degrees. Example:
     * goal 1000, score 500, points 450 and 50 give shares 0.45 and 0.05 and a modifier of (0.5 -
     * 0.08) / 0.45 = 0.933; the first arc is 0.42 * 270 = 113.4 degrees (135 to 248.4), and the
     * second is lifted to 21.6 degrees, starting after a 2-degree spacer at 250.4.
     */
    private void drawSegments(@NonNull Canvas canvas) {
        float totalAngle = CIRCLE_START_ANGLE;
        // A null summary, as before the first setActivityData, draws no arcs.
        if (mActivitySummary != null) {
            float percent;
            float runningPercent;

            List<ActivityInfo> list = mActivitySummary.getWorkoutActivitiesInfo();
            int score = mActivitySummary.getTotalScore();

            float percentModifier = getModifierForMinimumPercent(list, score);

            for (int i = 0; i < list.size(); i++) {
                ActivityInfo info = list.get(i);
                Log.d(info.getType().name(), "" + info.getPoints());

                // Spacers add to the sweep beyond 270 degrees, so with many arcs the 405 cap below
                // trims the last ones.
                if (i > 0) {
                    totalAngle += SPACER_ANGLE;
                }

                // Get the percent to draw the segment with
                percent = info.getPoints() / (score > mActivityGoal ? (float) score : mActivityGoal);

                // Then apply the adjustment, if necessary
                if (percent < MINIMUM_PERCENT_FOR_ACTIVITY) {
                    // Shares under the floor are lifted to it and skip the modifier, which is
                    // computed only from shares at or above the floor.
                    percent = MINIMUM_PERCENT_FOR_ACTIVITY;
                } else {
                    percent *= percentModifier;

                    if (percent < MINIMUM_PERCENT_FOR_ACTIVITY) {
                        percent = MINIMUM_PERCENT_FOR_ACTIVITY;
                    }
                }

                // Converts the share to degrees of the 270-degree sweep.
                runningPercent = 270 * percent;

                // Keeps the arc from passing the 405-degree end of the sweep.
                if ((totalAngle + runningPercent) > 405) {
                    runningPercent = 405 - totalAngle;
                }

                // Only the arc whose type matches mSelectedActivity is drawn thick and outset; if
                // two workouts share that type, both are highlighted.
                if (info.getType() == mSelectedActivity) {
                    drawSelectedSegment(canvas, getLocalizedActivityName(info), totalAngle, runningPercent);
                } else {
                    drawUnselectedSegment(canvas, getLocalizedActivityName(info), totalAngle, runningPercent);
                }

                totalAngle += runningPercent;
            }
        }
    }

    /**
     * Rewinding reuses one Path for every unselected arc; the label follows the arc, lifted off
     * the stroke by one label size through the negative vertical offset.
     */
    private void drawUnselectedSegment(@NonNull Canvas canvas,
                                       @NonNull String label,
                                       float startAngle,
                                       float angleWidth) {
        mSegmentPath.rewind();
        mSegmentPath.addArc(mSegmentRingRectangle, startAngle, angleWidth);
        canvas.drawPath(mSegmentPath, mSegmentPaint);
        canvas.drawTextOnPath(label, mSegmentPath, 0, -mSegmentTextLabelSize, mSegmentLabelPaint);
    }

    /**
     * Same as the unselected case, but on the outset rectangle with the highlight paint and its
     * own reusable path.
     */
    private void drawSelectedSegment(@NonNull Canvas canvas,
                                     @NonNull String label,
                                     float startAngle,
                                     float angleWidth) {
        mSelectedSegmentPath.rewind();
        mSelectedSegmentPath.addArc(mSelectedSegmentRingRectangle, startAngle, angleWidth);
        canvas.drawPath(mSelectedSegmentPath, mSelectedSegmentPaint);
        canvas.drawTextOnPath(label, mSelectedSegmentPath, 0, -mSegmentTextLabelSize, mSegmentLabelPaint);
    }

    /**
     * Maps the six known types to string resources; any other type shows its raw enum name.
     */
    private String getLocalizedActivityName(@NonNull ActivityInfo info) {
        String label;

        switch (info.getType()) {
            case GENERAL_ACTIVITY:
                label = getResources().getString(R.string.activity_general);
                break;
            case GENERAL_SPORT:
                label = getResources().getString(R.string.activity_sport);
                break;
            case SWIM:
                label = getResources().getString(R.string.activity_swimming_short);
                break;
            case WALK:
                label = getResources().getString(R.string.activity_walking);
                break;
            case CYCLE:
                label = getResources().getString(R.string.activity_biking);
                break;
            case RUN:
                label = getResources().getString(R.string.activity_running);
                break;
            default:
                label = info.getType().name();
                break;
        }

        return label;
    }

    /**
     * Returns the factor that shrinks shares at or above the floor so that, together with the
     * floored ones, they keep the original total. In the 450/50 example, (0.5 - 1 * 0.08) / 0.45
     * gives 0.42 + 0.08 = 0.5. If every share is below the floor the divisor is zero, but the
     * result is then never applied, because drawSegments floors each arc instead.
     */
    private float getModifierForMinimumPercent(@NonNull List<ActivityInfo> list,
                                               float score) {
        int belowMinimumPercentCount = 0;
        float totalPercent = 0f;
        float totalUnadjustedPercent = 0f;

        float unadjustedPercent;

        // First get the percents and the number of activities below the minimum percent
        for (ActivityInfo info : list) {
            // Uses the same denominator as drawSegments, max(score, goal), so both see the same
            // unadjusted shares.
            unadjustedPercent = info.getPoints() / (score > mActivityGoal ? score : mActivityGoal);

            if (unadjustedPercent < MINIMUM_PERCENT_FOR_ACTIVITY) {
                belowMinimumPercentCount++;
            } else {
                totalUnadjustedPercent += unadjustedPercent;
            }

            // The total includes the below-floor shares, so their real sizes are counted before
            // the floor amounts are subtracted.
            totalPercent += unadjustedPercent;
        }

        // Then get the percent to adjust the rest of the activities by
        return ((totalPercent) - (belowMinimumPercentCount * MINIMUM_PERCENT_FOR_ACTIVITY)) / totalUnadjustedPercent;
    }

    /**
     * The summary may be null, giving a score of 0 and no arcs; without a recommendation, user
     * supplies the goal, and the suggestions list is read at once. Example: goal 1000.4 and score
     * 850 give remaining 1000 - 850 = 150, a goal percent of 84.99, shown as 84 %, and score text
     * 850/1000.
     */
    public void setActivityData(ActivitySummary activitySummary,
                                ActivityGoalRecommendation activityGoalRecommendation,
                                List<ActivitySuggestion> activitySuggestions,
                                float remainingPercentOfDay,
                                User user) {
        mActivitySummary = activitySummary;

        if (activityGoalRecommendation != null) {
            mActivityGoal = activityGoalRecommendation.getCurrentActivityGoal();
        } else {
            mActivityGoal = (float) user.getInitialGoal();
        }

        setActivitySuggestions(activitySuggestions);

        int score = activitySummary != null ? activitySummary.getTotalScore() : 0;
        mRemainingPoints = Math.round(mActivityGoal) - score;
        mRemainingPercentOfDay = remainingPercentOfDay;
        // A zero or negative goal gives 0 instead of dividing by it.
        mGoalPercent = (mActivityGoal > 0f ? (float) score / mActivityGoal * 100f : 0f);

        // The spans are cleared and refilled rather than replaced, since the DynamicLayouts
        // already hold these objects.
        mOverallPercentSpan.clear();
        SpannableHelper.makeLabeledSpan(mOverallPercentSpan,
                                        String.valueOf((int) mGoalPercent),
                                        "%",
                                        getResources().getColor(R.color.primary_500));

        mActivityScoreSpan.clear();
        mActivityScoreSpan.append(String.valueOf(score));
        // Bold covers only the score digits; because the span is exclusive at both ends, the
        // appended "/" and goal stay plain.
        mActivityScoreSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, mActivityScoreSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mActivityScoreSpan.append("/");
        mActivityScoreSpan.append(String.valueOf((int) mActivityGoal));

        invalidate();
    }

    /**
     * A non-null activity opens its details panel and highlights its arc; null clears the
     * highlight and returns to the overall panel.
     */
    public void selectActivity(ActivityInfo activityInfo) {
        mActivityInfo = activityInfo;

        if (activityInfo != null) {
            mSelectedActivity = activityInfo.getType();
            mCurrentRingStatus = ActivityRingStatus.ACTIVITY_DETAILS;
        } else {
            mSelectedActivity = ActivityType.UNKNOWN;
            mCurrentRingStatus = ActivityRingStatus.OVERALL;
        }

        invalidate();
    }

    /**
     * Fills at most the first two suggestions into the two fixed slots and ignores any more; a
     * slot with no matching suggestion keeps whatever it showed before.
     */
    private void setActivitySuggestions(@NonNull List<ActivitySuggestion> activitySuggestions) {

        if (activitySuggestions.size() > 0) {
            ActivitySuggestion one = activitySuggestions.get(0);
            ActivitySuggestionView suggestionView = (ActivitySuggestionView) mSuggestionsLayout.findViewById(R.id.activity_dial_suggestion_one);
            suggestionView.setWorkoutType(one.getActivity().getType());
            suggestionView.setTime(one.getMinutesSuggested());
        }

        if (activitySuggestions.size() > 1) {
            ActivitySuggestion two = activitySuggestions.get(1);
            ActivitySuggestionView suggestionView = (ActivitySuggestionView) mSuggestionsLayout.findViewById(R.id.activity_dial_suggestion_two);
            suggestionView.setWorkoutType(two.getActivity().getType());
            suggestionView.setTime(two.getMinutesSuggested());
        }
    }

    /**
     * Every touch is consumed, inside the dial or not; only a finger lift inside the inner dial
     * acts, toggling between the overall and recommendation panels, and leaves the details panel
     * unchanged.
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent motionEvent) {
        // mInnerDialDrawingBounds is checked for null first, since a touch could arrive before it
        // has been set.
        if ((mInnerDialDrawingBounds != null) && mInnerDialDrawingBounds.contains(motionEvent.getX(), motionEvent.getY())) {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                Log.d("onTouch", "Clicked!");

                if (mCurrentRingStatus == ActivityRingStatus.OVERALL) {
                    mCurrentRingStatus = ActivityRingStatus.REC_OR_COMPLETE;
                } else if (mCurrentRingStatus == ActivityRingStatus.REC_OR_COMPLETE) {
                    mCurrentRingStatus = ActivityRingStatus.OVERALL;
                }

                invalidate();
            }
        }

        return true;
    }
}
