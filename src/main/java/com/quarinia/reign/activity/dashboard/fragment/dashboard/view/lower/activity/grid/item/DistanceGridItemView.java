/*
 * A distance cell whose unit caption switches between kilometres and miles. start applies the
 * current application user's unit choice and formats the value as a float with two decimals.
 * updateMetric can be called later with a new choice.
 */
package com.quarinia.reign.activity.dashboard.fragment.dashboard.view.lower.activity.grid.item;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.R;
import com.quarinia.reign.view.SweetTextView;

public class DistanceGridItemView extends BaseUnitGridItemView {

    /**
     * Set by updateMetric: 1 for metric, otherwise the ratio below.
     */
    private float factor;

    public DistanceGridItemView(final Context context) {
        super(context);
    }

    public DistanceGridItemView(final Context context, final int labelResId) {
        super(context, labelResId);
    }

    public DistanceGridItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DistanceGridItemView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void start(final Context context) {
        super.start(context);
        updateMetric(useMetric());
        final SweetTextView valueTextView = getValueTextView();
        valueTextView.setDisplayAsFloat(true);
        valueTextView.setFloatDecimals(2);
    }

    @Override
    protected int getUnitResId() {
        return useMetric() ? R.string.view_lower_dashboard_activity_grid_km
            : R.string.view_lower_dashboard_activity_grid_mi;
    }

    /**
     * Reads the application's current user on every call, so both start and getUnitResId follow
     * that user's setting.
     */
    private boolean useMetric() {
        return JaybirdApplication.getCurrentUser().isMetric();
    }

    public void updateMetric(final boolean useMetric) {
        if (useMetric) {
            factor = 1;
        } else {
            // kilometres to miles
            factor = 0.621371f;
        }

        // Sends the stored value to the text view again.
        setValue(getValue());
        // The unit text comes from getUnitResId, which reads the current user, not the useMetric
        // argument.
        final int unitResId = getUnitResId();
        final TextView unitTextView = getUnitTextView();
        unitTextView.setText(unitResId);
    }
}
