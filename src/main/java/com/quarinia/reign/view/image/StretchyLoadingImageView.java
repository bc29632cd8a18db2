package com.quarinia.reign.view.image;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Layers a {@link StretchyImageView}
 */
public class StretchyLoadingImageView extends LoadingImageView
   {
   public StretchyLoadingImageView(Context context)
      {
      super(context);
      }


   public StretchyLoadingImageView(Context context, AttributeSet attrs)
      {
      super(context, attrs);
      }

   public StretchyLoadingImageView(Context context, AttributeSet attrs, int defStyle)
      {
      super(context, attrs, defStyle);
      }


   /**
    * Create a {@link StretchyImageView} that matches the parent width and wraps its height
    * 
    * @param context
    * @return the image view
    */
   @Override
   protected ImageView createImageView(Context context)
      {
      // Replaces the image the parent creates. RelativeLayout params make it fill the parent width
      // while its height wraps the image.
      ImageView image = new StretchyImageView(context);
      RelativeLayout.LayoutParams lyp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      image.setLayoutParams(lyp);
      return image;
      }
   }
