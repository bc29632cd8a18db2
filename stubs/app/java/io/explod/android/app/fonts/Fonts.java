// Stand-in for the io.explod UI kit (io.explod.android.app), a library no registry serves.
// Written from its callers in the app (JaybirdFonts).
package io.explod.android.app.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

/**
 * Typeface loading helpers.
 */
public final class Fonts {

    private static final String TAG = "Fonts";

    private Fonts() {
    }

    /**
     * Loads a Typeface from the application's assets.
     *
     * @param context   any context of the application
     * @param assetPath path inside the assets folder, e.g. "fonts/lte50138.ttf"
     * @return the Typeface, or null when the asset is missing or is not a readable font
     */
    public static Typeface loadFontFromAssets(final Context context, final String assetPath) {
        if (context == null || assetPath == null) {
            return null;
        }
        try {
            return Typeface.createFromAsset(context.getAssets(), assetPath);
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not load font from assets: " + assetPath, e);
            return null;
        }
    }
}
