/*
 * Geometry and drawing helpers for custom views: they place a square rect by radius, draw circular
 * arcs built from quadratic curve segments, record the vertices of a polyline Path, and measure
 * text to test whether it fits along an arc. drawCorrectedArc clears the caller's reusable Path,
 * fills it through correctedArcTo and then draws it. StringInfo must be measured with a Paint
 * before canFitArc gives a meaningful answer.
 */
package com.quarinia.reign.view.math;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * This is a collection of random maths and helper methods.
 */

public class ViewMath
{

// =========================================================================
// Methods
// =========================================================================
    public static void rectByRadius(RectF rect, float radius)
    {
        // Uses the rect's current width and height, so the square is centered on (width/2,
        // height/2) from the origin, not from the rect's left/top.
        rectByRadius(rect,
                rect.width(),
                rect.height(),
                radius);
    }

    public static void rectByRadius(RectF rect, float initialWidth, float initialHeight, float radius)
    {
        // Example: width 200, height 100 and radius 30 give (70, 20, 130, 80).
        initialWidth *= 0.5f;
        initialHeight *= 0.5f;
        rect.set(
                initialWidth - radius,
                initialHeight - radius,
                initialWidth + radius,
                initialHeight + radius);
    }

    public static void drawCorrectedArc(Canvas canvas, RectF bounds, Path path, Paint paint, float radius, float startAngle, float angleSweep)
    {
        drawCorrectedArc(canvas,
                bounds.centerX(),
                bounds.centerY(),
                path,
                paint,
                radius,
                startAngle,
                angleSweep);
    }

    public static void drawCorrectedArc(Canvas canvas, float cx, float cy, Path path, Paint paint, float radius, float startAngle, float angleSweep)
    {
        // Clearing first means the reused Path holds only this arc when drawn.
        path.reset();
        // Angles are in degrees; the end angle is start plus sweep, drawn clockwise.
        correctedArcTo(path, cx, cy, radius, startAngle, startAngle + angleSweep, false);
        
        // Finally, draw it
        canvas.drawPath(path, paint);
    }

    public static void correctedArcTo(Path path, float cx, float cy, float radius, float startAngle, float endAngle, boolean anticlockwise)
    {
        float sweep;
        
        // Sort out the start and end degree
        startAngle = (float) (Math.PI * startAngle / 180);
        endAngle = (float) (Math.PI * endAngle / 180);
        
        // This correct angle after 360 degree and less than 0
        float tau = (float) (2 * Math.PI);
        // A clockwise span of a full turn or more is clamped to exactly one circle; the
        // anticlockwise branch mirrors this with a negative sweep.
        if (!anticlockwise && endAngle - startAngle >= tau)
        {
        	sweep = tau;
        }
        else if (anticlockwise && startAngle - endAngle >= tau)
        {
        	sweep = -tau;
        }
        else
        {
        	float delta = endAngle - startAngle;
            // Reduces delta into [0, tau); e.g. start 0°, end -90° gives delta -π/2 and sweep
            // 3π/2. A nonzero delta that is an exact multiple of tau becomes a full circle instead
            // of zero.
            sweep = (float) (delta - tau * Math.floor(delta / tau));
            if (Math.abs(delta) > 0.000000000001 && sweep < 0.000000000001)
            {
            	sweep = tau;
            }
            // Anticlockwise arcs take the complementary negative sweep, e.g. 3π/2 becomes -π/2.
            if (anticlockwise && sweep > 0)
            {
            	sweep -= tau;
            }
        }
        
        // Transform radius to equivalent curvepoint radius
        int n = (int) Math.ceil(Math.abs(sweep) / (Math.PI / 2));
        // At least one segment per started quarter turn, and at least ceil(sqrt(radius)); e.g.
        // sweep π with radius 100 gives max(2, 10) = 10 segments.
        n = (int) Math.ceil(Math.max(n, Math.sqrt(radius)));
        // The factor 2 - cos(half segment angle) pushes the control point outward so each
        // quadratic curve bulges toward the circle instead of cutting inside it.
        final double m = 2.0 - Math.cos(sweep / (n * 2));
        float cpR = (float) (m * radius);
        
        // Go through and build the curve
        float currPointAngle = startAngle;
        // The control point sits half a segment ahead and the end point a full segment ahead. Only
        // the control point uses cpR; the end point and the starting moveTo use radius.
        float currPoint1Angle = startAngle + sweep / n / 2;
        float currPoint2Angle = startAngle + sweep / n;
        path.moveTo(
            (float) (cx + radius * Math.cos(currPointAngle)),
            (float) (cy + radius * Math.sin(currPointAngle)));
        // Both angles advance one segment per pass, so after n passes the curve ends at startAngle
        // + sweep.
        for (int i = 0; i < n; i++)
        {
            path.quadTo(
                (float) (cx + cpR * Math.cos(currPoint1Angle)),
                (float) (cy + cpR * Math.sin(currPoint1Angle)),
                (float) (cx + radius * Math.cos(currPoint2Angle)),
                (float) (cy + radius * Math.sin(currPoint2Angle)));
                
            currPoint1Angle += sweep / n;
            currPoint2Angle += sweep / n;
        }
    }

// =========================================================================
// Inner Classes
// =========================================================================
    public static class PathPoints
        extends Path
    {
        /**
         * Allocated once with a fixed capacity; adding more than numPoints points throws
         * ArrayIndexOutOfBoundsException.
         */
        private PointF[] points;
        private int index = 0;

        public PathPoints(int numPoints)
        {
            super();
            points = new PointF[numPoints];
            for (int i=0; i<numPoints; i++)
            {
                points[i] = new PointF();
            }
        }

        public PointF[] getPoints()
        {
            // Returns the internal array itself; entries beyond the points added since the last
            // reset keep earlier values.
            return points;
        }

        /**
         * Restarting the index here and in reset makes the next addPoint begin a new contour with
         * moveTo.
         */
        public void rewind()
        {
            index = 0;
            super.rewind();
        }

        public void reset()
        {
            index = 0;
            super.reset();
        }

        public void addPoint(float x, float y)
        {
            points[index].x = x;
            points[index].y = y;
            // The first point opens the contour; later points join it with straight lines.
            if (index == 0)
            {
                moveTo(x, y);
            }
            else
            {
                lineTo(x, y);
            }

            index += 1;
        }
    }

    public static final class StringInfo
    {
        /**
         * Filled by measure; until then its width is 0.
         */
        private Rect bounds;
        private String string;

        public StringInfo(String string)
        {
            super();
            this.string = string;
            this.bounds = new Rect();
        }

        public StringInfo(Context c, int resId)
        {
            this(c.getResources().getString(resId));
        }

        public void measure(Paint p)
        {
            p.getTextBounds(string,0, string.length(), bounds);
        }

        public boolean canFitArc(float r, float a)
        {
            // Example: r 50 and a 90 give an arc about 78.5 long, so text 80 wide does not fit; a
            // of 360 reduces to 0, so nothing fits.
            float a1 = a % 360;
            double tl = bounds.width();
            double rl = 2 * Math.PI * r * (a1/360f);
            return tl < rl;
        }

        public String toString()
        {
            return string;
        }
    }
}
