/*
 * Base for a grid of two rows of items inside a layout-inflated linear layout. start calls
 * super.start and then createGridItems, where a subclass builds its items and calls setRows.
 * setRow finds each row container by id, clears it, colours each item with the subclass's getColor
 * and adds the item at equal width. The stored row arrays are what startAnimation later walks, so
 * animation reaches only items passed through setRows, setRowOne or setRowTwo.
 */
package com.quarinia.reign.activity.dashboard.fragment.dashboard.view.lower.activity.grid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.quarinia.reign.R;
import com.quarinia.reign.activity.dashboard.fragment.dashboard.view.lower.activity.grid.item.BaseGridItemView;
import com.quarinia.reign.view.anim.IAnimatableView;

import io.explod.android.app.view.group.EasyLinearLayout;

public abstract class BaseStatusGridView extends EasyLinearLayout implements IAnimatableView {

    /**
     * Holds the array passed to setRow, including any null entries; stays null until that row is
     * set.
     */
    private BaseGridItemView[] rowOne;
    private BaseGridItemView[] rowTwo;

    public BaseStatusGridView(final Context context) {
        super(context);
    }

    public BaseStatusGridView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseStatusGridView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void start(final Context context) {
        super.start(context);
        createGridItems(context);
    }

    protected abstract void createGridItems(final Context context);

    @Override
    public int getLayoutId() {
        return R.layout.view_grid_status;
    }

    @Override
    public void setFonts(final Context context) {
    }

    @Override
    public void startAnimation(final int expandMillis) {
        // Either row may still be null if no items were set, and null items within a row are
        // skipped one by one.
        if (rowOne != null) {
            for (final BaseGridItemView gridItem : rowOne) {
                if (gridItem != null) {
                    gridItem.startAnimation(expandMillis);
                }
            }
        }
        if (rowTwo != null) {
            for (final BaseGridItemView gridItem : rowTwo) {
                if (gridItem != null) {
                    gridItem.startAnimation(expandMillis);
                }
            }
        }
    }

    protected abstract BaseGridItemView.Color getColor();

    protected void setRows(final BaseGridItemView oneOne, final BaseGridItemView oneTwo,
        final BaseGridItemView oneThree, final BaseGridItemView twoOne, final BaseGridItemView twoTwo,
        final BaseGridItemView twoThree) {
        setRowOne(oneOne, oneTwo, oneThree);
        setRowTwo(twoOne, twoTwo, twoThree);
    }

    protected void setRowOne(final BaseGridItemView... gridItems) {
        rowOne = setRow(R.id.row_one, gridItems);
    }

    protected void setRowTwo(final BaseGridItemView... gridItems) {
        rowTwo = setRow(R.id.row_two, gridItems);
    }

    private BaseGridItemView[] setRow(final int rowId, final BaseGridItemView... gridItems) {
        final LinearLayout row = (LinearLayout) findViewById(rowId);
        // Clearing first means that calling setRowOne or setRowTwo again replaces the row instead
        // of appending to it.
        row.removeAllViews();
        // getColor is read once per row while createGridItems is still assigning the subclass's
        // fields, so it must not depend on them.
        final BaseGridItemView.Color color = getColor();
        for (final BaseGridItemView gridItem : gridItems) {
            if (gridItem != null) {
                gridItem.useColor(color);
                // Zero width with weight 1 gives every non-null item an equal share of the row;
                // three items each take a third.
                final LinearLayout.LayoutParams lyp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
                lyp.weight = 1;
                gridItem.setLayoutParams(lyp);
                row.addView(gridItem);
            }
        }
        // Returns the caller's array unchanged, null entries included, so the stored row matches
        // what was passed in.
        return gridItems;
    }
}
