/*
 * Shows two clock times in one grid item: row one has a moon icon and row two a sun icon, and each
 * row has hour and minute counters, a colon and an am/pm label. start looks up the row views into
 * fields that every other method then uses, and setFonts and useBlueGradient style those views.
 * Times come in two ways. setBedTime and setWakeTime take a DateTime, follow the device's
 * 12/24-hour setting and can show a not-available state. setValue and setValueTwo take a
 * millisecond Period and fold the day into am and pm halves. The isNA flag is shared by both rows
 * and is read only in start.
 */
package com.quarinia.reign.activity.dashboard.fragment.dashboard.view.lower.activity.grid.item;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarinia.reign.Constants;
import com.quarinia.reign.R;
import com.quarinia.reign.view.SweetTextView;
import com.quarinia.reign.view.fonts.JaybirdFonts;

import org.joda.time.DateTime;
import org.joda.time.Period;

public class PeriodGridItemView extends BaseGridItemView {

    private TextView labelTextView;
    private ImageView rowOneImg;
    private SweetTextView rowOneHrs;
    private SweetTextView rowOneMins;
    private TextView rowOneAmPm;
    private SweetTextView rowOneColon;
    private ImageView rowTwoImg;
    private SweetTextView rowTwoHrs;
    private SweetTextView rowTwoMins;
    private TextView rowTwoAmPm;
    private SweetTextView rowTwoColon;

    private Period value;
    private Period valueTwo;
    /**
     * Set by setBedTime and setWakeTime, so the last of those calls decides it for both rows;
     * start applies the animation duration factor of 3 to the counters only while it is false.
     */
    boolean isNA = false;

    public PeriodGridItemView(final Context context) {
        super(context);
    }

    public PeriodGridItemView(final Context context, final int titleResId) {
        super(context, titleResId);
    }

    public PeriodGridItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public PeriodGridItemView(final Context context,
                              final AttributeSet attrs,
                              final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void start(final Context context) {
        super.start(context);

        // setFonts, setLabel, useBlueGradient and the value setters all dereference these fields,
        // so they only work after start has run.
        labelTextView = (TextView) findViewById(R.id.tv_label);
        rowOneImg = (ImageView) findViewById(R.id.icon_row_one);
        rowOneHrs = (SweetTextView) findViewById(R.id.tv_hrs_row_one);
        rowOneMins = (SweetTextView) findViewById(R.id.tv_min_row_one);
        rowOneAmPm = (TextView) findViewById(R.id.tv_am_pm_row_one);
        rowOneColon = (SweetTextView) findViewById(R.id.tv_colon_row_one);
        if (!isNA) {
            rowOneHrs.setAnimationDurationFactor(3.0F);
            rowOneMins.setAnimationDurationFactor(3.0F);
        }
        rowTwoImg = (ImageView) findViewById(R.id.icon_row_two);
        rowTwoHrs = (SweetTextView) findViewById(R.id.tv_hrs_row_two);
        rowTwoMins = (SweetTextView) findViewById(R.id.tv_min_row_two);
        rowTwoAmPm = (TextView) findViewById(R.id.tv_am_pm_row_two);
        rowTwoColon = (SweetTextView) findViewById(R.id.tv_colon_row_two);
        if (!isNA) {
            rowTwoHrs.setAnimationDurationFactor(3.0F);
            rowTwoMins.setAnimationDurationFactor(3.0F);
        }
    }

    @Override
    public void setFonts(final Context context) {
        Typeface regular = JaybirdFonts.getFontNormal(context);
        Typeface condensed = JaybirdFonts.getFontThin(context);
        Typeface bold = JaybirdFonts.getFontBold(context);

        labelTextView.setTypeface(regular);
        rowOneHrs.setTypeface(bold);
        rowOneMins.setTypeface(bold);
        ((SweetTextView) findViewById(R.id.tv_colon_row_one)).setTypeface(bold);
        rowOneAmPm.setTypeface(condensed);
        rowTwoHrs.setTypeface(bold);
        rowTwoMins.setTypeface(bold);
        ((SweetTextView) findViewById(R.id.tv_colon_row_two)).setTypeface(bold);
        rowTwoAmPm.setTypeface(condensed);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_grid_item_period;
    }

    @Override
    public void setLabel(final CharSequence label) {
        labelTextView.setText(label);
    }

    @Override
    public void useBlueGradient() {
        rowOneHrs.useBlueGradient();
        ((SweetTextView) findViewById(R.id.tv_colon_row_one)).useBlueGradient();
        rowOneMins.useBlueGradient();
        rowTwoHrs.useBlueGradient();
        ((SweetTextView) findViewById(R.id.tv_colon_row_two)).useBlueGradient();
        rowTwoMins.useBlueGradient();
    }

    @Override
    public void useGreenGradient() {
    }

    @Override
    public void useBlackColor() {

    }

    @Override
    public void startAnimation(final int millis) {
    }

    /**
     * The float is cast to int, so any fraction of a millisecond is dropped before the Period is
     * built.
     */
    @Override
    public void setValue(final float timeMillis) {
        setValue(Period.millis((int) timeMillis));
    }

    @Override
    public float getValue() {
        // Returns 0 until a value has been set; after a pm value it returns the folded millis, so
        // passing in 810 minutes gives back 90 minutes.
        return this.value == null ? 0 : this.value.getMillis();
    }

    @Override
    public void setValueTwo(final float timeMillis) {
        setValueTwo(Period.millis((int) timeMillis));
    }

    @Override
    public float getValueTwo() {
        return this.valueTwo == null ? 0 : this.valueTwo.getMillis();
    }

    /**
     * Fills row two from a wall-clock time. A null time hides the minutes, colon and am/pm, asks
     * the hour counter for its not-available display and sets isNA for the whole view.
     */
    public void setWakeTime(final DateTime wakeTime) {
        // sun icon
        rowTwoImg.setImageResource(R.drawable.ic_sun);

        // hrs
        if (wakeTime != null) {
            isNA = false;
            rowTwoHrs.setValue(getHourOfDay(wakeTime));
            rowTwoMins.setValue(wakeTime.getMinuteOfHour());

            // The am/pm label is shown only for 12-hour time, matching the hour that getHourOfDay
            // converts.
            if (DateFormat.is24HourFormat(getContext())) {
                rowTwoAmPm.setVisibility(View.GONE);
            } else {
                rowTwoAmPm.setVisibility(View.VISIBLE);
            }
            rowTwoColon.setVisibility(View.VISIBLE);
        } else {
            isNA = true;
            rowTwoHrs.setNA();
            rowTwoMins.hide();
            rowTwoAmPm.setVisibility(View.GONE);
            rowTwoColon.setVisibility(View.GONE);
        }
    }

    /**
     * Row-one counterpart of setWakeTime, with the moon icon and the same null handling.
     */
    public void setBedTime(final DateTime bedTime) {
        rowOneImg.setImageResource(R.drawable.ic_moon);

        if (bedTime != null) {
            isNA = false;
            rowOneHrs.setValue(getHourOfDay(bedTime));
            rowOneMins.setValue(bedTime.getMinuteOfHour());

            if (DateFormat.is24HourFormat(getContext())) {
                rowOneAmPm.setVisibility(View.GONE);
            } else {
                rowOneAmPm.setVisibility(View.VISIBLE);
            }
            rowOneColon.setVisibility(View.VISIBLE);
        } else {
            isNA = true;
            rowOneHrs.setNA();
            rowOneMins.hide();
            rowOneAmPm.setVisibility(View.GONE);
            rowOneColon.setVisibility(View.GONE);
        }
    }

    /**
     * Converts to a 12-hour clock only when the device is not on 24-hour time and the hour is past
     * 12: 15 becomes 3, while 12 and 0 are returned unchanged.
     */
    private int getHourOfDay(final DateTime time) {
        return !DateFormat.is24HourFormat(getContext()) && time.getHourOfDay() > 12 ? time.getHourOfDay() - 12 : time.getHourOfDay();
    }

    /**
     * Treats the Period as time since midnight, reduced to whole minutes. Under 720 minutes (12
     * hours) it is am and the Period is kept as given. Otherwise 720 minutes are removed, the
     * Period is rebuilt from the remaining whole minutes, and it is labelled pm. For example, 810
     * minutes becomes 90 minutes, normalizes to 1 hour 30 minutes and shows 1:30 pm.
     */
    public void setValue(Period value) {
        int duration = value.getMillis();
        int durationInMinutes = duration / Constants.MILLISECONDS_PER_MINUTE;
        boolean isAm = false;
        if (durationInMinutes < 720) {
            isAm = true;
        } else {
            durationInMinutes = durationInMinutes - 720;
            value = Period.millis(durationInMinutes * Constants.MILLISECONDS_PER_MINUTE);
        }
        rowOneImg.setImageResource(R.drawable.ic_moon);
        if (isAm) {
            rowOneAmPm.setText(R.string.am);
        } else {
            rowOneAmPm.setText(R.string.pm);
        }

        // The folded value is stored so getValue returns it. Below, normalizedStandard splits it
        // into hours and minutes, and an hour part of 0 is shown as 12, so 30 minutes reads 12:30
        // am.
        this.value = value;

        // format the date to hrs/mins
        Period hrsMinsPeriod = value.normalizedStandard();

        // hrs
        final int hrs = hrsMinsPeriod.getHours() == 0 ? 12 : hrsMinsPeriod.getHours();
        final int mins = hrsMinsPeriod.getMinutes();
        rowOneHrs.setValue(hrs);
        rowOneMins.setValue(mins);
    }

    /**
     * Same folding as setValue, but for row two with the sun icon, and the result is stored in
     * valueTwo; 45 minutes shows 12:45 am and 1,395 minutes shows 11:15 pm.
     */
    public void setValueTwo(Period value) {
        int duration = value.getMillis();
        int durationInMinutes = duration / Constants.MILLISECONDS_PER_MINUTE;
        boolean isAm = false;
        if (durationInMinutes < 720) {
            isAm = true;
        } else {
            durationInMinutes = durationInMinutes - 720;
            value = Period.millis(durationInMinutes * Constants.MILLISECONDS_PER_MINUTE);
        }
        rowTwoImg.setImageResource(R.drawable.ic_sun);
        if (isAm) {
            rowTwoAmPm.setText(R.string.am);
        } else {
            rowTwoAmPm.setText(R.string.pm);
        }

        this.valueTwo = value;

        // format the date to hrs/mins
        Period hrsMinsPeriod = value.normalizedStandard();

        // hrs
        final int hrs = hrsMinsPeriod.getHours() == 0 ? 12 : hrsMinsPeriod.getHours();
        final int mins = hrsMinsPeriod.getMinutes();
        rowTwoHrs.setValue(hrs);
        rowTwoMins.setValue(mins);
    }
}
