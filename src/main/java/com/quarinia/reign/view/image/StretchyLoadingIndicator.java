package com.quarinia.reign.view.image;

import android.content.Context;
import android.util.AttributeSet;

import com.quarinia.reign.R;

import io.explod.android.app.view.group.EasyRelativeLayout;

/**
 * A "progress bar" indeterminate type indicator that is laid out as a square.
 */
public class StretchyLoadingIndicator extends EasyRelativeLayout
   {
   public StretchyLoadingIndicator(Context context)
      {
      super(context);
      }


   /**
    * Inflate (consumer of this jar must set the progressbar theme)
    * 
    * @param context
    * @param attrs
    */
   public StretchyLoadingIndicator(Context context, AttributeSet attrs)
      {
      super(context, attrs);
      }


   /**
    * ProgressBar gets it styles from Application or Activity theme styles.
    * 
    * @param context
    * @param attrs
    * @param defStyle
    */
   public StretchyLoadingIndicator(Context context, AttributeSet attrs, int defStyle)
      {
      super(context, attrs, defStyle);
      }

   /**
    * Intentionally empty; this layout has no text views to apply fonts to.
    */
   @Override
   public void setFonts(Context context)
      {
      // Override - no text to set
      }


   @Override
   public int getLayoutId()
      {
      // The indicator content is inflated from this layout.
      return R.layout.view_progress;
      }

   /**
    * The width spec is passed for both dimensions, so any height spec is ignored. An exact width
    * of 300 px yields a 300 px tall square.
    */
   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
      {
      // Measure the height with the width spec so the view is square.
      super.onMeasure(widthMeasureSpec, widthMeasureSpec);
      }
   }
