/*
 * Preference category that recolors its title after the standard bind, using the context saved by
 * each constructor to look up the color.
 */
package com.quarinia.reign.view;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.quarinia.reign.R;

/**
* A Preference Category that shows its title in the primary color.
*
* @See {@link PreferenceCategory}
*/
public class JaybirdPreferenceCategory extends PreferenceCategory {
  private Context mContext;

  public JaybirdPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    mContext = context;
  }

  public JaybirdPreferenceCategory(Context context, AttributeSet attrs) {
    super(context, attrs);
    mContext = context;
  }

  public JaybirdPreferenceCategory(Context context) {
    super(context);
    mContext = context;
  }

  /**
   * Runs after super so the color replaces the framework's title styling; a layout without
   * android.R.id.title is left unchanged.
   */
  @Override
  protected void onBindView(View view) {
    super.onBindView(view);
    TextView titleView = (TextView) view.findViewById(android.R.id.title);
    if (titleView != null) {
      titleView.setTextColor(mContext.getResources().getColor(R.color.primary_600));
    }
  }
}
