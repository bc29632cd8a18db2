package com.quarinia.reign.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.quarinia.reign.R;

/**
 * A view to display a "bar" represented as a parallelogram. The look is meant to be three-dimensional. The class resembles a progress bar: it has a data percentage and a separately settable display percentage.
 */
public class ThreeDimensionBarView extends View
   {
   /** Default animation duration in milliseconds */
   private static final long ANIM_DURATION = 750L;
   /** Fraction of the animation duration reserved for the depth animation at the end */
   private static final float ANIM_DEPTH_DURATION_TIL_END = 0.25f;


   /** Bar color green */
   public static final int BAR_COLOR_GREEN = 0;
   /** Bar color blue */
   public static final int BAR_COLOR_BLUE = 1;


   /** 0.0 to 1.0 percentage */
   private float percentage;
   /**
    * The drawn display percentage, which can be different than {@link #percentage}
    * <p>
    * {@code percentage} and {@code displayPercentage} are going over the range [0.0 , 1.0]
    */
   private float displayPercentage;

   /** The bar gradient colors */
   private int[] colors;
   /** The bar depth */
   private float depth;
   /** The footprint paint */
   private Paint footprintPaint;
   /** The bar paint */
   private Paint barPaint;
   /** Gets drawing bounds */
   private RectF boundary;
   /** Path for the outer (2D) boundary */
   private Path footprintPath;
   /** Path for bar area */
   private Path barPath;
   /** The corners of the bar outline, used to build the depth walls without creating new objects */
   private PointF[] points;
   /** The number of points in {@link #points} that matter for this drawing */
   private int numPts;
   /** Path for a single depth wall */
   private Path depthPath;


   /** X extrusion */
   private float xOffset;
   /** Y extrusion */
   private float yOffset;
   /** The horizontal width removed to make the bar slant. This is irrespective of the depth of the bar */
   private float cutOffset;
   /** The bar gradient */
   private LinearGradient gradient;
   /** Ranges where the gradient will be drawn - 0.0 to 1.0 */
   private final float[] ZERO_ONE = new float[] { 0.0f, 1.0f };
   /** The green color pair of the gradient. Both are the same, so the gradient is flat */
   private final int[] COLORS_GREEN = new int[] { 0xFFD6F72E, 0xFFD6F72E };
   /** The blue color pair of the gradient */
   private final int[] COLORS_BLUE = new int[] { 0xFF0C8DE6, 0xFF34E4F9 };

   /** Color of the "backdrop" where the gradient is supposed to be (max percentage) */
   private final int COLOR_FOOTPRINT = 0x44E6E6E6;

   /** The angle (radians) in which the extrusion is drawn */
   private final float ANGLE_EXTRUSION = 4.3982296f;
   /** Movement in x direction. {@link #ANGLE_EXTRUSION} */
   private final float ANGLE_EXTRUSIONX = (float)Math.cos(ANGLE_EXTRUSION);
   /** Movement in y direction. {@link #ANGLE_EXTRUSION} */
   private final float ANGLE_EXTRUSIONY = (float)Math.sin(ANGLE_EXTRUSION);
   /** The angle offset of the parallelogram - 0.62831855 is 36 degrees. */
   private final float ANGLE_CUT = 0.628318550f;
   /**
    * The extrusion length per unit of depth, as a fraction of the height of the view.
    */
   private final float HEIGHT_EXTRUSION_FACTOR = 0.05f;


   public ThreeDimensionBarView(Context context)
      {
      super(context);
      start(context);
      }

   /**
    * Pass attribute set to {@link View#View(Context, AttributeSet)} then read the attribute set
    * 
    * @param context
    * @param attrs
    */
   public ThreeDimensionBarView(Context context, AttributeSet attrs)
      {
      super(context, attrs);
      start(context);

      // Attributes are read after start() because useGreenBar/useBlueBar and setPercentage need
      // barPaint, the paths and points to exist.
      readAttrs(context, attrs);
      }

   /**
    * Pass the attribute set and style to {@link View#View(Context, AttributeSet, int)} then read the AttributeSet
    * 
    * @param context
    * @param attrs
    * @param defStyle
    */
   public ThreeDimensionBarView(Context context, AttributeSet attrs, int defStyle)
      {
      super(context, attrs, defStyle);
      start(context);

      readAttrs(context, attrs);
      }


   /**
    * Start from constructor
    * 
    * @param context
    */
   protected void start(Context context)
      {
      colors = COLORS_GREEN;

      percentage = 0;
      depth = 0;
      xOffset = yOffset = 0;
      boundary = new RectF();
      barPath = new Path();
      barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      barPaint.setStyle(Paint.Style.FILL);
      footprintPath = new Path();
      footprintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      footprintPaint.setColor(COLOR_FOOTPRINT);
      footprintPaint.setStyle(Paint.Style.FILL);
      points = new PointF[] { new PointF(), new PointF(), new PointF() };
      numPts = 0;
      depthPath = new Path();

      // Layout preview shows the bar at 75%.
      if (isInEditMode())
         {
         setPercentage(75.0f / 100f);
         }
      }


   /**
    * @param colors
    */
   private void setColors(int[] colors)
      {
      // Only swaps the array. The shader is not rebuilt until refreshGradient() runs.
      this.colors = colors;
      }


   /**
    * Refresh the bar gradient colors. This calls {@link #invalidate()} for you
    */
   private void refreshGradient()
      {
      int width = getWidth();
      gradient = new LinearGradient(0.0f, 0, width, 0, colors, ZERO_ONE, Shader.TileMode.CLAMP);
      barPaint.setShader(gradient);
      invalidate();
      }


   /**
    * Redo gradient and bars
    */
   @Override
   protected void onSizeChanged(int w, int h, int oldw, int oldh)
      {
      // Recompute the extrusion offsets for the new height.
      setDepth(depth);
      // Inset the drawing area by 10% on every side. For example, w=200 and h=50 give left 20,
      // right 180, top 5 and bottom 45.
      boundary = new RectF(w * 0.1f, h * 0.1f, w * 0.9f, h * 0.9f);
      // Horizontal run of the slanted edge, which rises at 54 degrees (3*PI/10)
      cutOffset = (float)(boundary.height() / Math.tan(0.9424777785923819));
      // The footprint is always the full-length shape. It passes null points so that numPts and
      // points keep describing the bar, not the footprint.
      draw2DPath(footprintPath, 1.0f, null);
      // This must follow the cutOffset and boundary updates. The gradient spans the whole view
      // width (0 to getWidth()), not just the boundary.
      refreshGradient();
      }


   /**
    * Store a point at index {@code n} of {@code pts} and update {@link #numPts}
    * 
    * @param x
    * @param y
    * @param n
    * @param pts
    */
   private void updatePoints(float x, float y, int n, PointF[] pts)
      {
      if (null != pts)
         {
         pts[n].x = x;
         pts[n].y = y;
         // The count becomes the last index written plus one. A shape with fewer corners therefore
         // lowers numPts, and stale entries past it are ignored.
         numPts = n + 1;
         }
      }


   /**
    * Draw the trapezoid/parallelogram when the bar is flat. This is used for the base shape of the bar
    * 
    * @param path
    *           the path to write to. It gets cleared
    * @param fraction
    *           where in the base bar to draw the percentage. Generally this is a percentage but it doesn't have to be
    * @param pts
    *           the list of trapezoid points
    */
   private void draw2DPath(Path path, float fraction, PointF[] pts)
      {
      // Upper Left
      float tlx = boundary.left + xOffset, tly = boundary.top + yOffset;

      path.reset();
      path.moveTo(tlx, tly);

      // upper right corner
      float trx = tlx + (boundary.width() * fraction), trY = tly;

      path.lineTo(trx, trY);

      updatePoints(trx, trY, 0, pts);

      float brx = trx - cutOffset, bry = boundary.bottom + yOffset;

      if (brx < tlx)
         {
         // The slanted edge would pass the left side; stop it where it crosses the left edge so the shape becomes a triangle
         float rp = relativePercentage(trx, brx, tlx);
         // The clipped corner lies on the slanted edge at x = tlx. For example, trx=50,
         // cutOffset=60 and tlx=20 give brx=-10 and rp=(20-50)/(-10-50)=0.5, so the point is
         // halfway down that edge.
         PointF rPoint = interpolate(trx, trY, brx, bry, rp);
         brx = rPoint.x;
         bry = rPoint.y;
         }
      path.lineTo(brx, bry);
      updatePoints(brx, bry, 1, pts);

      // When clipped, brx equals tlx and the bottom-left corner would repeat the last point. It is
      // skipped, leaving only two stored points and so one depth wall.
      if (brx > tlx)
         {
         path.lineTo(tlx, bry);
         updatePoints(tlx, bry, 2, pts);
         }
      path.close();
      }


   /**
    * Given this range, what percentage is the value
    * 
    * @param bottomEnd
    * @param topEnd
    * @param current
    * @return the fraction of the way from {@code bottomEnd} to {@code topEnd}
    */
   static float relativePercentage(float bottomEnd, float topEnd, float current)
      {
      // The ends must differ, or the float division yields infinity or NaN. draw2DPath only calls
      // this when brx < tlx <= trx, so the ends are distinct.
      return ((current - bottomEnd) / (topEnd - bottomEnd));
      }


   /**
    * Interpolate 2 points at a fraction
    * 
    * @param x0
    * @param y0
    * @param x1
    * @param y1
    * @param p
    *           the fraction toward 1.
    * @return the intermediate point
    */
   static PointF interpolate(float x0, float y0, float x1, float y1, float p)
      {
      // p=0 returns the first point and p=1 the second. Each call allocates a new PointF.
      return new PointF(x0 + ((x1 - x0) * p), y0 + ((y1 - y0) * p));
      }


   /**
    * Read the attr set
    * 
    * @param context
    * @param attrs
    */
   protected void readAttrs(Context context, AttributeSet attrs)
      {
      if (null != attrs)
         {
         TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ThreeDimensionBarView);

         try
            {
            // bar color attribute
            int color = array.getInt(1, BAR_COLOR_GREEN);

            switch (color)
               {
               case BAR_COLOR_GREEN:
                  useGreenBar();
                  break;

               case BAR_COLOR_BLUE:
                  useBlueBar();
                  break;

               // Any other value leaves the current colors in place.
               default:
                  break;
               }


            // percentage attribute, mapped to the 0.0f , 1.0f domain
            float percentage = array.getFloat(0, 0) / 100f;
            setPercentage(percentage);
            // Do not animate like a progress bar.
            }
         finally
            {
            array.recycle();
            }
         }
      }


   /**
    * Use the green bar colors (default)
    */
   public void useGreenBar()
      {
      colors = COLORS_GREEN;
      refreshGradient();
      }


   /**
    * Blue version of green bar
    */
   public void useBlueBar()
      {
      colors = COLORS_BLUE;
      refreshGradient();
      }


   /**
    * Sets the percentage of the whole bar. It's clamped to 0.0 to 1.0
    * 
    * @param percentage
    */
   public void setPercentage(float percentage)
      {
      percentage = Math.min(1.0f, Math.max(0.0f, percentage));
      this.percentage = percentage;

      // Setting the data value also resets the displayed value to match.
      setDisplayPercentage(percentage);
      }


   /**
    * @return the percentage
    */
   public float getPercentage()
      {
      return percentage;
      }


   /**
    * What should be displayed as our percentage. Not the data value
    * 
    * @param percentage
    */
   public void setDisplayPercentage(float percentage)
      {
      percentage = Math.min(1.0f, Math.max(0.0f, percentage));
      this.displayPercentage = percentage;
      // Keeps barPath and points current. onDraw rebuilds them again anyway with the latest
      // offsets.
      draw2DPath(barPath, displayPercentage, points);

      invalidate();
      }


   /**
    * @return the barDisplayPercentage
    */
   public float getDisplayPercentage()
      {
      return displayPercentage;
      }


   /**
    * The depth of the bar, in units of {@link #HEIGHT_EXTRUSION_FACTOR} of the view height
    * 
    * @return the depth
    */
   public float getDepth()
      {
      return depth;
      }


   /**
    * Set the depth. Note that this calls {@link #invalidate()}
    */
   public void setDepth(float depth)
      {
      this.depth = depth;
      // Offsets use the height at call time. Before layout getHeight() is 0, so the extrusion is
      // 0 until onSizeChanged recomputes them.
      float height = getHeight();
      // For example, depth 2 and height 100 give an extrusion of 2 * 100 * 0.05 = 10 px along the
      // extrusion angle.
      float extrusion = depth * height * HEIGHT_EXTRUSION_FACTOR;
      xOffset = (ANGLE_EXTRUSIONX * extrusion);
      yOffset = (ANGLE_EXTRUSIONY * extrusion);

      invalidate();
      }


   /**
    * Draws the footprint, the gradient bar and its depth walls
    */
   @Override
   protected void onDraw(Canvas canvas)
      {
      super.onDraw(canvas);

      // We can get caught early and try to draw before the sizes are set
      if (null != gradient && canvas.getWidth() > 0 && canvas.getHeight() > 0)
         {
         // The footprint
         canvas.drawPath(footprintPath, footprintPaint);

         float displayPercentage = getDisplayPercentage();

         // Rebuilt here so the outline reflects the current boundary, cutOffset and depth offsets.
         draw2DPath(barPath, displayPercentage, points);

         barPaint.setColor(0xFF000000);

         // 2D Path
         if (!isInEditMode())
            {
            barPaint.setShader(gradient);
            }

            {
            canvas.drawPath(barPath, barPaint);

            // One wall per edge of the bar outline
            for (int i = 0; i < numPts - 1; i++)
               {
               PointF pt0 = points[i];
               PointF pt1 = points[i + 1];
               depthPath.reset();
               depthPath.moveTo(pt0.x, pt0.y);
               // The wall reaches back by the offset the bar was shifted by, toward the unshifted
               // base position.
               depthPath.lineTo(pt0.x - xOffset, pt0.y - yOffset);
               depthPath.lineTo(pt1.x - xOffset, pt1.y - yOffset);
               depthPath.lineTo(pt1.x, pt1.y);
               depthPath.close();

               // Restore opaque alpha before the shaded fill. The previous overlay left a
               // translucent color whose alpha would otherwise fade the gradient.
               barPaint.setColor(0xFF000000);

               if (!isInEditMode())
                  {
                  barPaint.setShader(gradient);
                  }
               canvas.drawPath(depthPath, barPaint);
               // i=0 gives (int)51.0 << 24 = 0x33000000, and i=1 gives 102 << 24, both pure black
               // with alpha.
               int alpha = (int)(255 * ((i + 1) * 0.2)) << 24;
               // Darken each wall with a translucent black overlay: the first at 0.2 opacity, the next at 0.4, and so on

               barPaint.setShader(null);
               barPaint.setColor(alpha);
               canvas.drawPath(depthPath, barPaint);
               }
            }
         }
      }


   /**
    * Does nothing; this bar does not animate from 0
    */
   public void animateFromZero()
      {
      // Do nothing
      }
   }
