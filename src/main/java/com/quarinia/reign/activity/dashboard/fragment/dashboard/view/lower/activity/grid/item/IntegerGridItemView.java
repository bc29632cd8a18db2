/*
 * A unit cell with no unit caption, leaving only the label and the number; the activity grid uses
 * it for calories and steps.
 */
package com.quarinia.reign.activity.dashboard.fragment.dashboard.view.lower.activity.grid.item;

import android.content.Context;
import android.util.AttributeSet;

public class IntegerGridItemView extends BaseUnitGridItemView {

    public IntegerGridItemView(final Context context) {
        super(context);
    }

    public IntegerGridItemView(final Context context, final int labelResId) {
        super(context, labelResId);
    }

    public IntegerGridItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public IntegerGridItemView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int getUnitResId() {
        return 0;
    }
}
