/*
 * A grid cell that only inflates its own button layout. It keeps no value or label, ignores
 * colours and animation, and reports 0 for both values. It can only be built in code from a
 * context, so it takes no label resource or XML attributes.
 */
package com.quarinia.reign.activity.dashboard.fragment.dashboard.view.lower.activity.grid.item;

import android.content.Context;

import com.quarinia.reign.R;

public class EditSleepButton extends BaseGridItemView {

    public EditSleepButton(final Context context) {
        super(context);
    }

    @Override
    public void setFonts(final Context context) {
    }

    @Override
    public void setLabel(final CharSequence label) {
    }

    @Override
    public void startAnimation(final int expandMillis) {
    }

    @Override
    public float getValue() {
        return 0;
    }

    @Override
    public void setValue(final float value) {
    }

    @Override
    public float getValueTwo() {
        return 0;
    }

    @Override
    public void setValueTwo(final float valueTwo) {
    }

    @Override
    public void useGreenGradient() {
    }

    @Override
    public void useBlueGradient() {
    }

    @Override
    public int getLayoutId() {
        return R.layout.grid_item_edit_sleep_button;
    }

    @Override
    public void useBlackColor() {
    }
}
