/*
 * Draws an activity chart as a custom view: a filled, smoothed area built from a list of values,
 * set over a drawn trapezoid axis with ticks and a wake-time label in the footer. setActivityData
 * derives the slot count from a start and end time, then setData stores the values. If the view
 * already has a size the points are built at once; otherwise drawLater defers the build to
 * onSizeChanged. A build runs createPointData (or the random test variant), createPoint to map
 * values to pixels, createPointArrays for curve control offsets and createPaths for the cubic
 * path. onDraw shifts that path down by an amount tied to animPercent, which the animate methods
 * drive through setAnimPercent.
 */
package com.quarinia.reign.activity.dashboard.fragment.dashboard.view.upper.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Interpolator;

import com.quarinia.reign.Constants;
import com.quarinia.reign.R;
import com.quarinia.reign.helpers.DateHelpers;
import com.quarinia.reign.view.fonts.JaybirdFonts;

import io.explod.android.app.view.anim.AnimConstants;
import io.explod.android.app.view.anim.PropertyAnimator;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalTime;

public class ActivityChartView extends View {

    private static final String TAG = ActivityChartView.class.getSimpleName();

    private static final int MILLIS_PER_SECOND = 1000;

    private static final int COLOR_GRAY = 0xffa5a5a5;
    private static final int COLOR_APP_BG_LIGHT = 0xffededed;
    private static final int COLOR_GREEN_LIGHT = 0xffd4eb34;
    private static final int COLOR_GREEN_DARK = 0xffadde27;
    private static final int COLOR_TEXT = 0xffa5a5a5;

    private static final float MAX_SCORE = 3.0f;
    private static final float BASELINE_THICKNESS_PERCENT = 0.1f;

    /**
     * Holds the smoothed area; each point build rewinds and refills it, and onDraw draws it under
     * a vertical translation.
     */
    private Path path;
    private Paint areaPaint;
    private Paint linePaint;
    private Paint textPaint;

    /**
     * Ordered path points: a leading baseline point, one point per value, then a closing baseline
     * point, so n values give n + 2 points.
     */
    private List<Point> pathPoints;
    /**
     * Values as last passed to setData, kept as the same array, or the 24 random values written by
     * the test build.
     */
    private Float[] data;

    /**
     * Start of the range from setActivityData; onDraw prints the footer label only once this is
     * non-null.
     */
    private LocalTime wakeTime;

    // Area of the plotted path: canvas bounds inset by the side padding and the footer
    private RectF plotBounds;

    // The view bounds minus the view padding
    private RectF canvasBounds;


    private static final int ANIM_DURATION = 800;
    private static final int ANIM_DURATION_FADE = 450;
    private static final Interpolator ANIM_INTERP_DECEL = AnimConstants.INTERP_DECELERATE;

    /**
     * Share of the rise shown: 0 pushes the path a full plot height down, 1 is its resting place.
     * It stays at 1 until an animator changes it.
     */
    private float animPercent = 1f;

    /**
     * Horizontal pixels per slot, set by updateXYFactors; yFactor is never changed from 1, so
     * values map to vertical pixels unscaled.
     */
    private float xFactor = 1f;
    private float yFactor = 1f;
    private float sidePadding = 1f;
    /**
     * Footer text baseline, computed in onSizeChanged so the text descent ends at the canvas
     * height.
     */
    private float textY = 1f;

    /**
     * useTest picks the random build over real data; drawLater marks data that arrived before the
     * view had a size; nSlots counts slots including the two baseline slots.
     */
    private boolean useTest = false;
    private boolean drawLater = false;
    private int nSlots = 0;

    /**
     * Fraction of the view width used both as the plot's side inset and as the height kept free
     * below it; 0.10 of 1000 px is 100 px.
     */
    private static final float PERCENT_PADDING_FOR_CHART = .10f;

    /**
     * Each constructor runs start after the superclass. LABEL_TEXT_SIZE is a field initializer, so
     * it is already set when start runs.
     */
    public ActivityChartView(final Context ctx) {
        super(ctx);
        start(ctx);
    }

    public ActivityChartView(final Context ctx, final AttributeSet attrs) {
        super(ctx, attrs);
        start(ctx);
    }

    public ActivityChartView(final Context ctx, final AttributeSet attrs, final int defStyle) {
        super(ctx, attrs, defStyle);
        start(ctx);
    }

    /* Handle layout and init */
    private void start(Context context) {

        // Shared objects are created once here and reused, so the build methods clear or rewind
        // them instead of reallocating.
        canvasBounds = new RectF();
        plotBounds = new RectF();

        pathPoints = new ArrayList<>();

        path = new Path();

        areaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        areaPaint.setStyle(Paint.Style.FILL);
        areaPaint.setStrokeCap(Paint.Cap.BUTT);
        areaPaint.setColor(getResources().getColor(R.color.primary_500));
        // 216 of 255 makes the fill about 85% opaque.
        areaPaint.setAlpha(216);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(COLOR_GRAY);
        linePaint.setStrokeWidth(1.0f);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(COLOR_GRAY);

        // Edit mode is the layout preview, where the custom font is not loaded and the default
        // typeface is kept.
        if (!isInEditMode()) {
            setFonts(context);
        }
    }

    /**
     * startTime, endTime and the list must be non-null, and list elements non-null, since they are
     * dereferenced here and unboxed in createPointData.
     */
    public void setActivityData(List<Float> activityChartValues, LocalTime startTime,
                                LocalTime endTime) {
        // Get data ready to show a normalized graph for the activity data given the start/stop
        long startTimeMillis = startTime.getMillisOfDay();
        long endTimeMillis = endTime.getMillisOfDay();
        long totalMillis;

        wakeTime = startTime;

        // An end before the start means the range wraps past midnight
        if (startTimeMillis < endTimeMillis) {
            totalMillis = endTimeMillis - startTimeMillis;
        } else {
            // Example: 22:00 to 06:00 takes this branch and spans the day length minus 22 hours
            // plus 6 hours. Equal times also land here, giving a full day rather than zero.
            totalMillis = (long) (Constants.MILLISECONDS_PER_DAY - startTimeMillis + endTimeMillis);
        }

        // Integer division keeps whole minutes: 07:00 to 08:30 is 5,400,000 ms, which gives 90.
        long wakeMinutes = (totalMillis / (MILLIS_PER_SECOND * 60));

        // We will get one value every minute
        int nSlots = (int) Math.floor(wakeMinutes);

        // This local shadows the field; setNSlots stores 90 as 92 for the two baseline points.
        setNSlots(nSlots);
        // Slots are set before data because setData may build points at once, and xFactor divides
        // by nSlots.
        setData(activityChartValues.toArray(new Float[activityChartValues.size()]));
    }

    private void setFonts(Context context) {
        Typeface font = JaybirdFonts.getFontNormalThin(context);
        textPaint.setTypeface(font);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        final float paddingTop = getPaddingTop();
        final float paddingBottom = getPaddingBottom();
        final float paddingLeft = getPaddingLeft();
        final float paddingRight = getPaddingRight();

        // Side padding is defined as a percentage of width
        this.sidePadding = w * PERCENT_PADDING_FOR_CHART;

        // Configure the graph bounds for the entire view (canvas contains: graph + text footer)
        canvasBounds.set(paddingLeft, paddingTop, w - paddingRight, h - paddingBottom);

        // Fancy footer
        float textBaseLine = 0;
        Paint.FontMetrics fontMetrics;
        // The size must be on the paint before the metrics are read, since the metrics depend on
        // it.
        textPaint.setTextSize(LABEL_TEXT_SIZE);
        fontMetrics = textPaint.getFontMetrics();

        textBaseLine = -fontMetrics.top;

        float footerHeight = (fontMetrics.bottom - fontMetrics.top);
        // Example: metrics top -12 and bottom 3 give a 15 px footer and baseline 12, so textY is
        // the height minus 3 and the descent ends at the canvas height.
        this.textY = canvasBounds.height() - footerHeight + textBaseLine;

        // Configure the graph bounds to just the line drawn in the canvas bounds
        final float textHeight = (w * PERCENT_PADDING_FOR_CHART);
        // The bottom inset reuses 10% of the width, not the footer height; for w 1000, h 200 and
        // no padding, the plot spans 100 to 900 across and 0 to 100 down.
        plotBounds.set(paddingLeft + sidePadding, paddingTop, w - paddingRight - sidePadding,
                h - paddingBottom - textHeight);

        // Only data that arrived before layout is built here. drawLater stays set, so later size
        // changes rebuild it too, which matters because every point depends on the size.
        if (drawLater) {
            updateXYFactors();
            if (useTest) {
                createPointTestData();
            } else if (data != null && data.length > 0) {
                createPointData();
            }
        }

        invalidate();
    }

    private void updatePaint() {
        int[] mColors = {COLOR_GREEN_DARK, COLOR_GREEN_DARK, COLOR_GREEN_LIGHT};

        Shader shader = new LinearGradient(0, this.canvasBounds.top - plotBounds.height(), 0,
                0, mColors, null, Shader.TileMode.CLAMP);

        areaPaint.setShader(shader);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Use the exact height if given, otherwise derive it from the width
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeight;

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Width is always the spec size whatever its mode. When height is not exact it follows
        // width: 1080 wide gives 140 high after truncation.
        if (heightMode == MeasureSpec.EXACTLY) {
            desiredHeight = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            desiredHeight = (int) (desiredWidth * 0.13009198f);
        }

        super.setMeasuredDimension(desiredWidth, desiredHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Axis geometry is in fractions of the canvas: at width 1000 the horizon runs 150 px in
        // from each side at 45% of the height. The bottom line runs 50 px in and sits 50 px above
        // the bottom, forming a trapezoid.
        float leftP = this.canvasBounds.left;
        float rightP = this.canvasBounds.right;

        float topPointsP = canvasBounds.width() * .05f * 3;
        float topLineP = canvasBounds.width() * .05f;

        float topPointsPost = canvasBounds.height() * .45f;
        float topLinePost = this.canvasBounds.bottom - topLineP;


        // Full tick length is 10% of the canvas height; quarter ticks use half of it.
        float axisExtraUp = canvasBounds.height() * .10f;

        // Top horizon line
        canvas.drawLine(leftP + topPointsP, topPointsPost, rightP - topPointsP, topPointsPost,
                linePaint);

        // Make the path "rise" from the bottom with an animator.
        float deltaPos = 0;
        // deltaPos equals 1 minus animPercent: at 0.25 the path is drawn 0.75 of a plot height
        // lower, and at 1 it rests.
        if (animPercent != 1) {
            deltaPos = (100 - (animPercent * 100)) * .01f;
        }
        // The path points sit at or above plotBounds.top, so translating by plotBounds.bottom plus
        // the rise offset places the area. Save and restore keep the axis lines untranslated.
        canvas.save();
        canvas.translate(0, plotBounds.bottom + (plotBounds.height() * deltaPos));
        canvas.drawPath(path, areaPaint);
        canvas.restore();

        // Draw composite axis
        textPaint.setColor(COLOR_TEXT);

        // Left slope axis
        canvas.drawLine(leftP + topLineP, topLinePost, leftP + topPointsP, topPointsPost, linePaint);
        // Bottom line
        canvas.drawLine(leftP + topLineP, topLinePost, rightP - topLineP, topLinePost, linePaint);
        // Right slope axis
        canvas.drawLine(rightP - topPointsP, topPointsPost, rightP - topLineP, topLinePost,
                linePaint);

        // Right bottom tick
        canvas.drawLine(rightP - topLineP, topLinePost, rightP - topLineP, topLinePost - axisExtraUp,
                linePaint);
        // Left bottom tick
        canvas.drawLine(leftP + topLineP, topLinePost, leftP + topLineP, topLinePost - axisExtraUp,
                linePaint);

        // Left slope tick
        canvas.drawLine(leftP + topPointsP, topPointsPost, leftP + topPointsP,
                topPointsPost - axisExtraUp, linePaint);
        // Right slope tick
        canvas.drawLine(rightP - topPointsP, topPointsPost, rightP - topPointsP,
                topPointsPost - axisExtraUp, linePaint);


        // A fourth of the bottom line length, e.g. 225 for the 900 px bottom line of a 1000 px
        // canvas.
        float quarter = (rightP - topLineP - (leftP + topLineP)) * .25f;
        // Left quarter bottom tick
        canvas.drawLine(leftP + topLineP + quarter, topLinePost, leftP + topLineP + quarter,
                topLinePost - (axisExtraUp * .50f), linePaint);

        // The canvas centre is also the bottom line's middle, because both insets are equal.
        float center = canvasBounds.centerX();
        // Center bottom tick
        canvas.drawLine(center, topLinePost, center, topLinePost - axisExtraUp, linePaint);

        // Right quarter bottom tick
        canvas.drawLine(rightP - topLineP - quarter, topLinePost, rightP - topLineP - quarter,
                topLinePost - (axisExtraUp * .50f), linePaint);

        deltaPos = 0;
        if (animPercent != 1) {
            deltaPos = (100 - (animPercent * 100)) * .01f;
        }

        // The label slides from twice textY at animPercent 0 to textY at 1, so it rises in from
        // below with the path.
        float fadeInWakeVal = this.textY * (deltaPos + 1);
        if (wakeTime != null) {
            String wakeTimeFormatted = DateHelpers.formatTime12or24(wakeTime.toDateTimeToday(),
                    getContext());
            // textPaint centres text, so x is the label's middle: two bottom-line insets from the
            // left, less 20 px.
            canvas.drawText(wakeTimeFormatted, leftP + topLineP * 2 - 20, fadeInWakeVal, textPaint);
        }
    }

    private void createPointData() {
        pathPoints.clear();

        // clear existing paths
        path.rewind();

        // A band of 10% of the plot height lies under every value, so a zero still shows as a thin
        // area.
        float min = plotBounds.height() * BASELINE_THICKNESS_PERCENT;

        pathPoints.add(createPoint(0, 0));

        for (int i = 0; i < data.length; i++) {
            // Dividing unboxes the value, so a null element throws. 3.0 maps to the full plot
            // height, and larger values overshoot it.
            float score = data[i] / MAX_SCORE;

            // Example: plot height 100 gives min 10, and a value of 1.5 maps to 90 * 0.5 + 10 = 55
            // px.
            float scoreY = ((plotBounds.height() - min) * score) + min;

            // Reached for negative values or a plot only a few pixels tall; it keeps every value
            // point at least 1 px above the baseline.
            if (scoreY < 1) {
                scoreY = 1;
            }

            Point point = createPoint(i + 1, scoreY);
            pathPoints.add(point);
        }

        pathPoints.add(createPoint(data.length + 1, 0));

        createPointArrays();
    }

    private void createPointTestData() {
        pathPoints.clear();

        // clear existing paths
        path.rewind();

        // Fill with random test data
        int newDataSize = 24;
        // Replaces data with 24 values in [4, 16) that are used directly as pixel heights,
        // bypassing the min band and the MAX_SCORE scaling.
        data = new Float[newDataSize];
        for (int i = 0; i < newDataSize; i++) {
            data[i] = (float) ((Math.random() * 12) + 4f);
        }

        // Same point layout as createPointData: baseline at slot 0, values at slots 1 to 24,
        // baseline at slot 25.
        for (int i = 0; i < (data.length + 2); i++) {
            Point point;
            if (i == 0) {
                point = createPoint(0, 0);
            } else if (i == data.length + 1) {
                point = createPoint(i, 0);
            } else {
                point = createPoint(i, data[i - 1]);
            }
            pathPoints.add(point);
        }

        createPointArrays();
    }

    private Point createPoint(float x, float y) {
        Point point = new Point();
        // Shift slightly past the side padding to line up in the middle
        point.x = (x * xFactor) + (sidePadding * 1.07f);
        // Screen y grows downward, so a larger value gives a smaller y and a higher point.
        point.y = (plotBounds.top - (y * yFactor));

        return point;
    }

    private void createPointArrays() {
        // Each point's dx, dy is a twentieth of the span between its two neighbours, or to its one
        // neighbour at the ends; neighbours at x 100 and 120 give dx 1.
        if (pathPoints.size() > 1) {
            for (int idx = 0; idx < pathPoints.size(); idx++) {
                Point actualPoint = pathPoints.get(idx);

                // Calc differentials for first and last points
                if (idx == 0) {
                    Point next = pathPoints.get(idx + 1);

                    actualPoint.dx = (next.x - actualPoint.x) / 20f;
                    actualPoint.dy = (next.y - actualPoint.y) / 20f;
                } else if (idx == pathPoints.size() - 1) {
                    Point prev = pathPoints.get(idx - 1);

                    actualPoint.dx = (actualPoint.x - prev.x) / 20f;
                    actualPoint.dy = (actualPoint.y - prev.y) / 20f;
                } else {
                    Point next = pathPoints.get(idx + 1);
                    Point prev = pathPoints.get(idx - 1);

                    actualPoint.dx = (next.x - prev.x) / 20f;
                    actualPoint.dy = (next.y - prev.y) / 20f;
                }
            }

        }

        createPaths();
    }

    /**
     * Appends to path, so callers rewind it first. Each segment's control points are the previous
     * point plus its offsets and the current point minus its own, so segments meet with matching
     * slopes.
     */
    private void createPaths() {
        for (int idx = 0; idx < pathPoints.size(); idx++) {
            Point actualPoint = pathPoints.get(idx);

            if (idx == 0) {
                path.moveTo(actualPoint.x, actualPoint.y);
            } else {
                Point prevA = pathPoints.get(idx - 1);

                path.cubicTo(prevA.x + prevA.dx, prevA.y + prevA.dy, actualPoint.x - actualPoint.dx,
                        actualPoint.y - actualPoint.dy, actualPoint.x, actualPoint.y);
            }
        }
    }

    /**
     * @param dataP The data points associate with each vertical value
     */
    public void setData(final Float[] dataP) {
        this.data = dataP;
        useTest = false;

        // A nonzero canvas width means onSizeChanged has run, so the points can be built in pixels
        // now.
        if (canvasBounds.width() != 0) {
            drawLater = false;
            this.updateXYFactors();
            this.createPointData();
            invalidate();
        } else {
            drawLater = true;
        }
    }

    public void setDataTest() {
        useTest = true;
        // Without prior activity data, size the slots for the 24 test values
        if (nSlots == 0) {
            setNSlots(24);
        }

        if (canvasBounds.width() != 0) {
            drawLater = false;
            this.updateXYFactors();
            this.createPointTestData();
            invalidate();
        } else {
            drawLater = true;
        }
    }

    private void setNSlots(final int inSlotsNum) {
        // Add two slots 1 to start and 1 to finish
        this.nSlots = inSlotsNum + 2;
    }

    /**
     * nSlots must be nonzero here; setActivityData or setDataTest sets it. sidePadding is taken
     * from the padded width, so with horizontal view padding it differs from the value
     * onSizeChanged used for plotBounds; createPoint uses this one.
     */
    private void updateXYFactors() {
        // Side padding is defined as a percentage of width
        this.sidePadding = canvasBounds.width() * PERCENT_PADDING_FOR_CHART;

        this.xFactor = plotBounds.width() / nSlots;
    }

    /**
     * Each animator drives animPercent through setAnimPercent; the rise decelerates over 800 ms.
     */
    public void animateFromZero() {
        PropertyAnimator.ofFloat(this, "animPercent", 0f, 1f).setDuration(ANIM_DURATION)
                .setInterpolator(ANIM_INTERP_DECEL).start();
    }

    public void animateToZero() {
        PropertyAnimator.ofFloat(this, "animPercent", 1f, 0f).setDuration(ANIM_DURATION)
                .setInterpolator(ANIM_INTERP_DECEL).start();
    }

    /**
     * The path sinks over 800 ms, then the whole view fades over 450 ms, starting when the sink
     * ends.
     */
    public void animateFadeOut() {
        PropertyAnimator.ofFloat(this, "animPercent", 1f, 0f).setDuration(ANIM_DURATION)
                .setInterpolator(ANIM_INTERP_DECEL).start();
        PropertyAnimator.ofFloat(this, "alpha", 1f, 0f).setDuration(ANIM_DURATION_FADE)
                .setInterpolator(ANIM_INTERP_DECEL).setStartDelay(ANIM_DURATION).start();
    }

    /**
     * The reverse order: the view fades in over 450 ms, then the path rises over 800 ms after that
     * delay.
     */
    public void animateFadeIn() {
        PropertyAnimator.ofFloat(this, "alpha", 0f, 1f).setDuration(ANIM_DURATION_FADE)
                .setInterpolator(ANIM_INTERP_DECEL).start();
        PropertyAnimator.ofFloat(this, "animPercent", 0f, 1f).setDuration(ANIM_DURATION)
                .setInterpolator(ANIM_INTERP_DECEL).setStartDelay(ANIM_DURATION_FADE).start();
    }

    // Setter for the "animPercent" property used by the animations
    private void setAnimPercent(float value) {
        this.animPercent = value;
        // postInvalidate schedules a redraw and may be called from a thread other than the UI
        // thread.
        postInvalidate();
    }

    // =========================================================
    // Inner classes
    // =========================================================

    /**
     * Small structure that keeps point coordinates and related Bezier curve control points
     *
     */
    class Point {
        /**
         * Pixel coordinates from createPoint; dx and dy are the control offsets set by
         * createPointArrays.
         */
        float x;
        float y;

        float dx, dy;

        @Override
        public String toString() {
            return x + ", " + y;
        }
    }

    /**
     * 13 sp converted to pixels through the display metrics, so it follows the user's font scale.
     */
    private final float LABEL_TEXT_SIZE = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
            13f, getResources().getDisplayMetrics());
}
