// Stand-in for the io.explod UI kit (io.explod.android.app), a library no registry serves.
// Written from its callers in the app (the EasyLinearLayout subclasses).
package io.explod.android.app.view.group;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

/**
 * A LinearLayout that builds itself: every constructor inflates {@link #getLayoutId()} into
 * this view (the layout is best a {@code <merge>}), then calls {@link #start(Context)} to bind the
 * children, then {@link #setFonts(Context)} (skipped in the layout editor).
 */
public abstract class EasyLinearLayout extends LinearLayout {

    public EasyLinearLayout(final Context context) {
        super(context);
        init(context);
    }

    public EasyLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EasyLinearLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(final Context context) {
        final int layoutId = getLayoutId();
        if (layoutId != 0) {
            LayoutInflater.from(context).inflate(layoutId, this, true);
        }
        start(context);
        if (!isInEditMode()) {
            setFonts(context);
        }
    }

    /**
     * Called from the constructor once the layout is inflated. Subclasses bind their child views
     * here; the base has nothing to bind.
     */
    public void start(final Context context) {
    }

    /**
     * @return the layout resource inflated into this view
     */
    public abstract int getLayoutId();

    /**
     * Called from the constructor after {@link #start(Context)}, to apply typefaces.
     */
    public abstract void setFonts(Context context);
}
