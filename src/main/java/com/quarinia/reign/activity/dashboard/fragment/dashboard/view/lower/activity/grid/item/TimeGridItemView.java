/*
 * Shows a length of time as separate hour and minute counters under a text label. start looks up
 * the label and both counters into fields that setFonts, setLabel, the colour methods and setValue
 * then use, so it must run first. A value arrives as float milliseconds or as a Joda Duration and
 * is kept for getValue. The second value of the grid-item contract is ignored: getValueTwo always
 * returns 0.
 */
package com.quarinia.reign.activity.dashboard.fragment.dashboard.view.lower.activity.grid.item;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.quarinia.reign.R;
import com.quarinia.reign.view.SweetTextView;
import com.quarinia.reign.view.fonts.JaybirdFonts;

import org.joda.time.Duration;

public class TimeGridItemView extends BaseGridItemView {

    private TextView labelTextView;
    private SweetTextView hrsTextView;
    private SweetTextView minTextView;

    private Duration value;

    public TimeGridItemView(final Context context) {
        super(context);
    }

    public TimeGridItemView(final Context context, final int titleResId) {
        super(context, titleResId);
    }

    public TimeGridItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeGridItemView(final Context context,
                            final AttributeSet attrs,
                            final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void start(final Context context) {
        super.start(context);

        this.labelTextView = (TextView) findViewById(R.id.tv_label);
        this.hrsTextView = (SweetTextView) findViewById(R.id.text_hrs);
        this.minTextView = (SweetTextView) findViewById(R.id.text_min);

        this.hrsTextView.setAnimationDurationFactor(3.0F);
        this.minTextView.setAnimationDurationFactor(3.0F);
    }

    @Override
    public void setFonts(final Context context) {
        Typeface regular = JaybirdFonts.getFontNormal(context);
        Typeface condensed = JaybirdFonts.getFontThin(context);
        Typeface bold = JaybirdFonts.getFontBold(context);

        this.labelTextView.setTypeface(regular);
        this.hrsTextView.setTypeface(bold);
        this.minTextView.setTypeface(bold);
        ((TextView) findViewById(R.id.label_hrs)).setTypeface(condensed);
        ((TextView) findViewById(R.id.label_min)).setTypeface(condensed);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_grid_item_time;
    }

    @Override
    public void setLabel(final CharSequence label) {
        this.labelTextView.setText(label);
    }

    @Override
    public void useBlueGradient() {
        this.minTextView.useBlueGradient();
        this.hrsTextView.useBlueGradient();
    }

    @Override
    public void useGreenGradient() {
        this.minTextView.useGreenGradient();
        this.hrsTextView.useGreenGradient();
    }

    @Override
    public void useBlackColor() {
        this.minTextView.useNoGradient();
        // Both counters drop their gradient and take the same fixed colour value.
        this.minTextView.setTextColor(-10724260);
        this.hrsTextView.useNoGradient();
        this.hrsTextView.setTextColor(-10724260);
    }

    @Override
    public void startAnimation(final int millis) {
    }

    @Override
    public void setValue(final float timeMillis) {
        // The float is truncated to an int count of milliseconds before the Duration is built.
        setValue(new Duration((int) timeMillis));
    }

    @Override
    public float getValueTwo() {
        return 0;
    }

    @Override
    public float getValue() {
        return this.value == null ? 0 : this.value.getMillis();
    }

    @Override
    public void setValueTwo(final float timeMillis) {
        // do nothing
    }

    /**
     * Hours are the whole hours of the Duration and are not wrapped at 24, while minutes are the
     * remainder within the hour: 5,400,000 ms gives 1 and 30, and 26 hours shows 26 in the hour
     * counter.
     */
    public void setValue(final Duration value) {
        this.value = value;

        float hrs = (float) value.getStandardHours();
        float min = value.getStandardMinutes() % 60;

        this.hrsTextView.unsetIntPadding();
        this.hrsTextView.setValue(hrs);
        this.minTextView.setValue(min);
    }
}
