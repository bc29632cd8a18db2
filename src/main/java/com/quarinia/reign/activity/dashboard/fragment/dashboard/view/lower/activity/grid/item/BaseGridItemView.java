/*
 * Defines what every grid cell offers: a label, a primary and a secondary float value, and three
 * colour styles chosen through the Color enum. Cells can be built in code with a string-resource
 * label, or from XML, where readAttrs copies the styled label and value into the abstract setters.
 * useColor maps each enum constant to one subclass colour hook.
 */
package com.quarinia.reign.activity.dashboard.fragment.dashboard.view.lower.activity.grid.item;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.quarinia.reign.R;
import com.quarinia.reign.view.anim.IAnimatableView;

import io.explod.android.app.view.group.EasyLinearLayout;

public abstract class BaseGridItemView extends EasyLinearLayout implements IAnimatableView {

    public enum Color {
        GREEN, BLUE, BLACK;
    }

    public BaseGridItemView(final Context context) {
        super(context);
    }

    /**
     * Resolves the resource to text and hands it to the subclass's CharSequence setLabel.
     */
    public BaseGridItemView(final Context context, final int labelResId) {
        super(context);
        setLabel(labelResId);
    }

    public BaseGridItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        readAttrs(context, attrs);
    }

    public BaseGridItemView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        readAttrs(context, attrs);
    }

    private void readAttrs(final Context context, final AttributeSet attrs) {
        // Without attributes there is nothing to read, and value and label are left for later
        // setters.
        if (attrs == null) {
            return;
        }

        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BaseGridItemView);
        try {
            // styleable indices: 0 = label, 1 = value
            final float value = typedArray.getFloat(1, 0);
            setValue(value);
            final String label = typedArray.getString(0);
            setLabel(label);
        } finally {
            // Recycling in finally returns the TypedArray even if one of the setters throws.
            typedArray.recycle();
        }
    }

    public void setLabel(final int labelResId) {
        final Context context = getContext();
        final Resources resources = context.getResources();
        final String label = resources.getString(labelResId);
        setLabel(label);
    }

    /**
     * Each of the three constants has its own branch; a null color throws NullPointerException
     * from the switch.
     */
    public void useColor(final Color color) {
        switch (color) {
            case GREEN:
                useGreenGradient();
                break;
            case BLUE:
                useBlueGradient();
                break;
            case BLACK:
                useBlackColor();
                break;
        }
    }

    public abstract void setLabel(CharSequence label);

    public abstract void setValue(float value);

    public abstract float getValue();

    public abstract void setValueTwo(float valueTwo);

    public abstract float getValueTwo();

    public abstract void useGreenGradient();

    public abstract void useBlueGradient();

    public abstract void useBlackColor();
}
