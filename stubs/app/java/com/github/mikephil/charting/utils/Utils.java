// Stand-in for MPAndroidChart 2.2.x (not served by any registry; a renderer), written from the app's callers.
package com.github.mikephil.charting.utils;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;

/** Unit conversions; needs resources from init before dp values are real pixels. */
public abstract class Utils {

    private static float sDensity = 1f;

    public static void init(Resources res) {
        if (res != null && res.getDisplayMetrics() != null) {
            sDensity = res.getDisplayMetrics().density;
        }
    }

    public static float convertDpToPixel(float dp) {
        return dp * sDensity;
    }

    public static float calcTextWidth(Paint paint, String text) {
        return text == null ? 0f : paint.measureText(text);
    }

    public static float calcTextHeight(Paint paint, String text) {
        Rect r = new Rect();
        paint.getTextBounds(text, 0, text.length(), r);
        return r.height();
    }
}
