/*
 * Draws two side-by-side pseudo-3D bars: a green bar whose height follows pGreen and a gray bar
 * whose height follows pGray, both scaled by the animated display fraction pDisplay. onSizeChanged
 * works out the padded bounds, the bar width and the depth offsets, then rebuilds both outline
 * paths and the color tables. The setters and the animation entry points rebuild only the affected
 * path and then invalidate. onDraw extrudes each outline edge into a shaded side face before
 * filling the front face, drawing gray first so the green bar paints over it. Paths and colors are
 * built only in onSizeChanged, so drawing relies on a size having been set.
 */
package com.quarinia.reign.activity.dashboard.fragment.activitydetail.view.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.quarinia.reign.view.math.ViewMath;

import io.explod.android.app.view.anim.AnimConstants;
import io.explod.android.app.view.anim.PropertyAnimator;

public class DoubleBarGraphView extends View {

    /**
     * Fraction of the padded width used as the slanted width of each bar face.
     */
    private static final float BAR_WIDTH_FACTOR = 0.15f;
    // 20 degrees in radians
    private static final float ANGLE = 0.34906584f;
    private static final float ANGLE_COS = (float) Math.cos(ANGLE);
    private static final float ANGLE_SIN = (float) Math.sin(ANGLE);

    private static final int BAR_ALPHA = 0xE0000000;

    /**
     * Duration in milliseconds when both fractions are 1; the animate methods scale it by their
     * mean.
     */
    private static final long ANIM_DURATION = 750L;

    private RectF canvasBounds = new RectF();

    /**
     * Fractions of the usable height filled by each bar; 1 reaches the top of the padded area.
     */
    private float pGreen = 1.0f;
    private float pGray = 0.75f;

    /**
     * Animation multiplier applied to both bar fractions, so 0 collapses both bars and 1 shows
     * them at full value.
     */
    private float pDisplay = 1.0f;

    /**
     * Horizontal and vertical components of barWidth along the angle; they set each face's slant
     * and the up-left offset of every side face.
     */
    private float angleX;
    private float angleY;
    private float barWidth;
    private Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * One shade per outline edge index; the front face reuses the shade at the last index.
     */
    private LinearGradient[] gradientsGreen;
    private int[] colorsGray = new int[4];

    /**
     * Four-point outlines of each bar's front face, rewound and refilled in place rather than
     * reallocated.
     */
    private ViewMath.PathPoints pathGreen = new ViewMath.PathPoints(4);
    private ViewMath.PathPoints pathGray = new ViewMath.PathPoints(4);

    /**
     * Scratch path reused for every side face so that onDraw allocates no new paths.
     */
    private Path depthPath = new Path();

    public DoubleBarGraphView(final Context context) {
        super(context);
        start(context);
    }

    public DoubleBarGraphView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        start(context);
    }

    public DoubleBarGraphView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        start(context);
    }

    /**
     * Setup shared by all three constructors; bars are filled, not stroked.
     */
    private void start(final Context context) {
        barPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onSizeChanged(final int width, final int height, final int oldWidth, final int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        final float pTop = getPaddingTop();
        final float pBottom = getPaddingBottom();
        final float pLeft = getPaddingLeft();
        final float pRight = getPaddingRight();
        canvasBounds.set(pLeft, pTop, width - pRight, height - pBottom);

        // Example: a padded width of 400 gives barWidth 60, angleX about 56.4 and angleY about
        // 20.5.
        barWidth = canvasBounds.width() * BAR_WIDTH_FACTOR;
        angleX = barWidth * ANGLE_COS;
        angleY = barWidth * ANGLE_SIN;

        // Paths depend on bounds and the angle offsets, so they must be rebuilt after those values
        // are set.
        updatePaths();
        updateColors();
    }

    private void updatePaths() {
        updateGreenPath();
        updateGrayPath();
    }

    private void updateGreenPath() {
        // Green spans cx-angleX..cx and gray spans cx..cx+angleX, and the side faces reach another
        // angleX to the left; shifting by half of angleX centres the whole shape on the bounds.
        final float cx = canvasBounds.centerX() + 0.5f * angleX;
        // Raised by angleY so that green's lower-left corner, at bottom+angleY, rests on the
        // padded bottom.
        final float bottom = canvasBounds.bottom - angleY;
        // Maps p = pDisplay*pGreen linearly into height-2*angleY; with height 300, angleY 20 and p
        // 0.5, top is 150 below the padded top, and p 0 makes top equal bottom.
        final float top = canvasBounds.top + (canvasBounds.height() - 2.0f * angleY) * (1.0f - pDisplay * pGreen) + angleY;

        pathGreen.rewind();
        pathGreen.addPoint(cx, bottom);
        pathGreen.addPoint(cx - angleX, bottom + angleY);
        // Green's face slopes down to the left, the mirror of gray's upward slope to the right, so
        // the two meet on the shared edge at cx.
        pathGreen.addPoint(cx - angleX, top + angleY);
        pathGreen.addPoint(cx, top);
        pathGreen.close();
    }

    private void updateGrayPath() {
        final float cx = canvasBounds.centerX() + 0.5f * angleX;
        final float bottom = canvasBounds.bottom - angleY;
        final float top = canvasBounds.top + (canvasBounds.height() - 2.0f * angleY) * (1.0f - pDisplay * pGray) + angleY;

        pathGray.rewind();
        pathGray.addPoint(cx + angleX, bottom - angleY);
        pathGray.addPoint(cx, bottom);
        pathGray.addPoint(cx, top);
        pathGray.addPoint(cx + angleX, top - angleY);
        pathGray.close();
    }

    private void updateColors() {
        final float h = canvasBounds.height();

        gradientsGreen = new LinearGradient[4];
        for (int i = 0; i < 4; i++) {
            // Shade i sits at fraction i/4 between the two colors, so index 0 is the first color
            // and index 3 is three quarters of the way; the end color is never reached.
            final int bottom = AnimConstants.EVAL_ARGB.evaluate(i / 4.0f, 0xE0C5EA7E, 0xE076C700).intValue();
            final int top = AnimConstants.EVAL_ARGB.evaluate(i / 4.0f, 0xE0E5F767, 0xE0CDE142).intValue();
            // Gradient spans the full view height from the bottom color at y=h to the top color at
            // y=0, independent of each bar's own height.
            gradientsGreen[i] = new LinearGradient(0, h, 0, 0, bottom, top, Shader.TileMode.CLAMP);
            colorsGray[i] = AnimConstants.EVAL_ARGB.evaluate(i / 4.0f, 0xE0A5A5A5, 0xE0979797).intValue();
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // The previous frame left a green shader set, and a shader overrides setColor, so it must
        // be cleared before the gray shapes are drawn.
        barPaint.setShader(null);

        PointF[] points = pathGray.getPoints();
        int i = 0;
        int N = points.length;
        // Each edge from point i to point i+1 is pushed up-left by (angleX, angleY); the closing
        // edge from the last point back to the first gets no side face.
        for (; i < N - 1; i++) {
            final PointF pt0 = points[i];
            final PointF pt1 = points[i + 1];
            depthPath.reset();
            depthPath.moveTo(pt0.x, pt0.y);
            depthPath.lineTo(pt0.x - angleX, pt0.y - angleY);
            depthPath.lineTo(pt1.x - angleX, pt1.y - angleY);
            depthPath.lineTo(pt1.x, pt1.y);
            depthPath.close();
            barPaint.setColor(colorsGray[i]);
            canvas.drawPath(depthPath, barPaint);
        }
        // The loop leaves i at N-1, so the face takes the last shade, and the color arrays must
        // hold at least N entries.
        barPaint.setColor(colorsGray[i]);
        canvas.drawPath(pathGray, barPaint);

        // Green is drawn second so that its faces cover gray's left-pointing side faces where they
        // overlap.
        points = pathGreen.getPoints();
        N = points.length;
        for (i = 0; i < N - 1; i++) {
            final PointF pt0 = points[i];
            final PointF pt1 = points[i + 1];
            depthPath.reset();
            depthPath.moveTo(pt0.x, pt0.y);
            depthPath.lineTo(pt0.x - angleX, pt0.y - angleY);
            depthPath.lineTo(pt1.x - angleX, pt1.y - angleY);
            depthPath.lineTo(pt1.x, pt1.y);
            depthPath.close();
            barPaint.setShader(gradientsGreen[i]);
            canvas.drawPath(depthPath, barPaint);
        }
        barPaint.setShader(gradientsGreen[i]);
        canvas.drawPath(pathGreen, barPaint);
    }

    /**
     * Hidden, used internally by animateFrom/ToZero.
     *
     * @param pDisplay Percentage ranging from 0-1 indicating the animation progress.
     */
    private void setDisplayPercentage(final float pDisplay) {
        this.pDisplay = pDisplay;
        // Both paths are rebuilt because pDisplay scales both bars.
        updatePaths();
        invalidate();
    }

    public void animateFromZero() {
        // Example: pGreen 1 and pGray 0.75 give a mean of 0.875, so the duration is 656 ms.
        final float percentage = 0.5f * (pGreen + pGray);
        final long duration = (long) (ANIM_DURATION * percentage);
        PropertyAnimator.ofFloat(this, "displayPercentage", 0.0f, 1.0f)
                .setDuration(duration)
                .start();
    }

    public void animateToZero() {
        final float percentage = 0.5f * (pGreen + pGray);
        final long duration = (long) (ANIM_DURATION * percentage);
        PropertyAnimator.ofFloat(this, "displayPercentage", 1.0f, 0.0f)
                .setDuration(duration)
                .start();
    }

    /**
     * The fraction is used as given, and only the green path is rebuilt.
     */
    public void setGreenPercent(final float pGreen) {
        this.pGreen = pGreen;
        updateGreenPath();
        invalidate();
    }

    public void setGrayPercent(final float pGray) {
        this.pGray = pGray;
        updateGrayPath();
        invalidate();
    }
}
