/*
 * Implements a cell with a label, a number that can use a gradient, and an optional unit caption.
 * start looks up the three child views and either hides the unit caption or fills it from
 * getUnitResId, which each subclass supplies. The value is kept in a field as well as shown, so
 * getValue returns the last number set. The second value is not supported and reads 0. Setters,
 * fonts and colour hooks use the views found in start, so start has to run first.
 */
package com.quarinia.reign.activity.dashboard.fragment.dashboard.view.lower.activity.grid.item;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.quarinia.reign.R;
import com.quarinia.reign.view.SweetTextView;
import com.quarinia.reign.view.fonts.JaybirdFonts;

public abstract class BaseUnitGridItemView extends BaseGridItemView {

    private TextView labelTextView;
    private SweetTextView valueTextView;
    private TextView unitTextView;
    /**
     * Last number given to setValue; 0 until then.
     */
    private float value;

    public BaseUnitGridItemView(final Context context) {
        super(context);
    }

    public BaseUnitGridItemView(final Context context, final int labelResId) {
        super(context, labelResId);
    }

    public BaseUnitGridItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseUnitGridItemView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void start(final Context context) {
        super.start(context);
        this.labelTextView = (TextView) findViewById(R.id.tv_label);
        this.valueTextView = (SweetTextView) findViewById(R.id.value);
        this.unitTextView = (TextView) findViewById(R.id.label_unit);

        final int unitResId = getUnitResId();
        // A resource id of 0 marks an item without a unit. GONE also removes the caption's space
        // from the row.
        if (unitResId == 0) {
            this.unitTextView.setVisibility(View.GONE);
        } else {
            this.unitTextView.setText(unitResId);
        }
    }

    protected abstract int getUnitResId();

    @Override
    public void setFonts(final Context context) {
        // The label gets the normal weight, the value bold and the unit thin.
        final Typeface fontNormal = JaybirdFonts.getFontNormal(context);
        final Typeface fontThin = JaybirdFonts.getFontThin(context);
        final Typeface fontBold = JaybirdFonts.getFontBold(context);
        this.labelTextView.setTypeface(fontNormal);
        this.valueTextView.setTypeface(fontBold);
        this.unitTextView.setTypeface(fontThin);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_grid_item_unit;
    }

    @Override
    public void setLabel(final CharSequence label) {
        this.labelTextView.setText(label);
    }

    public TextView getUnitTextView() {
        return unitTextView;
    }

    @Override
    public void useGreenGradient() {
        valueTextView.useGreenGradient();
    }

    @Override
    public void useBlueGradient() {
        valueTextView.useBlueGradient();
    }

    @Override
    public void useBlackColor() {
        // The gradient is turned off first so that the plain text colour set next is what shows.
        valueTextView.useNoGradient();
        valueTextView.setTextColor(0xFF5C5C5C);
    }

    public SweetTextView getValueTextView() {
        return valueTextView;
    }

    @Override
    public void startAnimation(final int expandMillis) {
    }

    @Override
    public void setValue(final float value) {
        // The value is cached here so getValue does not have to read it back from the text view.
        this.value = value;
        valueTextView.setValue(value);
    }

    @Override
    public float getValue() {
        return value;
    }

    @Override
    public void setValueTwo(final float valueTwo) {
    }

    @Override
    public float getValueTwo() {
        return 0;
    }
}
