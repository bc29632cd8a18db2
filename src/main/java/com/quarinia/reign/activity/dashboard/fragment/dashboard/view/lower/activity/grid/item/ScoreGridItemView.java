/*
 * Grid item showing a score, built entirely on its parent class. It overrides only getUnitResId,
 * to return the points string resource. Its start override does nothing beyond calling the
 * parent's, so its layout, value handling and styling all come from inherited code.
 */
package com.quarinia.reign.activity.dashboard.fragment.dashboard.view.lower.activity.grid.item;

import android.content.Context;
import android.util.AttributeSet;

import com.quarinia.reign.R;

public class ScoreGridItemView extends BaseUnitGridItemView {


    public ScoreGridItemView(final Context context) {
        super(context);
    }

    public ScoreGridItemView(final Context context, final int titleResId) {
        super(context, titleResId);
    }

    public ScoreGridItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ScoreGridItemView(final Context context, final AttributeSet attrs,
                             final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void start(final Context context) {
        super.start(context);
    }

    @Override
    protected int getUnitResId() {
        return R.string.view_lower_dashboard_activity_grid_pts;
    }
}
