// Stand-in for the Fabric SDK (not served by any registry): starts the kits it is given, sends nothing anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static final String TAG = "Fabric";

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.d(TAG, "Starting kit " + kit.getClass().getSimpleName());
            kit.onStart(context);
        }
    }
}
