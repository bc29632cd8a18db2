/*
 * Reports whether the user must turn location services on. The answer can be true only on Android
 * 6.0 (M) and later, and only when no enabled provider other than the passive one exists.
 */
package com.quarinia.reign.helpers;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import java.util.List;

public class LocationServicesHelper {

    private static final String TAG = LocationServicesHelper.class.getSimpleName();

    public static boolean getLocationServicesRequired(Context con) {
        boolean result = false;

        int deviceSDK = Build.VERSION.SDK_INT;

        Log.d(TAG, "getLocationServicesRequired SDK: " + deviceSDK);

        if (deviceSDK >= Build.VERSION_CODES.M) {
            result = true;
            LocationManager manager = (LocationManager) con.getSystemService( Context.LOCATION_SERVICE );
            List<String> providers = manager.getProviders(true);
            // The passive provider is left out of the count. An enabled list of [passive] gives 1
            // > 1, which is false, so the result stays true. A list of [passive, network] gives 2
            // > 1, so the result becomes false.
            if (providers.size() > (providers.contains(LocationManager.PASSIVE_PROVIDER) ? 1 : 0)) {
                result = false;
            }
        }

        Log.d(TAG, "getLocationServicesRequired result: " + result);

        return result;
    }

}
