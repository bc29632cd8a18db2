// Stand-in for MPAndroidChart 2.2.x (not served by any registry; a renderer), written from the app's callers.
package com.github.mikephil.charting.components;

/** The legend; the stand-in only keeps whether it is enabled (it is never drawn). */
public class Legend {

    private boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
