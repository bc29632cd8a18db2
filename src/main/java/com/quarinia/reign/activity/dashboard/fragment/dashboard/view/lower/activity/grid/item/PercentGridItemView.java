/*
 * A grid cell that shows a fraction both as a bar and as a percentage number. start looks up the
 * label, number and bar views. setValue stores the fraction, passes it unchanged to the bar and
 * passes it multiplied by 100 to the number. The grid colour picks the bar colour; BLACK leaves
 * the bar as it was, and the second value is unused and reads 0.
 */
package com.quarinia.reign.activity.dashboard.fragment.dashboard.view.lower.activity.grid.item;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.quarinia.reign.R;
import com.quarinia.reign.view.SweetTextView;
import com.quarinia.reign.view.ThreeDimensionBarView;
import com.quarinia.reign.view.fonts.JaybirdFonts;

public class PercentGridItemView extends BaseGridItemView {

    private TextView labelTextView;
    private SweetTextView percentTextView;
    private ThreeDimensionBarView percentBarView;
    /**
     * Stored as a fraction; for example, 0.75 stands for 75 percent.
     */
    private float value;

    public PercentGridItemView(final Context context) {
        super(context);
    }

    public PercentGridItemView(final Context context, final int labelResId) {
        super(context, labelResId);
    }

    public PercentGridItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public PercentGridItemView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void start(final Context context) {
        super.start(context);
        labelTextView = (TextView) findViewById(R.id.tv_label);
        percentTextView = (SweetTextView) findViewById(R.id.stv_percentage_value);
        percentBarView = (ThreeDimensionBarView) findViewById(R.id.bar3d_percent);
    }

    @Override
    public void setFonts(final Context context) {
        final Typeface fontNormal = JaybirdFonts.getFontNormal(context);
        final Typeface fontThin = JaybirdFonts.getFontThin(context);
        final Typeface fontBold = JaybirdFonts.getFontBold(context);
        labelTextView.setTypeface(fontNormal);
        percentTextView.setTypeface(fontBold);
        // The percentage caption is not kept in a field, so it is looked up here on each call.
        final TextView percentLabel = (TextView) findViewById(R.id.tv_percentage_label);
        percentLabel.setTypeface(fontThin);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_grid_item_percent;
    }

    @Override
    public void setLabel(final CharSequence label) {
        labelTextView.setText(label);
    }

    @Override
    public void useGreenGradient() {
        percentBarView.useGreenBar();
    }

    @Override
    public void useBlueGradient() {
        percentBarView.useBlueBar();
    }

    @Override
    public void useBlackColor() {
    }

    @Override
    public void startAnimation(final int expandMillis) {
    }

    @Override
    public float getValue() {
        return value;
    }

    @Override
    public void setValue(final float value) {
        this.value = value;
        // For example, 0.75 goes to the bar as 0.75 and to the number as 75.
        percentBarView.setPercentage(value);
        percentTextView.unsetIntPadding();
        percentTextView.setValue(value * 100);
    }

    @Override
    public float getValueTwo() {
        return 0;
    }

    @Override
    public void setValueTwo(final float valueTwo) {
    }
}
