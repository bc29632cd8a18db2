/*
 * Draws a square ring dial that is centred horizontally in the view. It has a full outer circle, a
 * full inner circle, and a partial sleep arc that starts at the top. Over the dial go a short
 * vertical gradient line at the centre and an inflated text layout, which is laid out and painted
 * by hand on each draw. `setSleepData` turns the sleep data into `sleepRingAngle` and the two time
 * texts, then requests a redraw. `onMeasure` and `onSizeChanged` record `viewHeight`, which sets
 * the dial's size in `onDraw`.
 */
package com.quarinia.reign.activity.dashboard.fragment.dashboard.view.upper.sleep;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.quarinia.reign.R;
import com.quarinia.reign.data.api.objects.SleepData;
import com.quarinia.reign.data.models.Sleep;
import com.quarinia.reign.helpers.StringHelper;
import com.quarinia.reign.view.LabeledTextView;

import org.joda.time.Duration;
import org.joda.time.Period;

public class SleepDashboardRingView2 extends View {

    public static final String TAG = SleepDashboardRingView2.class.getSimpleName();

    private Context context;

    /**
     * In `Canvas` arc angles, 0° is three o'clock and sweeps go clockwise, so 270° starts the
     * sleep arc at twelve o'clock.
     */
    private final int SLEEP_RING_START_ANGLE = 270;
    /**
     * These field initialisers run after the superclass constructor and before `init`, so
     * `getResources()` is available and the widths exist when `init` builds the paints. The values
     * are used directly as pixel sizes.
     */
    private final float OUTER_RING_WIDTH = getResources().getInteger(R.integer.sleep_outer_ring_width);
    private final float INNER_RING_WIDTH = getResources().getInteger(R.integer.sleep_inner_ring_width);
    private final float SLEEP_RING_WIDTH = getResources().getInteger(R.integer.sleep_ring_width);
    private final float VERT_LINE_WIDTH = getResources().getInteger(R.integer.sleep_vertical_line_width);
    private final float SPACE_OUTER_SLEEP = getResources().getInteger(R.integer.sleep_space_outer_sleep);
    private final float SPACE_OUTER_INNER = getResources().getInteger(R.integer.sleep_space_outer_inner);
    private final float LINE_LENGTH = getResources().getInteger(R.integer.sleep_vertical_line_height);

    private RectF outerRingRect;
    private RectF innerRingRect;
    private RectF sleepRingRect;

    private Path outerRingPath;
    private Path innerRingPath;
    private Path sleepRingPath;

    private Paint outerRingPaint;
    private Paint innerRingPaint;
    private Paint sleepRingPaint;
    private Paint verticleLinePaint;

    private LinearLayout textViewsLayout;
    private LabeledTextView lastNightSleep;
    private LabeledTextView recommendedSleep;

    /**
     * This is the sweep in degrees, from 0 to 360. It stays 0 and no arc shows until
     * `setSleepData` is given a non-null `Sleep`.
     */
    private int sleepRingAngle = 0;
    /**
     * The side length of the square the rings are fitted into, taken from the view's height.
     */
    private int viewHeight;

    public static final int MINUTES_PER_HOUR = 60;

    private static final int COLOR_APP_BG = 0xFFEBEBEB;


    public SleepDashboardRingView2(Context context) {
        super(context);
        init(context);
    }

    public SleepDashboardRingView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SleepDashboardRingView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // initialization
        if (outerRingRect == null)
            outerRingRect = new RectF();
        if (innerRingRect == null)
            innerRingRect = new RectF();
        if (sleepRingRect == null)
            sleepRingRect = new RectF();

        // Gives the layout editor preview a visible arc, since no data is set there.
        if (isInEditMode())
            sleepRingAngle = 300;

        // rings
        int padding = 0;
        // Each edge of the outer ring is inset by twice its stroke width. With `viewHeight` 200
        // and a width of 4, the rectangle spans 8 to 192 on both axes.
        outerRingRect.left = padding + (OUTER_RING_WIDTH * 2);
        outerRingRect.top = padding + (OUTER_RING_WIDTH * 2);
        outerRingRect.right = viewHeight - (OUTER_RING_WIDTH * 2);
        outerRingRect.bottom = viewHeight - (OUTER_RING_WIDTH * 2 );

        sleepRingRect.left = outerRingRect.left + SPACE_OUTER_SLEEP;
        sleepRingRect.top = outerRingRect.top + SPACE_OUTER_SLEEP;
        sleepRingRect.right = outerRingRect.right - SPACE_OUTER_SLEEP;
        sleepRingRect.bottom = outerRingRect.bottom - SPACE_OUTER_SLEEP;

        innerRingRect.left = outerRingRect.left + SPACE_OUTER_INNER;
        innerRingRect.top = outerRingRect.top +  SPACE_OUTER_INNER;
        innerRingRect.right = outerRingRect.right - SPACE_OUTER_INNER;
        innerRingRect.bottom = outerRingRect.bottom - SPACE_OUTER_INNER;

        // The paths are reused on every draw, so they are rewound first; otherwise the arcs would
        // pile up from frame to frame.
        outerRingPath.rewind();
        outerRingPath.addArc(outerRingRect, 0, 360);

        sleepRingPath.rewind();
        sleepRingPath.addArc(sleepRingRect, SLEEP_RING_START_ANGLE, sleepRingAngle);

        innerRingPath.rewind();
        innerRingPath.addArc(innerRingRect, 0, 360);

        // The rings are laid out in a `viewHeight` square at the left edge, so the canvas is
        // shifted by half the spare width. For example, a width of 400 and a height of 200 gives a
        // shift of 100. `save`/`restore` keep this shift from moving the line and the text that
        // follow.
        canvas.save();
        Log.d("viewHeight",viewHeight+"");
        canvas.translate((getWidth() - getHeight()) / 2, 0);
        canvas.drawPath(outerRingPath, outerRingPaint);
        canvas.drawPath(innerRingPath, innerRingPaint);
        canvas.drawPath(sleepRingPath, sleepRingPaint);
        canvas.restore();

        // The line runs from y=0 to `LINE_LENGTH`, which is the same span as the gradient shader,
        // so the whole fade is visible.
        canvas.drawLine(getWidth() / 2, 0, getWidth() / 2, LINE_LENGTH, verticleLinePaint);

        // create text
        drawInnerViews(canvas);
    }


    private void init(Context context) {
        this.context = context;
        // Without this, the view would be allowed to skip `onDraw`.
        setWillNotDraw(false);

        // Path objects used to draw view
        outerRingPath = new Path();
        innerRingPath = new Path();
        sleepRingPath = new Path();

        // Paint object used to style the Path objects
        outerRingPaint = new Paint();
        outerRingPaint.setColor(getResources().getColor(R.color.accent_300));
        outerRingPaint.setAntiAlias(true);
        outerRingPaint.setStyle(Paint.Style.STROKE);
        outerRingPaint.setStrokeWidth(OUTER_RING_WIDTH);

        innerRingPaint = new Paint();
        innerRingPaint.setColor(getResources().getColor(R.color.accent_300));
        innerRingPaint.setAntiAlias(true);
        innerRingPaint.setStyle(Paint.Style.STROKE);
        innerRingPaint.setStrokeWidth(INNER_RING_WIDTH);

        sleepRingPaint = new Paint();
        sleepRingPaint.setColor(getResources().getColor(R.color.primary_300));
        sleepRingPaint.setAntiAlias(true);
        sleepRingPaint.setStyle(Paint.Style.STROKE);
        sleepRingPaint.setStrokeWidth(SLEEP_RING_WIDTH);

        verticleLinePaint = new Paint();
        verticleLinePaint.setColor(Color.BLACK);
        verticleLinePaint.setAntiAlias(true);
        verticleLinePaint.setStyle(Paint.Style.STROKE);
        verticleLinePaint.setStrokeWidth(VERT_LINE_WIDTH);

        int[] colors = {
            COLOR_APP_BG,
            Color.BLACK,
            Color.BLACK,
            COLOR_APP_BG};

        // With null positions, the four colours are spaced evenly (at 0, ⅓, ⅔ and 1), so the line
        // fades in from the background colour, stays black through the middle third, then fades
        // out. `CLAMP` holds the end colours beyond y=`LINE_LENGTH`.
        Shader gradient = new LinearGradient(
            0,
            0,
            0,
            LINE_LENGTH,
            colors, null, Shader.TileMode.CLAMP);
        verticleLinePaint.setShader(gradient);


        // Inflated with no parent, the layout is never added to the view tree. It only appears
        // because `drawInnerViews` measures, lays out and draws it on each frame.
        textViewsLayout = (LinearLayout) inflate(context, R.layout.sleep_ring_inner_text, null);
        lastNightSleep = (LabeledTextView) textViewsLayout.findViewById(R.id.sleep_dial_last_night_sleep);
        recommendedSleep = (LabeledTextView) textViewsLayout.findViewById(R.id.sleep_dial_recommended_sleep);
    }

    private void drawInnerViews(Canvas canvas) {
        // The text layout is measured at exactly this view's size, so its gravity and centring are
        // worked out against the full dial area.
        textViewsLayout.measure(
            MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));

        textViewsLayout.layout(0, 0, canvas.getWidth(), canvas.getHeight());
        textViewsLayout.draw(canvas);
    }

    /**
     * `targetSleep` is always dereferenced, so it must be non-null. A null `sleep` leaves the arc
     * and the last-night text as they were and updates only the recommended text.
     */
    public void setSleepData(SleepData targetSleep, Sleep sleep) {

        int targetSleepValue = targetSleep.getIdealSleepDuration();
        // `targetSleepValue` is only ever used as a divisor, so nudging 0 up to 1 keeps the
        // percentage finite.
        if (targetSleepValue == 0) {
            Crashlytics.log(Log.WARN, TAG, "Ideal sleep was 0.");
            // just set to one for now to avoid dividing by 0
            targetSleepValue++;
        }

        if (sleep != null) {
            float lastNightSleepValue = sleep.getTotalSleepDuration();
            // The total is multiplied by 1000 into milliseconds, so it is treated as seconds.
            // Hours and minutes are then read from the period, and seconds are dropped.
            Period period = new Period((long)(lastNightSleepValue * 1000));
            int lastNightMinutes = period.getHours() * MINUTES_PER_HOUR + period.getMinutes();

            // Last-night minutes over the ideal value, capped at 1 so the arc never passes a full
            // turn. For example, 27000 s is 7 h 30 m, or 450 minutes; against 480 that gives
            // 0.9375, and the cast truncates 337.5 to a sweep of 337°.
            float percent = lastNightMinutes / (float) targetSleepValue;
            if(percent>1) percent = 1;
            sleepRingAngle = (int) (percent * 360.0f);

            if (period.getHours() > 9) {
                lastNightSleep.setTextSize(getResources().getDimensionPixelSize(R.dimen.last_night_sleep_text_size_small));
            } else {
                lastNightSleep.setTextSize(getResources().getDimensionPixelSize(R.dimen.last_night_sleep_text_size_small));
            }
            lastNightSleep.setText(period.getHours() + ":" + StringHelper.padMinutes(period.getMinutes()));
            lastNightSleep.setLabelText(getResources().getString(R.string.view_sleep_dashboard_hrs_label));

            Log.d("Last Night",lastNightMinutes+"");
        }

        // The recommended value is treated as minutes and scaled to milliseconds. The minutes
        // shown are what remains after whole hours, so 450 minutes becomes 7 hours and 450 - 420 =
        // 30, shown as 7:30.
        Duration recommendedSleepDuration = new Duration(targetSleep.getRecommendedSleepDuration() * 1000 * 60);
        int hours = (int) Math.floor(recommendedSleepDuration.getStandardHours());
        int minutes = (int) (Math.floor(recommendedSleepDuration.getStandardMinutes()) - (hours * MINUTES_PER_HOUR));


        recommendedSleep.setText(hours + ":" + StringHelper.padMinutes(minutes));
        recommendedSleep.setLabelText(getResources().getString(R.string.view_sleep_dashboard_hrs_label));
        // Redraws with the new arc; the text layout is repainted in the same pass.
        invalidate();

        Log.d("Ideal Sleep",targetSleepValue+"");

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are taken whatever the measure mode is. This view does not fall back to a
        // default size of its own.
        setMeasuredDimension(
            MeasureSpec.getSize(widthMeasureSpec),
            MeasureSpec.getSize(heightMeasureSpec));
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Log.d("onSizedChanged",w+","+h+","+oldw+","+oldh);
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps `viewHeight` in step when the size changes without a new measure pass, so the
        // rings are resized on the next draw.
        viewHeight = h;
        invalidate();
    }
}
