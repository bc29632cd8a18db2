/*
 * Draws an activity chart: on the DAY time scale, a filled area curve with a dashed goal line
 * beside two slanted 3D bars and their totals; on other scales, a legend header with two smoothed
 * line curves. onSizeChanged lays out the header band, footer band, plot areas and bar region,
 * then rebuilds the bar paths, bar colors and gradient shaders. The curve paths stay empty until
 * setData or setDataTest runs, and if either arrives before the first layout, the drawLater flag
 * defers the work to onSizeChanged. Point lists become view coordinates in createPoint, get
 * tangent deltas in createPointArrays and are joined into cubic Paths in createPaths, which onDraw
 * paints. PropertyAnimator drives animPercent, footerAnimPercent and pDisplay through private
 * setters, and drags on non-DAY scales pick a footer slot for a detail popup.
 */
package com.quarinia.reign.activity.dashboard.fragment.activitydetail.view.graph;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;

import com.quarinia.reign.R;
import com.quarinia.reign.activity.dashboard.fragment.activitydetail.view.TimeScaleSelectorView;
import com.quarinia.reign.view.fonts.JaybirdFonts;
import com.quarinia.reign.view.math.ViewMath;

import io.explod.android.app.view.anim.AnimConstants;
import io.explod.android.app.view.anim.PropertyAnimator;

import java.util.ArrayList;
import java.util.List;

/** Line graph and bar graph of the activity summary. */
public class LineChartView extends View {

    private static final int COLOR_GREEN_DARK   = 0xffadde27;
    private static final int COLOR_GREEN_LIGHT  = 0xffd4eb34;
    private static final int COLOR_GREEN_LINE = 0xffd1eb24;
    private static final int COLOR_GREEN_LINE_SHADOW = 0xffb9d01c;
    private static final int COLOR_GRAY = 0xffa5a5a5;
    private static final int COLOR_GRAY_DARK = 0xffbbbbbb;
    private static final int COLOR_GRAY_LIGHT = 0xffcecece;
    private static final int COLOR_GRAY_LINE = 0xffc8c8c8;
    private static final int COLOR_GRAY_LINE_SHADOW = 0xffa9a9a9;
    private static final int COLOR_TEXT = 0xffa5a5a5;
    private static final int COLOR_TEXT_BLACK = 0xff4d4d4d;
    private static final int COLOR_APP_BG_LIGHT = 0xffededed;
    /**
     * Interpolators for the two fade-in animations: the graph reveal accelerates and the footer
     * text settle decelerates.
     */
    private static final Interpolator ANIM_INTERP_ACCEL = AnimConstants.INTERP_ACCELERATE;
    private static final Interpolator ANIM_INTERP_DECEL = AnimConstants.INTERP_DECELERATE;
    private static final int ANIM_DURATION = 1500;
    private static final int ANIM_DURATION_FOOTER = 420;
    /**
     * Longest bar animation time; animateFromZero and animateToZero scale it by the mean of pGreen
     * and pGray.
     */
    private static final long ANIM_DURATION_BAR = 1250;

    /**
     * Fraction of the bar graph width used as barWidth, the length of the slanted depth offset;
     * angleX, derived from it, is also the horizontal width of each bar face.
     */
    private static final float BAR_WIDTH_FACTOR = 0.15f;
    /**
     * Tilt angle in radians for the bar depth; barGraph multiplies barWidth by its cosine and sine
     * to get angleX and angleY.
     */
    private static final float ANGLE = 0.34906584f;
    private static final float ANGLE_COS = (float) Math.cos(ANGLE);
    private static final float ANGLE_SIN = (float) Math.sin(ANGLE);
    /**
     * Alpha byte that updateColors ORs onto 24-bit RGB values, so every bar face color shares one
     * opacity.
     */
    private static final int BAR_ALPHA = 0xe0000000;

    /**
     * Curve outlines built by createPaths; they are rewound before each rebuild so old segments
     * are not appended to.
     */
    private Path actualPath;
    private Path suggestedPath;

    /**
     * View-space points with tangent deltas; in non-DAY scales createPaths reads both lists by the
     * same index, so they must have equal length.
     */
    private List<Point> actualPoints;
    private List<Point> suggestedPoints;

    /**
     * Reveal progress from 0 to 1; at 1 the graphs draw in their rest positions, and lower values
     * offset them or slide overlays across them.
     */
    private float animPercent = 1f;
    /**
     * Progress of the footer text drop-in, 0 to 1; at 0 the text is drawn at twice its rest
     * baseline.
     */
    private float footerAnimPercent = 1f;
    /**
     * Baseline for header text, set in header() and scaled by drawHeader during animation.
     */
    private float textY = 0f;
    private String[] textItems;

    private float[] actualData;
    private float[] suggestedData;

    /**
     * Pixels per data unit, set by updateXYFactors for the current scale and used by createPoint.
     */
    private float xFactor = 1f;
    private float yFactor = 1f;
    /**
     * X position of the vertical dashed goal line on the DAY graph.
     */
    private float activityGoalXPos = 1f;

    private Paint areaPaint;
    private Paint linePaint;
    private Paint plotOverlayPaint;
    private Paint textPaint;
    private Paint borderPaint;

    private Paint gradientLinePaint;

    private Paint headerGreenPaint;
    private Paint headerGrayPaint;

    private Paint footerOverlayPaint;

    private Paint footerTextPaint;
    private String[] footerTextItems;

    /**
     * Remembers whether random data was requested, so a deferred draw in onSizeChanged regenerates
     * the same kind of data.
     */
    private boolean useTest = false;
    /**
     * Set when data arrives while canvasBounds still has zero width, so point creation waits for
     * onSizeChanged.
     */
    private boolean drawLater = false;

    /**
     * Horizontal inset of the header, footer and plot areas: 5% of the width, recomputed on every
     * size change and again in updateXYFactors.
     */
    private float sidePadding = 1f;
    private RectF canvasBounds = new RectF();
    private RectF plotBounds = new RectF();
    private RectF headerBounds = new RectF();
    private RectF dayPlotBounds = new RectF();

    private float footerTextY = 0f;
    private RectF footerBounds = new RectF();

    /**
     * Bar fill fractions: pGreen and pGray are the data levels, and pDisplay is the animated
     * multiplier applied to both, so a bar's height is pDisplay times its level.
     */
    private float pGreen = 1.0f;
    private float pGray = 0.75f;
    private float pDisplay = 1.0f;

    /**
     * One gradient per bar face, indexed like the PathPoints of pathGreen: side faces use indices
     * up to the second to last, and the front face uses the last.
     */
    private LinearGradient[] gradientsGreen;
    /**
     * Solid gray colors per bar face, indexed the same way as gradientsGreen.
     */
    private int[] colorsGray = new int[4];
    private Paint barPaint;

    /**
     * Four-corner outlines of the front faces of the two bars, rebuilt in place by updateGreenPath
     * and updateGrayPath.
     */
    private ViewMath.PathPoints pathGreen = new ViewMath.PathPoints(4);
    private ViewMath.PathPoints pathGray = new ViewMath.PathPoints(4);
    private Paint barHeaderLinePaint;

    /**
     * Depth offset of the bars; each side face is a front edge shifted by (-angleX, -angleY).
     */
    private float angleX;
    private float angleY;
    private float barWidth;
    /**
     * Scratch path reset for every side face drawn in drawBarGraph, so no Path is allocated per
     * face.
     */
    private Path depthPath = new Path();

    private String[] footerDayText;
    private String[] footerWeekText;
    private String[] footerMonthText;
    private String[] footerYearText;

    /**
     * Selects the layout: DAY draws the area graph and bars, and every other value draws the
     * two-line graph with a header.
     */
    private TimeScaleSelectorView.TimeScale scale;

    private RectF barGraphBounds = new RectF();
    private RectF barHeaderBounds = new RectF();
    private Paint barHeaderGreenPaint;
    private Paint barHeaderGrayPaint;
    private Paint detailViewBgPaint;
    /**
     * Width of the detail popup, one seventh of the plot width; the popup is twice as tall as it
     * is wide.
     */
    private float detailViewWidth = 1f;
    private Paint detailViewGreenPaint;
    private Paint detailViewGrayPaint;
    /**
     * Center x of the detail popup; 0 means no footer slot is selected.
     */
    private float detailCenterX = 1f;
    private boolean drawDetails = false;
    private Paint detailViewTextPaint;

    private float detailTextY = 1F;
    /**
     * Totals shown above the bars, scaled by pDisplay and the bar fractions as the bars animate.
     */
    private float numActual;
    private float numSuggested;
    /**
     * True after a drag, so the following ACTION_UP inside the popup ends the drag instead of
     * hiding the popup.
     */
    private boolean isScrolling = false;

    public LineChartView(Context context) {
        super(context);
        // Every constructor funnels into start, so paints exist no matter how the view is
        // inflated.
        start(context);
    }

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        start(context);
    }

    public LineChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        start(context);
    }

    /** Creates all Paints and calls method to initialize each set of graphs. */
    private void start(Context context) {

        Resources res = getResources();
        // Header strings are read by index: 0 and 1 label the legend, 2 the goal line, and 3 and 4
        // the bar and popup captions.
        textItems = res.getStringArray(R.array.activity_detail_chart_header);

        // initHeader must run before updatePaint, which later adds shaders to the header paints it
        // creates.
        initHeader();

        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setStyle(Paint.Style.FILL);

        barHeaderLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barHeaderLinePaint.setStyle(Paint.Style.STROKE);
        barHeaderLinePaint.setStrokeWidth(1f);

        barHeaderGreenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barHeaderGreenPaint.setStyle(Paint.Style.FILL);
        barHeaderGreenPaint.setTextAlign(Paint.Align.CENTER);

        barHeaderGrayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barHeaderGrayPaint.setStyle(Paint.Style.FILL);
        barHeaderGrayPaint.setTextAlign(Paint.Align.CENTER);


        actualPoints = new ArrayList<>();
        suggestedPoints = new ArrayList<>();
        actualPath = new Path();
        suggestedPath = new Path();

        // Starts on DAY, matching footerTextItems, which initFooter sets to the day labels.
        scale = TimeScaleSelectorView.TimeScale.DAY;

        areaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        areaPaint.setStyle(Paint.Style.FILL);
        areaPaint.setColor(COLOR_GREEN_LINE);
        areaPaint.setStrokeCap(Paint.Cap.BUTT);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(COLOR_GREEN_LINE);
        linePaint.setStrokeWidth(7f);
        linePaint.setShadowLayer(1f, 0f, 6f, COLOR_GREEN_LINE_SHADOW);

        // A software layer is used because the shadow layer on linePaint and the blur mask in
        // drawDetailView are not rendered on non-text paints under hardware acceleration on many
        // Android versions.
        setLayerType(LAYER_TYPE_SOFTWARE, linePaint);

        plotOverlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        plotOverlayPaint.setStyle(Paint.Style.FILL);
        plotOverlayPaint.setStrokeCap(Paint.Cap.BUTT);
        // Fill in the background color; rectangles drawn with it hide graph parts, as in the
        // footer and the sliding reveal in drawTwoLineGraph.
        plotOverlayPaint.setColor(COLOR_APP_BG_LIGHT);

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(COLOR_TEXT);
        borderPaint.setStrokeWidth(1f);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(COLOR_TEXT);

        gradientLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gradientLinePaint.setStyle(Paint.Style.STROKE);
        gradientLinePaint.setColor(COLOR_GRAY_LINE);
        gradientLinePaint.setStrokeWidth(2f);
        // Dash of 2 px on and 4 px off for the goal line; updatePaint later replaces its color
        // with a vertical gradient shader.
        gradientLinePaint.setPathEffect(new DashPathEffect(new float[] {2f, 4f}, 0f));

        initDetailView();
        initFooter();

        // Custom fonts are skipped in edit mode, so the layout preview renders with the default
        // typeface.
        if (!isInEditMode()) { setFonts(context); }
    }

    /** Creates Paints and common values for the header. */
    private void initHeader() {

        headerGreenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        headerGreenPaint.setColor(COLOR_GREEN_DARK);
        headerGreenPaint.setStrokeCap(Paint.Cap.BUTT);
        headerGreenPaint.setStyle(Paint.Style.FILL);

        headerGrayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        headerGrayPaint.setColor(COLOR_GRAY_DARK);
        headerGrayPaint.setStrokeCap(Paint.Cap.BUTT);
        headerGrayPaint.setStyle(Paint.Style.FILL);
    }

    /** Sets up the footer Paints and common values for the line graphs. */
    private void initFooter() {

        Resources res = getResources();

        footerDayText = res.getStringArray(R.array.activity_detail_footer_day);
        footerWeekText = res.getStringArray(R.array.activity_detail_footer_week);

        // Month labels are built in code: 30 slots where only the slots at indices 0, 14 and 29
        // show the numbers 1, 15 and 30, and the rest show a dot.
        footerMonthText = new String[30];
        for (int index = 0; index < 30; index++) {
            String text;
            if (index == 0) { text = "1";
            } else if (index == 14) { text = "15";
            } else if (index == 29) { text = "30";
            } else { text = "."; }
            footerMonthText[index] = text;
        }

        footerYearText = res.getStringArray(R.array.activity_detail_footer_year);

        // Day labels are the default until updateXYFactors picks labels for the scale in use.
        footerTextItems = footerDayText;

        footerOverlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        footerOverlayPaint.setStyle(Paint.Style.FILL);
        footerOverlayPaint.setStrokeCap(Paint.Cap.BUTT);

        footerTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        footerTextPaint.setTextAlign(Paint.Align.CENTER);
        footerTextPaint.setStyle(Paint.Style.FILL);
        footerTextPaint.setColor(COLOR_TEXT);
    }

    /** Creates Paints and common values for the detail view. */
    private void initDetailView() {

        detailViewBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        detailViewBgPaint.setStyle(Paint.Style.FILL);
        // Stroke width has no effect here, because the style is FILL.
        detailViewBgPaint.setStrokeWidth(2f);

        detailViewGreenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        detailViewGreenPaint.setStyle(Paint.Style.FILL);
        detailViewGreenPaint.setTextAlign(Paint.Align.CENTER);

        detailViewGrayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        detailViewGrayPaint.setStyle(Paint.Style.FILL);
        detailViewGrayPaint.setTextAlign(Paint.Align.CENTER);
        detailViewGrayPaint.setColor(COLOR_TEXT);

        detailViewTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        detailViewTextPaint.setTextAlign(Paint.Align.CENTER);
        detailViewTextPaint.setStyle(Paint.Style.FILL);
        detailViewTextPaint.setColor(COLOR_TEXT_BLACK);
    }

    /** Sets correct font typeface for all text. */
    private void setFonts(Context context) {

        Typeface regularFont = JaybirdFonts.getFontNormal(context);
        textPaint.setTypeface(regularFont);

        Typeface boldFont = JaybirdFonts.getFontBold(context);
        footerTextPaint.setTypeface(boldFont);

        barHeaderGreenPaint.setTypeface(regularFont);
        barHeaderGrayPaint.setTypeface(regularFont);

        detailViewTextPaint.setTypeface(regularFont);
        detailViewGreenPaint.setTypeface(boldFont);
        detailViewGrayPaint.setTypeface(boldFont);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Layout order matters: footer() sets the header and footer bounds, which header() and the
        // plot bounds read, and the plot bounds feed barHeader, barGraph, updatePaths and
        // updateColors.
        super.onSizeChanged(w, h, oldw, oldh);

        float paddingTop = getPaddingTop();
        float paddingBottom = getPaddingBottom();
        float paddingLeft = getPaddingLeft();
        float paddingRight = getPaddingRight();

        // Example: w = 1000 gives sidePadding = 50, so the plot runs from paddingLeft + 50 to 1000
        // - paddingRight - 50.
        sidePadding = 0.05f * w;

        footer(w, h, paddingTop, paddingBottom, paddingLeft, paddingRight);

        header(w, h, paddingTop, paddingBottom, paddingLeft, paddingRight);

        canvasBounds.set(paddingLeft,
                paddingTop,
                w - paddingRight,
                h - paddingBottom);

        plotBounds.set(paddingLeft + sidePadding,
                paddingTop + headerBounds.bottom,
                w - paddingRight - sidePadding,
                footerBounds.top);

        // The DAY plot ends at 75% of the width, leaving the right quarter from
        // dayPlotBounds.right to canvasBounds.right for the bar header and bar graph.
        dayPlotBounds.set(paddingLeft + sidePadding,
                paddingTop + headerBounds.bottom,
                0.75f * (w - paddingRight),
                footerBounds.top);

        barHeader(paddingLeft, paddingRight);

        barGraph(paddingLeft, paddingRight);

        updatePaths();

        updateColors();

        // The popup size depends on the plot width, so its text sizes and its text baseline are
        // recomputed here on every size change.
        detailViewWidth = plotBounds.width() / 7f;
        detailViewTextPaint.setTextSize(0.07f * detailViewWidth * 2f);
        detailViewGreenPaint.setTextSize(0.22f * detailViewWidth * 2f);
        detailViewGrayPaint.setTextSize(0.22f * detailViewWidth * 2f);

        // The lowest popup text baseline sits 30% of the large text size above the plot bottom.
        detailTextY = plotBounds.bottom - (0.22f * detailViewWidth * 2.0f * 0.3f);

        // Runs the work that setData or setDataTest deferred while the view had no size; the scale
        // factors must be updated before points are created.
        if (drawLater) {

            updateXYFactors();

            if (useTest) { createPointTestData();
                float percentGray = (float) Math.random();
                setGrayPercent(percentGray);
                float percentGreen = (float) Math.random();
                setGreenPercent(percentGreen);
            } else { createPointData(); }
        }

        // Shaders depend on the bounds and on detailTextY computed above, so updatePaint must come
        // after them.
        updatePaint();

        invalidate();
    }

    /** Sets text sizes and baselines of header and footer text. Expects the header and footer bounds to be set.
     * @param w Width of View.
     * @param h Height of View.
     * @param paddingTop Top padding of View.
     * @param paddingBottom Bottom padding of View.
     * @param paddingLeft Left padding of View.
     * @param paddingRight Right padding of View. */
    private void header(int w, int h, float paddingTop, float paddingBottom, float paddingLeft, float paddingRight) {

        // Header text is a third of the header band height.
        textPaint.setTextSize(headerBounds.height() * 0.33f);

        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float fontBaseline = -fontMetrics.top;
        float fontHeight = fontMetrics.bottom - fontMetrics.top;
        // Centers the text box in the band from 0 to headerBounds.bottom; with bottom 60, font top
        // -15 and font bottom 5, the height is 20 and textY = (60 - 20) / 2 + 15 = 35.
        textY = (headerBounds.bottom - fontHeight) * 0.5f + fontBaseline;

        footerTextPaint.setTextSize(footerBounds.height() * 0.45F);

        Paint.FontMetrics footerFontMetrics = footerTextPaint.getFontMetrics();
        float footerFontBaseline = -footerFontMetrics.top;
        float footerFontHeight = footerFontMetrics.bottom - footerFontMetrics.top;
        // The same centering inside the footer band, offset by footerBounds.top because the footer
        // does not start at 0.
        footerTextY = ((footerBounds.height() - footerFontHeight) * 0.5F) + footerFontBaseline + footerBounds.top;
    }

    /** Sets bounds of header and footer.
     * @param w Width of View.
     * @param h Height of View.
     * @param paddingTop Top padding of View.
     * @param paddingBottom Bottom padding of View.
     * @param paddingLeft Left padding of View.
     * @param paddingRight Right padding of View. */
    private void footer(int w, int h, float paddingTop, float paddingBottom, float paddingLeft, float paddingRight) {

        // The header takes the top 10% of the height above the bottom padding; with h = 200 and no
        // padding it spans y 0 to 20.
        headerBounds.set(paddingLeft + sidePadding,
                paddingTop,
                w - paddingRight - sidePadding,
                (h - paddingBottom) * 0.1f);

        // The footer takes the bottom 10%; with h = 200 and no padding it spans y 180 to 200, so
        // the plot gets 20 to 180.
        footerBounds.set(paddingLeft + sidePadding,
                    (h - paddingBottom) * 0.9f,
                    w - paddingRight - sidePadding,
                    h - paddingBottom);
    }

    /** Sets bounds and text sizes of bar graph header.
     * @param paddingLeft Left padding of View.
     * @param paddingRight Right padding of View. */
    private void barHeader(float paddingLeft, float paddingRight) {

        // The bar header is a third of the DAY plot height tall, measured from the header bottom.
        float barHeaderHeight = 0.33f * dayPlotBounds.height();

        // The bar header spans the right quarter left free by dayPlotBounds.
        barHeaderBounds.set(dayPlotBounds.right,
                dayPlotBounds.top,
                canvasBounds.right,
                headerBounds.bottom + barHeaderHeight);

        barHeaderGreenPaint.setTextSize(0.35f * barHeaderBounds.height());

        barHeaderGrayPaint.setTextSize(0.35f * barHeaderBounds.height());
    }

    /** Sets bounds and bar depth of bar graph.
     * @param paddingLeft Left padding of View.
     * @param paddingRight Right padding of View. */
    private void barGraph(float paddingLeft, float paddingRight) {

        // Half the side padding is added below the footer top, so the bar bottoms extend slightly
        // into the footer band.
        float barGraphXPadding = 0.5f * sidePadding;
        float barGraphTo = footerBounds.top + barGraphXPadding;
        float barHeaderHeight = 0.33f * dayPlotBounds.height();
        // The bars start one sidePadding below the bar header, leaving a gap under its bottom
        // rule.
        float barGraphFrom = headerBounds.bottom + barHeaderHeight + sidePadding;
        barGraphBounds.set(dayPlotBounds.right,
                barGraphFrom,
                canvasBounds.right,
                barGraphTo);

        barWidth = BAR_WIDTH_FACTOR * barGraphBounds.width();
        // With barWidth 40, angleX is 40·cos(ANGLE) and angleY is 40·sin(ANGLE); bar faces are
        // angleX wide and slant by angleY.
        angleX = barWidth * ANGLE_COS;
        angleY = barWidth * ANGLE_SIN;
    }

    /** Sets gradient shaders of the paints. */
    private void updatePaint() {

        // Gradient spans for the legend dots use a third of the header height; the dots sit near
        // the header center, inside that span.
        float barHeaderHeight = 0.33f * headerBounds.height();

        int[] greenColors =
                new int[] { COLOR_GREEN_LIGHT, COLOR_GREEN_DARK };
        Shader shaderGreen = new LinearGradient(0, barHeaderHeight,
                0, 2f * barHeaderHeight,
                greenColors, null, Shader.TileMode.CLAMP);
        headerGreenPaint.setShader(shaderGreen);

        int[] grayColors =
                new int[] { COLOR_GRAY_LIGHT, COLOR_GRAY_DARK };
        Shader shaderGray = new LinearGradient(0, barHeaderHeight,
                0, 2f * barHeaderHeight,
                grayColors, null, Shader.TileMode.CLAMP);
        headerGrayPaint.setShader(shaderGray);

        // The area fill runs from light green at the top of the view to dark green at the canvas
        // bottom.
        Shader areaShader = new LinearGradient(0, 0, 0, canvasBounds.bottom,
                greenColors, null, Shader.TileMode.CLAMP);
        areaPaint.setShader(areaShader);

        // The goal line gradient runs from bottom to top, so the dashed line is transparent at the
        // footer and solid gray toward the header.
        int[] gradientGrayColors = new int[] { 0x00bbbbbb, COLOR_GRAY_DARK, COLOR_GRAY_DARK};
        Shader gradientShader = new LinearGradient(0, canvasBounds.bottom,
                0, 0, gradientGrayColors, null, Shader.TileMode.CLAMP);
        gradientLinePaint.setShader(gradientShader);

        float tmpDetailViewWidth = footerBounds.width();
        float tmpDetailViewHeight = footerBounds.height();

        int[] fadeColors = new int[]
                { 0x00ededed, COLOR_APP_BG_LIGHT, COLOR_APP_BG_LIGHT };
        // A diagonal gradient three footer widths wide; drawFooter slides it right by animPercent,
        // so its transparent edge passes over the footer text.
        Shader fadeShader = new LinearGradient(0 - tmpDetailViewWidth,
                0,
                2f * tmpDetailViewWidth,
                tmpDetailViewHeight,
                fadeColors, null, Shader.TileMode.CLAMP);
        footerOverlayPaint.setShader(fadeShader);

        int[] colors = new int[]
                { 0x00a5a5a5, COLOR_GRAY, 0x00a5a5a5 };

        // The horizontal gradient fades the bar header rules in at the center and out at both
        // ends.
        Shader barHeaderLineShader = new LinearGradient(barHeaderBounds.left,
                barHeaderBounds.top,
                barHeaderBounds.right,
                barHeaderBounds.top,
                colors, null, Shader.TileMode.CLAMP);
        barHeaderLinePaint.setShader(barHeaderLineShader);

        int[] greenHeaderHeaderColors =
                new int[] { 0xffe5f767, 0xff68b723 };
        Shader greenShader = new LinearGradient(0, barHeaderBounds.top,
                0, barHeaderBounds.top + 0.5f * barHeaderBounds.height(),
                greenHeaderHeaderColors, null, Shader.TileMode.CLAMP);
        barHeaderGreenPaint.setShader(greenShader);

        // Starts at half the bar header height measured from y 0, not from barHeaderBounds.top,
        // and reuses the transparent-to-gray colors of the goal line.
        Shader grayHeaderShader = new LinearGradient(barHeaderBounds.right,
                0f + 0.5f * barHeaderBounds.height(),
                barHeaderBounds.right,
                barHeaderBounds.bottom,
                gradientGrayColors, null, Shader.TileMode.CLAMP);
        barHeaderGrayPaint.setShader(grayHeaderShader);

        int[] detailViewColors = new int[]
                { 0xffffff, 0xFFffffff, 0xFFffffff, 0xFFffffff };

        // The popup background gradient begins two popup widths above the plot bottom, which is
        // the popup top, and ends at the canvas bottom.
        Shader detailViewShader = new LinearGradient(0f, plotBounds.bottom - (2f * detailViewWidth),
                0, canvasBounds.bottom,
                detailViewColors, null, Shader.TileMode.CLAMP);
        detailViewBgPaint.setShader(detailViewShader);

        // runwayH is the gap between the lowest popup baseline and the plot bottom; the green
        // number gradient is placed 5.2 of those gaps higher, near where drawDetailView draws the
        // green value.
        float runwayH = plotBounds.bottom - detailTextY;
        float top = detailTextY - (5.2f * runwayH);
        float bottom = top + runwayH;

        Shader greenDetailViewShader = new LinearGradient(0f, top, 0f, bottom,
                greenHeaderHeaderColors, null, Shader.TileMode.CLAMP);
        detailViewGreenPaint.setShader(greenDetailViewShader);
    }

    /** Updates paths of both bars. */
    private void updatePaths() {

        // The bars are rebuilt whenever their bounds, fractions or pDisplay change; drawBarGraph
        // only reads the finished points.
        updateGreenPath();
        updateGrayPath();
    }

    /** Creates path of the green bar. */
    private void updateGreenPath() {

        float barCenterX = barGraphBounds.centerX();
        // Both bars share the vertical edge at x, half a face width right of center; green extends
        // down-left from it and gray up-right.
        float x = barCenterX + (0.5f * angleX);
        float y = barGraphBounds.bottom - angleY;
        float maxY2 = barGraphBounds.top + angleY;
        // maxY works out to barGraphBounds.bottom - angleY, so the bar rises between maxY (empty)
        // and maxY2 (full).
        float maxY = maxY2 + ((barGraphBounds.height() - (2f * angleY)));
        float barDisplayHeight = (1f - pDisplay * pGreen);
        // With pDisplay 1 and pGreen 0.6, itemY sits 40% of the way down from maxY2, so the bar
        // shows 60% of its full height; pGreen 0 gives itemY = maxY and no height.
        float itemY = maxY2 + (barDisplayHeight * (maxY - maxY2));

        pathGreen.rewind();
        pathGreen.addPoint(x, y);
        // Corners in order: bottom of the shared edge, bottom outer, top outer, top of the shared
        // edge; drawBarGraph extrudes each consecutive pair into a side face.
        pathGreen.addPoint(x - angleX, y + angleY);
        pathGreen.addPoint(x - angleX, itemY + angleY);
        pathGreen.addPoint(x, itemY);
        pathGreen.close();
    }

    /** Creates path of the gray bar. */
    private void updateGrayPath() {

        float barCenterX = barGraphBounds.centerX();
        float x = barCenterX + (0.5f * angleX);
        float y = barGraphBounds.bottom - angleY;
        float maxY2 = barGraphBounds.top + angleY;
        float maxY = maxY2 + ((barGraphBounds.height() - (2f * angleY)));
        // Same mapping as the green bar, using pGray.
        float barDisplayHeight = (1f - pDisplay * pGray);
        float itemY = maxY2 + (barDisplayHeight * (maxY - maxY2));

        pathGray.rewind();
        // Corners in order: bottom outer, bottom of the shared edge, top of the shared edge, top
        // outer, so the gray face leans up-right from the green one.
        pathGray.addPoint(x + angleX, y - angleY);
        pathGray.addPoint(x, y);
        pathGray.addPoint(x, itemY);
        pathGray.addPoint(x + angleX, itemY - angleY);
        pathGray.close();
    }

    /** Computes the face colors of both bar graphs. */
    private void updateColors() {

        float bottom = barGraphBounds.bottom;
        gradientsGreen = new LinearGradient[4];
        // Four shades per bar, blended through AnimConstants.EVAL_ARGB at fractions 0, 0.25, 0.5
        // and 0.75, so each face gets a slightly different tone.
        for (int index = 0; index < 4; index++) {
            float thisPerc = index / 4f;

            Integer colorFrom = AnimConstants.EVAL_ARGB.evaluate(thisPerc,
                    BAR_ALPHA | 0xc5ea7e,
                    BAR_ALPHA | 0x76c700);
            Integer colorTo = AnimConstants.EVAL_ARGB.evaluate(thisPerc,
                    BAR_ALPHA | 0xe5f767,
                    BAR_ALPHA | 0xcde142);
            // Each green face gets a vertical gradient from its from-color at the bar bottom to
            // its to-color at the bar top.
            gradientsGreen[index] = new LinearGradient(0,
                    bottom,
                    0,
                    barGraphBounds.top,
                    colorFrom, colorTo, Shader.TileMode.CLAMP);

            colorFrom = AnimConstants.EVAL_ARGB.evaluate(thisPerc,
                    BAR_ALPHA | (COLOR_GRAY & 0x00ffffff),
                    BAR_ALPHA | 0x969696);
            colorsGray[index] = colorFrom;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is taken from the spec in every mode.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height;
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            // Under any mode but EXACTLY, including AT_MOST, the height is a fixed ratio of the
            // width and the spec size is ignored.
            height = (int) ((float) width * 0.13009198f);
        }
        super.setMeasuredDimension(width, height);
    }

    /**Draws Paths of both views.
     * @param canvas View's canvas. */
    @Override
    protected void onDraw(Canvas canvas) {

        if (scale == TimeScaleSelectorView.TimeScale.DAY) {
            // The footer is drawn after the area graph so its background rectangle covers any part
            // of the area path pushed below the plot during animation.
            drawOneLineGraph(canvas); drawFooter(canvas); drawBarGraph(canvas);
        } else { drawHeader(canvas); drawTwoLineGraph(canvas); drawFooter(canvas); }

        // The popup is drawn last so it sits above every graph layer.
        if (drawDetails) { drawDetailView(canvas); }
    }

    /**Draws single line graph with the activity goal line.
     * @param canvas View's canvas. */
    private void drawOneLineGraph(Canvas canvas) {

        float yOffsetFactor = 0f;

        float left = plotBounds.left;
        if (animPercent != 1f) {
            // Example: animPercent 0.25 gives yOffsetFactor 0.75, so the area is shifted down by
            // 75% of the plot height and rises as the animation finishes.
            yOffsetFactor = (100 - (animPercent* 100f)) * 0.01f;
            float yOffsetMax = plotBounds.height();
            canvas.save();
            canvas.translate(0, (yOffsetFactor * yOffsetMax));
            canvas.drawPath(actualPath, areaPaint);
            canvas.restore();
        } else { canvas.drawPath(actualPath, areaPaint); }

        // The goal line runs from the header bottom to the footer top, and its label starts lower
        // by the same animation factor.
        canvas.drawLine(activityGoalXPos,
                headerBounds.bottom, activityGoalXPos, footerBounds.top,
                gradientLinePaint); float maxTextY = (1f + yOffsetFactor) * textY;

        String text = textItems[2];
        float leftPadding = plotBounds.width() * 0.17f; float rightPadding = plotBounds.width() * 0.75f;
        // The goal label x is clamped to between 17% and 75% of the plot width; with width 400,
        // goal x 30 is drawn at 68 and goal x 350 at 300.
        float x; if (activityGoalXPos < leftPadding) { x = leftPadding; } else if (activityGoalXPos > rightPadding) {
            x = rightPadding; } else { x = activityGoalXPos; } canvas.drawText(text, x, maxTextY, textPaint);

        // Border lines sit on the left edge, the DAY plot right edge and the plot bottom.
        canvas.drawLine(left,
                headerBounds.bottom, left, footerBounds.top,
                borderPaint); canvas.drawLine(dayPlotBounds.right,
                headerBounds.bottom, dayPlotBounds.right, footerBounds.top,
                borderPaint); canvas.drawLine(left,
                footerBounds.top, dayPlotBounds.right, footerBounds.top,
                borderPaint);
    }

    /**Draws two line graph.
     * @param canvas View's canvas. */
    private void drawTwoLineGraph(Canvas canvas) {

        float left = plotBounds.left;

        // linePaint is shared by both curves, so color and shadow are set before each draw; the
        // gray suggested curve goes first, under the green actual curve.
        linePaint.setColor(COLOR_GRAY_LINE);
        linePaint.setShadowLayer(1f,
                0f, 6f, COLOR_GRAY_LINE_SHADOW);
        canvas.drawPath(suggestedPath, linePaint);

        linePaint.setColor(COLOR_GREEN_LINE);
        linePaint.setShadowLayer(1f, 0f, 6f, COLOR_GREEN_LINE_SHADOW);
        canvas.drawPath(actualPath, linePaint);

        canvas.save();
        // Reveal mask: with plot width 400 and animPercent 0.5, the background rectangle is
        // shifted 200 px right and hides the right half of both curves.
        float maxPlotXTranslate = animPercent * plotBounds.width();
        canvas.translate(maxPlotXTranslate, 0);
        canvas.drawRect(plotBounds.left, plotBounds.top, plotBounds.right, plotBounds.bottom, plotOverlayPaint);
        canvas.restore();

        canvas.drawLine(left,
                headerBounds.bottom, left, footerBounds.top,
                borderPaint);
        canvas.drawLine(plotBounds.right,
                headerBounds.bottom, plotBounds.right, footerBounds.top,
                borderPaint);
        canvas.drawLine(left,
                footerBounds.top, plotBounds.right, footerBounds.top,
                borderPaint);
    }

    /**Draws header.
     * @param canvas View's canvas. */
    private void drawHeader(Canvas canvas) {

        float left = plotBounds.left;
        float plotWidth = plotBounds.width();
        float maxHeaderY = headerBounds.centerY();

        float greenHeaderX = left + (0.03f * plotWidth);
        float circleRadius = headerBounds.height() * 0.2F;
        float yOffsetFactor = 0f;
        float maxYFactor = 0f;

        float maxTextY = textY;
        float itemY = maxHeaderY;
        if (animPercent != 1f) {
            // During the animation, the legend y values are scaled by 1 + yOffsetFactor; at
            // animPercent 0.5 a dot at y 30 is drawn at 45 and slides up to 30.
            yOffsetFactor = (100 - (animPercent * 100f)) * 0.01f;
            maxYFactor = yOffsetFactor + 1;
            maxTextY *= maxYFactor;
            itemY *= maxYFactor;
        }

        float x = left + greenHeaderX;
        canvas.drawCircle(x, itemY, circleRadius, headerGreenPaint);
        // Label offsets are measured in circle radii, 9 for the first legend entry and 11 for the
        // second.
        x = left + greenHeaderX + (9f * circleRadius);
        String text = textItems[0];
        canvas.drawText(text, x, maxTextY, textPaint);

        // The second legend entry starts 47% of the plot width to the right of the first.
        float headerMidX = left + greenHeaderX + (0.47f * plotWidth);
        x = headerMidX;
        canvas.drawCircle(x, itemY, circleRadius, headerGrayPaint);
        x = headerMidX + (11f * circleRadius);
        text = textItems[1];
        canvas.drawText(text, x, maxTextY, textPaint);
    }

    /**Draws footer.
     * @param canvas View's canvas. */
    private void drawFooter(Canvas canvas) {

        float itemX = footerBounds.left;
        // Each footer label gets an equal slot; an empty label array would divide by zero here.
        float footerItemWidth = (footerBounds.width() / footerTextItems.length);
        // Fills the footer with the background color before the labels, covering whatever the
        // graphs drew there.
        canvas.drawRect(footerBounds.left,
                footerBounds.top, footerBounds.right, footerBounds.bottom,
                plotOverlayPaint);

        float yOffsetFactor = 0f;
        if (footerAnimPercent != 1f) {
            float yOffsetMax = 100f;
            yOffsetFactor = (yOffsetMax - (footerAnimPercent * yOffsetMax)) * 0.01f;
        }

        // At footerAnimPercent 0 the labels are drawn at twice their baseline, which places them
        // below the footer; they settle at footerTextY.
        float offsetText = (1f + yOffsetFactor) * footerTextY;

        if (scale == TimeScaleSelectorView.TimeScale.DAY) {
            float x; for (int index = 0; index < footerTextItems.length; index++) { String text = footerTextItems[index];
                // The DAY labels use shrinking slot widths: with 4 labels and width 400, they sit
                // at left + 20, left + 117 and left + 220 for indices 0, 1 and 2.
                if (index == 0) { x = itemX + (0.5f * ((footerBounds.width() / footerTextItems.length) * 0.40f)); } else if (index == 1) {
                    x = itemX + ((index + 0.5f) * ((footerBounds.width() / footerTextItems.length) * 0.78f)); } else {
                    x = itemX + ((index + 0.5f) * ((footerBounds.width() / footerTextItems.length) * 0.88f)); }
                canvas.drawText(text, x, offsetText, footerTextPaint); }} else {
            for (int index = 0; index < footerTextItems.length; index++) { String text = footerTextItems[index];
                // Other scales center each label in its slot: with 7 labels and width 700, index 2
                // is at left + 250.
                float x = itemX + ((index + 0.5f) * footerItemWidth);
                canvas.drawText(text, x, offsetText, footerTextPaint); }}

        canvas.save();
        // The fading overlay slides right by animPercent times the footer width, revealing the
        // labels from left to right.
        float percent = animPercent * footerBounds.width();
        canvas.translate(percent, 0);
        canvas.drawRect(itemX, footerBounds.top, footerBounds.right, footerBounds.bottom, footerOverlayPaint);
        canvas.restore();
    }

    /**Draws bar graph.
     * @param canvas View's canvas. */
    private void drawBarGraph(Canvas canvas) {

        drawBarGraphHeader(canvas);

        // The gray faces use solid colors, so any green gradient left on the shared paint from the
        // last draw is cleared first.
        barPaint.setShader(null);
        PointF[] points = pathGray.getPoints();
        // For each pair of adjacent front corners, builds a side face by shifting the pair by
        // (-angleX, -angleY); after the loop, index points at the last entry, whose color fills
        // the front face.
        int index; int N; for (index = 0, N = points.length; index < N - 1; index++) { PointF pt0 = points[index];
            PointF pt1 = points[index + 1]; depthPath.reset();
            depthPath.moveTo(pt0.x, pt0.y);
            depthPath.lineTo(pt0.x - angleX,
                    pt0.y - angleY);
            depthPath.lineTo(pt1.x - angleX,
                    pt1.y - angleY);
            depthPath.lineTo(pt1.x, pt1.y);
            depthPath.close();
            barPaint.setColor(colorsGray[index]);
            canvas.drawPath(depthPath, barPaint); }
        barPaint.setColor(colorsGray[index]);
        canvas.drawPath(pathGray, barPaint);

        points = pathGreen.getPoints();
        // Same extrusion for the green bar, but with gradient shaders; it is drawn after gray so
        // it overlaps the shared edge.
        for (index = 0, N = points.length; index < N - 1; index++) { PointF pt0 = points[index];
            PointF pt1 = points[index + 1]; depthPath.reset();
            depthPath.moveTo(pt0.x, pt0.y);
            depthPath.lineTo(pt0.x - angleX, pt0.y - angleY);
            depthPath.lineTo(pt1.x - angleX, pt1.y - angleY);
            depthPath.lineTo(pt1.x, pt1.y);
            depthPath.close();
            barPaint.setShader(gradientsGreen[index]);
            canvas.drawPath(depthPath, barPaint); }
        barPaint.setShader(gradientsGreen[index]);
        canvas.drawPath(pathGreen, barPaint);
    }

    /**Draws nums and text of header.
     * @param canvas View's canvas. */
    private void drawBarGraphHeader(Canvas canvas) {

        float headerCenterX = barHeaderBounds.centerX();
        float paddingY = (barHeaderBounds.height() * 0.05f);
        float textHeight = (barHeaderBounds.height() * 0.3f * 0.5f);
        float numbersHeight = (barHeaderBounds.height() * 0.7f * 0.5f);

        // The totals grow with the bars: numActual 2000 with pGreen 0.5 and pDisplay 1 shows 1000.
        float scaledActual = (pDisplay * pGreen);
        float greenNumValue = numActual * scaledActual;
        float scaledSuggested = (pDisplay * pGray);
        float grayNumValue = numSuggested * scaledSuggested;

        // %.0f rounds to whole numbers and uses the default locale.
        String greenNum = String.format("%.0f", greenNumValue);
        String grayNum = String.format("%.0f", grayNumValue);

        String text = textItems[3];
        float x = headerCenterX;
        // Four rows stack downward: caption, green number, caption, gray number, each advancing by
        // the row height minus padding.
        float y = barHeaderBounds.top + (textHeight * 0.5f) + paddingY;
        canvas.drawText(text, x, y, textPaint);

        text = greenNum;
        y += (numbersHeight - paddingY);
        canvas.drawText(text, x, y, barHeaderGreenPaint);

        text = textItems[4];
        y += (textHeight + paddingY);
        canvas.drawText(text, x, y, textPaint);

        text = grayNum;
        y += (numbersHeight - paddingY);
        canvas.drawText(text, x, y, barHeaderGrayPaint);

        canvas.drawLine(barHeaderBounds.left,
                barHeaderBounds.top, barHeaderBounds.right, barHeaderBounds.top,
                barHeaderLinePaint);
        // The bottom rule is drawn 1 px above the bounds so the stroke is not clipped at the edge.
        canvas.drawLine(barHeaderBounds.left,
                barHeaderBounds.bottom - 1f, barHeaderBounds.right, barHeaderBounds.bottom - 1f,
                barHeaderLinePaint);
    }

    /**Draws detail view.
     * @param canvas View's canvas. */
    private void drawDetailView(Canvas canvas) {

        float detailViewHeight = detailViewWidth * 2f;
        // The popup is one detailViewWidth wide and twice as tall, centered on detailCenterX and
        // resting on the plot bottom.
        float left = detailCenterX - (detailViewWidth * 0.5f);
        float top = plotBounds.bottom - detailViewHeight;
        float right = left + detailViewWidth;
        float bottom = plotBounds.bottom + 0f;
        float lineWidth = 5f;
        int color = 0xffd0d0d0;

        Paint detailLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        detailLinePaint.setStyle(Paint.Style.STROKE);
        detailLinePaint.setStrokeWidth(lineWidth);
        detailLinePaint.setColor(color);

        // The blurred strokes, drawn before the opaque background, show only where the blur spills
        // past the edges, which looks like a soft shadow around the popup.
        BlurMaskFilter maskFilter = new BlurMaskFilter(lineWidth, BlurMaskFilter.Blur.NORMAL);
        detailLinePaint.setMaskFilter(maskFilter);

        canvas.drawLine(left, bottom, left, top + (0.25f * detailViewHeight), detailLinePaint);
        canvas.drawLine(right, bottom, right, top + (0.25f * detailViewHeight), detailLinePaint);
        canvas.drawLine(left, bottom, right, bottom, detailLinePaint);

        // Two strokes and the triangle below form a pointer 20 px deep under the popup center.
        canvas.drawLine(detailCenterX, bottom + 20f, detailCenterX - (detailViewWidth * 0.25f), bottom, detailLinePaint);
        canvas.drawLine(detailCenterX, bottom + 20f, detailCenterX + (detailViewWidth * 0.25f), bottom, detailLinePaint);

        canvas.drawRect(left, top, right, bottom, detailViewBgPaint);

        Path trianglePath = new Path();
        trianglePath.moveTo(detailCenterX, bottom + 20f);
        trianglePath.lineTo(detailCenterX - (detailViewWidth * 0.25f), bottom);
        trianglePath.lineTo(detailCenterX + (detailViewWidth * 0.25f), bottom);
        trianglePath.close();
        canvas.drawPath(trianglePath, detailViewBgPaint);

        float nums1Line = detailViewTextPaint.getTextSize();
        float nums2Line = detailViewGrayPaint.getTextSize() * 0.90f;

        float numMax = 4000f;
        float numMin = 400f;
        // The displayed numbers are random values from 400 to 4400, drawn fresh on every onDraw.
        float actScore = (float) (Math.random() * numMax) + numMin;
        float sugScore = (float) (Math.random() * numMax) + numMin;

        String bottomLabel = String.format("%.0f", sugScore);
        String topText = String.format("%.0f", actScore);

        String xText = textItems[3];
        String yText = textItems[4];

        // Text stacks upward from detailTextY: gray number, caption, green number, caption, a
        // divider line and a fixed header string.
        float y = detailTextY;
        float x = detailCenterX;
        canvas.drawText(bottomLabel, x, y, detailViewGrayPaint);

        y -= nums2Line;
        canvas.drawText(yText, x, y, detailViewTextPaint);

        y -= nums1Line;
        canvas.drawText(topText, x, y, detailViewGreenPaint);

        y -= nums2Line;
        canvas.drawText(xText, x, y, detailViewTextPaint);

        y -= nums1Line;
        canvas.drawLine(left, y, right, y, borderPaint);

        String headerText = "APR 9, 2014";

        y -= nums1Line;
        canvas.drawText(headerText, x, y, detailViewTextPaint);
    }

    /**Clears paths and points and checks time scale. */
    private void createPointData() {

        // Clears both point lists and rewinds both paths, so the rebuild does not append to the
        // old curves.
        actualPoints.clear();
        suggestedPoints.clear();
        actualPath.rewind();
        suggestedPath.rewind();

        // Every scale takes the same branch, which rebuilds deltas and paths from the points
        // present in actualPoints.
        switch (scale) {

            case DAY:
            default:

                createPointArrays();
                return;
        }
    }

    /** Generates test data and checks time scale. */
    private void createPointTestData() {

        actualPoints.clear();
        suggestedPoints.clear();
        actualPath.rewind();
        suggestedPath.rewind();

        float numMax = 5000f;
        float numMin = 800f;
        // Random totals for the bar header, from 800 to 5800.
        numActual = (float) (Math.random() * numMax) + numMin;
        numSuggested = (float) (Math.random() * numMax) + numMin;

        int index;
        float random;
        Point actualPtX = null;
        Point suggestedPt = null;

        switch (scale) {

            case DAY:

                float graphWidth = dayPlotBounds.width();
                // The goal line is placed at a random x within the DAY plot width, offset by the
                // side padding.
                activityGoalXPos = sidePadding + (float) (Math.random() * graphWidth);

                actualData = new float[24];

                for (index = 0; index < 24; index++) {
                    actualData[index] = (float) (Math.random() * 18);
                }

                // 26 points for 24 hourly values: the first and last are pinned at 0, so the
                // filled area starts and ends on the plot baseline.
                for (index = 0; index < 26; index++) {

                    if (index == 0) {

                        actualPtX = createPoint(0, 0);

                    } else if (index == 25) {

                        actualPtX = createPoint(index, 0);

                    } else {

                        random = actualData[index - 1];
                        actualPtX = createPoint(index, random);
                    }

                    actualPoints.add(actualPtX);
                }

                break;

            case WEEK:

                actualData = new float[7];
                suggestedData = new float[7];

                for (index = 0; index < 7; index++) {

                    random = (float) (Math.random() * 14);
                    actualData[index] = random + 4f;
                    random = (float) (Math.random() * 14);
                    suggestedData[index] = random + 4f;
                }

                // 9 points for 7 values: index 0 repeats the first value, indices 1 to 7 take
                // values 0 to 6, and index 8 drops to 20% of the last value, so the curve tails
                // down at the right edge.
                for (index = 0; index < 9; index++) {

                    if (index == 0) {

                        actualPtX = createPoint(index, actualData[index]);
                        suggestedPt = createPoint(index, suggestedData[index]);

                    } else if (index == 8) {

                        actualPtX = createPoint(index, 0.2f * (actualData[index - 2]));
                        suggestedPt = createPoint(index, 0.2f * (suggestedData[index - 2]));

                    } else {

                        actualPtX = createPoint(index, actualData[index - 1]);
                        suggestedPt = createPoint(index, suggestedData[index - 1]);
                    }

                    actualPoints.add(actualPtX);
                    suggestedPoints.add(suggestedPt);
                }

                break;

            case MONTH:

                actualData = new float[30];
                suggestedData = new float[30];

                for (index = 0; index < 30; index++) {

                    random = (float) (Math.random() * 14);
                    actualData[index] = random + 4f;
                    random = (float) (Math.random() * 14);
                    suggestedData[index] = random + 4f;
                }

                // Same layout as the week branch: 32 points for 30 values, with the first repeated
                // and the tail at 20% of the last.
                for (index = 0; index < 32; index++) {

                    if (index == 0) {

                        actualPtX = createPoint(index, actualData[index]);
                        suggestedPt = createPoint(index, suggestedData[index]);

                    } else if (index == 31) {

                        actualPtX = createPoint(index, 0.2f * (actualData[index - 2]));
                        suggestedPt = createPoint(index, 0.2f * (suggestedData[index - 2]));


                    } else {

                        actualPtX = createPoint(index, actualData[index - 1]);
                        suggestedPt = createPoint(index, suggestedData[index - 1]);
                    }

                    actualPoints.add(actualPtX);
                    suggestedPoints.add(suggestedPt);
                }

                break;

            default:

                // Any other scale uses 12 values and 14 points, with the same padding at both
                // ends.
                actualData = new float[12];
                suggestedData = new float[12];

                for (int i = 0; i < 12; i++) {

                    random = (float) (Math.random() * 14);
                    actualData[i] = random + 4.0f;
                    random = (float) (Math.random() * 14);
                    suggestedData[i] = random + 4.0f;
                }

                for (int i = 0; i < 14; i++) {

                    if (i == 0) {

                        actualPtX = createPoint(i, actualData[i]);
                        suggestedPt = createPoint(i, suggestedData[i]);

                    } else if (i == 13) {

                        actualPtX = createPoint(i, 0.2f * (actualData[i - 2]));
                        suggestedPt = createPoint(i, 0.2f * (suggestedData[i - 2]));


                    } else {

                        actualPtX = createPoint(i, actualData[i - 1]);
                        suggestedPt = createPoint(i, suggestedData[i - 1]);
                    }

                    actualPoints.add(actualPtX);
                    suggestedPoints.add(suggestedPt);
                }
        }

        createPointArrays();
    }

    /** Creates a point in view coordinates from data coordinates.
     * @param x X in data units.
     * @param y Y in data units.
     * @return point Point in view coordinates. */
    private Point createPoint(float x, float y) {

        Point point = new Point();
        // Data x is scaled by xFactor and shifted right by 1.07 side paddings; with xFactor 10 and
        // sidePadding 20, x = 3 maps to 51.4.
        point.x = (xFactor * x) + (sidePadding * 1.07f);
        // Screen y grows downward, so a larger value is subtracted further from the footer top,
        // and a value of 0 sits on it.
        point.y = footerBounds.top - (yFactor * y);
        return point;
    }

    /** Computes curve control deltas for the actual and suggested points and creates paths. */
    private void createPointArrays() {

        // At least two points are needed, because each delta reads a neighbor.
        if (actualPoints.size() > 1) {

            int index;
            Point prevPt;
            Point nextPt;
            Point thisPt;
            for (index = 0; index < actualPoints.size(); index++) {

                thisPt = actualPoints.get(index);

                if (index == 0) {

                    nextPt = actualPoints.get(index + 1);
                    // Endpoints use a one-sided difference, and interior points use the difference
                    // between their two neighbors; all deltas are divided by 5. Example: neighbors
                    // at x 10 and 30 give dx 4.
                    thisPt.dx = (nextPt.x - thisPt.x) / 5f;
                    thisPt.dy = (nextPt.y - thisPt.y) / 5f;

                } else if (index == actualPoints.size() - 1) {

                    prevPt = actualPoints.get(index - 1);
                    thisPt.dx = (thisPt.x - prevPt.x) / 5f;
                    thisPt.dy = (thisPt.y - prevPt.y) / 5f;

                } else {

                    nextPt = actualPoints.get(index + 1);
                    prevPt = actualPoints.get(index - 1);
                    thisPt.dx = (nextPt.x - prevPt.x) / 5f;
                    thisPt.dy = (nextPt.y - prevPt.y) / 5f;
                }
            }
        }

        // Suggested points are only drawn on non-DAY scales, so their deltas are skipped on DAY.
        if (scale != TimeScaleSelectorView.TimeScale.DAY) {

            if (suggestedPoints.size() > 1) {

                int index;
                Point prevPt;
                Point nextPt;
                Point thisPt;
                for (index = 0; index < suggestedPoints.size(); index++) {

                    thisPt = suggestedPoints.get(index);

                    if (index == 0) {

                        nextPt = suggestedPoints.get(index + 1);
                        thisPt.dx = (nextPt.x - thisPt.x) / 5f;
                        thisPt.dy = (nextPt.y - thisPt.y) / 5f;

                    } else if (index == suggestedPoints.size() - 1) {

                        prevPt = suggestedPoints.get(index - 1);
                        thisPt.dx = (thisPt.x - prevPt.x) / 5f;
                        thisPt.dy = (thisPt.y - prevPt.y) / 5f;

                    } else {

                        nextPt = suggestedPoints.get(index + 1);
                        prevPt = suggestedPoints.get(index - 1);
                        thisPt.dx = (nextPt.x - prevPt.x) / 5f;
                        thisPt.dy = (nextPt.y - prevPt.y) / 5f;
                    }
                }
            }
        }

        createPaths();
    }

    /** Creates the curved paths of the line graphs. */
    private void createPaths() {

        Point currentPts;
        Point previousPts;
        if (scale == TimeScaleSelectorView.TimeScale.DAY) {

            for (int index = 0; index < actualPoints.size(); index++) {

                currentPts = actualPoints.get(index);
                if (index == 0) {

                    actualPath.moveTo(currentPts.x,
                            currentPts.y);

                } else {

                    previousPts = actualPoints.get(index - 1);
                    // Each segment is a cubic whose first control point leaves the previous point
                    // along its delta and whose second arrives at the current point against its
                    // own, which gives smooth joins.
                    actualPath.cubicTo(previousPts.x + previousPts.dx,
                            previousPts.y + previousPts.dy,
                            currentPts.x - currentPts.dx,
                            currentPts.y - currentPts.dy,
                            currentPts.x,
                            currentPts.y);
                }
            }

        } else {

            Point thisSugg;
            for (int index = 0; index < actualPoints.size(); index++) {

                currentPts = actualPoints.get(index);
                // Reads suggestedPoints with the actual index, so a shorter suggested list would
                // throw here.
                thisSugg = suggestedPoints.get(index);
                if (index == 0) {

                    actualPath.moveTo(currentPts.x,
                            currentPts.y);

                    suggestedPath.moveTo(thisSugg.x,
                            thisSugg.y);

                } else {

                    previousPts = actualPoints.get(index - 1);
                    actualPath.cubicTo(previousPts.x + previousPts.dx,
                            previousPts.y + previousPts.dy,
                            currentPts.x - currentPts.dx,
                            currentPts.y - currentPts.dy,
                            currentPts.x,
                            currentPts.y);

                    previousPts = suggestedPoints.get(index - 1);
                    suggestedPath.cubicTo(previousPts.x + previousPts.dx,
                            previousPts.y + previousPts.dy,
                            thisSugg.x - thisSugg.dx,
                            thisSugg.y - thisSugg.dy,
                            thisSugg.x,
                            thisSugg.y);
                }
            }
        }
    }

    /** Sets data of each line graph.
     * @param actual data for actual line graph.
     * @param suggested data for suggested line graph
     * @param scale time scale of the data */
    public void setData(float[] actual, float[] suggested, TimeScaleSelectorView.TimeScale scale) {

        this.actualData = actual;
        this.suggestedData = suggested;
        // Changing the scale affects updateXYFactors, point creation and which layout onDraw uses.
        this.scale = scale;
        useTest = false;
        // Any open popup is hidden, since its slot may not exist in the new data.
        drawDetails = false;

        // A zero canvas width means onSizeChanged has not run yet, so the bounds and factors are
        // unknown and the work is deferred via drawLater.
        if (canvasBounds.width() != 0f) {

            drawLater = false;
            updateXYFactors();
            createPointData();
            invalidate();

        } else {

            drawLater = true;
        }
    }

    /** Draws random test data of the line graphs and sets random green and gray bar amounts. */
    public void setDataTest(TimeScaleSelectorView.TimeScale scale) {

        this.scale = scale;
        // Sets useTest so a deferred run in onSizeChanged also creates random data and random bar
        // fractions.
        useTest = true;
        drawDetails = false;

        if (canvasBounds.width() != 0f) {

            drawLater = false;
            updateXYFactors();
            createPointTestData();
            float percentGray = (float) Math.random();
            setGrayPercent(percentGray);
            float percentGreen = (float) Math.random();
            setGreenPercent(percentGreen);
            invalidate();

        } else {

            drawLater = true;
        }
    }

    /** Sets the scale factors and footer text for the current time scale. */
    private void updateXYFactors() {

        // Recomputes the padding from the padded canvas width, which can differ slightly from the
        // value set in onSizeChanged.
        sidePadding = canvasBounds.width() * 0.05f;

        switch (scale) {
            case DAY:
                // The divisor matches the last point index plus one: the 26 DAY points span 0 to
                // 25, so the last lands at 25/26 of the DAY plot width before the side offset.
                xFactor = dayPlotBounds.width() / 26f;
                yFactor = canvasBounds.height() / 24f;
                footerTextItems = footerDayText;
                break;

            case WEEK:
                // With 9 points at indices 0 to 8, the last point lands at 8 × xFactor, the full
                // canvas width before the side offset.
                xFactor = canvasBounds.width() / 8f;
                // Every scale maps 24 data units to the canvas height; the random values stay
                // below 18, so the curves stay under the header.
                yFactor = canvasBounds.height() / 24f;
                footerTextItems = footerWeekText;
                break;

            case MONTH:
                xFactor = canvasBounds.width() / 32f;
                yFactor = canvasBounds.height() / 24f;
                footerTextItems = footerMonthText;
                break;

            default:
                xFactor = canvasBounds.width() / 13f;
                yFactor = canvasBounds.height() / 24f;
                footerTextItems = footerYearText;
                break;
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean result = true;
        // Touch is ignored on DAY and when the view is disabled; returning false lets the parent
        // handle the gesture.
        boolean disableTouch = !isEnabled() || (scale == TimeScaleSelectorView.TimeScale.DAY);
        if (disableTouch) {

            result = false;

        } else {

            switch (event.getAction()) {

                case MotionEvent.ACTION_MOVE:
                    if (getParent() != null) {
                        // Stops a scrolling parent from taking over the drag, so moving the finger
                        // keeps updating the popup.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    isScrolling = true;
                    scrollDetailView(event.getX(), true);
                    break;


                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Release or cancel ends the gesture; scrollDetailView then either ends the
                    // drag, hides the popup on a tap inside it, or selects a slot.
                    scrollDetailView(event.getX(), false);
                    break;
            }
        }

        // Returning true for every other action, including ACTION_DOWN, keeps the following move
        // and up events coming to this view.
        return result;
    }

    /**Shows, moves or hides the detail view for a touch position.
     * @param xPosition Touch x position.
     * @param fromMove Whether the touch is a move event. */
    private void scrollDetailView(float xPosition, boolean fromMove) {

        // Slots match drawFooter's equal-width layout for non-DAY scales: footer width divided by
        // the label count.
        float footerItemWidth = footerBounds.width() / footerTextItems.length;
        float detailViewLeft = detailCenterX - (footerItemWidth * 0.5f);
        float detailViewRight = detailViewLeft + footerItemWidth;

        // A touch inside the visible popup's slot either does nothing while dragging, ends a drag
        // on release, or hides the popup on a tap.
        if (xPosition > detailViewLeft && xPosition < detailViewRight && drawDetails) {

            if (fromMove) {

                //no-op to skip invalidate;

            } else {

                if (isScrolling) {

                    isScrolling = false;
                } else {

                    drawDetails = false;
                    invalidate();
                }
            }

        } else {

            float leftX = footerBounds.left;
            float adjustedWidth = footerItemWidth * 0.5f;
            detailCenterX = 0f;
            for (int index = 0; index < footerTextItems.length; index++) {

                // Finds the slot whose center ±half width contains the touch: with footer left 20
                // and slot width 100, x = 275 falls in index 2, centered at 270.
                float currentX = leftX + ((index + 0.5f) * footerItemWidth);
                boolean isTouched = (xPosition > currentX - adjustedWidth &&
                        xPosition < currentX + adjustedWidth);
                if (isTouched) {

                    detailCenterX = currentX;
                    break;
                }
            }

            drawDetails = false;

            // Slot centers are positive when the footer starts at x ≥ 0, so 0 reliably means no
            // slot was hit.
            if (detailCenterX != 0f) {

                drawDetails = true;
            }

            invalidate();
        }
    }


    /** Animates the graphs and footer into view. */
    public void animateFadeIn() {

        // The property names passed to PropertyAnimator match the private setters setAnimPercent,
        // setFooterAnimPercent and setDisplayPercentage.
        PropertyAnimator.ofFloat(this, "animPercent", 0, 1)
                .setDuration(ANIM_DURATION)
                .setInterpolator(ANIM_INTERP_ACCEL)
                .start();

        PropertyAnimator.ofFloat(this, "footerAnimPercent", 0, 1)
                .setDuration(ANIM_DURATION_FOOTER)
                .setInterpolator(ANIM_INTERP_DECEL)
                .start();

        animateFromZero();
    }

    private void setAnimPercent(float percent) {

        animPercent = percent;
        // postInvalidate allows the redraw request to come from any thread the animator calls on.
        postInvalidate();
    }

    private void setFooterAnimPercent(float percent) {

        // Does not request a redraw itself; during animateFadeIn the longer animPercent animation
        // triggers the redraws that show this value.
        footerAnimPercent = percent;
    }

    private void setDisplayPercentage(float percent) {

        pDisplay = percent;
        // pDisplay scales both bars, so both paths are rebuilt.
        updatePaths();
        invalidate();
    }

    /** Animates bars growing from zero. */
    public void animateFromZero() {
        // The duration scales with the average fill: fractions 0.6 and 0.4 give 0.5 × 1250 = 625;
        // empty bars give 0.
        float percent = (pGreen + pGray) * 0.5f;
        long duration = (long) (ANIM_DURATION_BAR * percent);
        PropertyAnimator.ofFloat(this, "displayPercentage", 0.0f, 1.0f).setDuration(duration).start();
    }

    /** Animates bars shrinking to zero. */
    public void animateToZero() {
        float percent = (pGreen + pGray) * 0.5f;
        long duration = (long) (ANIM_DURATION_BAR * percent);
        PropertyAnimator.ofFloat(this, "displayPercentage", 1.0f, 0.0f).setDuration(duration).start();
    }

    /** Sets green bar graph to respective amount.
     * @param percent Fraction of the bar height. */
    public void setGreenPercent(float percent) {

        // Expected from 0 to 1: 0 leaves the bar flat at its base, and 1 raises its top to
        // barGraphBounds.top + angleY.
        pGreen = percent;
        updateGreenPath();
        invalidate();
    }

    /** Sets gray bar graph to respective amount.
     * @param percentage Fraction of the bar height. */
    public void setGrayPercent(float percentage) {

        pGray = percentage;
        updateGrayPath();
        invalidate();
    }

    /** A point of a line graph with its curve control deltas. */
    class Point {

        float x;
        float y;
        float dx;
        float dy;

        @Override
        public String toString() {

            return "" + x + ", " + y;
        }
    }
}
