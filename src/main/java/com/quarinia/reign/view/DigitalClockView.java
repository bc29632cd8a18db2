package com.quarinia.reign.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarinia.reign.R;
import com.quarinia.reign.view.fonts.JaybirdFonts;

/**
 * Shows hours and minutes in separate text views, each padded to at least two digits.
 */
public class DigitalClockView extends LinearLayout {
  private View mView;
  private TextView mMinutesValue;
  private TextView mHoursValue;

  public DigitalClockView(Context context) {
    super(context);
    createView(context);
  }

  public DigitalClockView(Context context, AttributeSet attrs) {
    super(context, attrs);
    createView(context);
  }

  public DigitalClockView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    createView(context);
  }

  /**
   * Inflate the view
   * @param context {@link Context}
   */

  private void createView(Context context) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // With attachToRoot true, inflate returns this view itself, so mView lookups search the
    // inflated children.
    mView = inflater.inflate(R.layout.view_digital_clock, this, true);
    mMinutesValue = (TextView) mView.findViewById(R.id.minute_text);
    mHoursValue = (TextView) mView.findViewById(R.id.hours_text);

    setFonts(context);
  }

  /**
   * Set the text fonts to be JaybirdFonts.getFontNormalThin
   * @param context {@link Context}
   */

  private void setFonts(Context context) {
    // Both labels and both values use the thin font with bold style.
    Typeface thinFont = JaybirdFonts.getFontNormalThin(context);
    ((TextView) mView.findViewById(R.id.hours_label))
        .setTypeface(thinFont, Typeface.BOLD);
    ((TextView) mView.findViewById(R.id.minutes_label))
        .setTypeface(thinFont, Typeface.BOLD);
    mHoursValue.setTypeface(thinFont, Typeface.BOLD);
    mMinutesValue.setTypeface(thinFont, Typeface.BOLD);
  }

  /**
   * Set the time in this view. The time will be shown as 00:00
   * @param hours Number of hours: {@link int}
   * @param minutes Number of minutes: {@link int}
   */

  public void setTime(int hours, int minutes) {
    // Only one-character strings are padded. For example, 5 becomes "05", 123 stays "123", and -5
    // stays "-5".
    String hoursString = String.valueOf(hours);
    String minutesString = String.valueOf(minutes);
    if (hoursString.length() == 1) {
      hoursString = "0" + hoursString;
    }
    if (minutesString.length() == 1) {
      minutesString = "0" + minutesString;
    }
    mHoursValue.setText(hoursString);
    mMinutesValue.setText(minutesString);
  }

  /**
   * Set the time in this view. The time will be shown as hh:mm. Hours and minutes added together
   * @param totalTimeInMinutes {@link int}
   */

  public void setTime(int totalTimeInMinutes) {
    int hours;
    int minutes;
    // Example: 135 minutes gives hours = 2 and minutes = 135 % 120 = 15. With 59, hours is 0, so
    // minutes stays 59. Hours above 99 show three digits.
    hours = (int) Math.floor((float)totalTimeInMinutes / 60.0f);
    if (hours > 0)
      minutes = totalTimeInMinutes % (hours * 60);
    else
      minutes = totalTimeInMinutes;
    // This runs after the split and overrides its result, so any negative total shows 00:00.
    if (totalTimeInMinutes < 0) {
      hours = 0;
      minutes = 0;
    }
    setTime(hours, minutes);
  }
}
