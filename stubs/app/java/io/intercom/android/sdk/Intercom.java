// Stand-in for the Intercom messaging SDK (not served by any registry): keeps the registered user, sends nothing anywhere.
package io.intercom.android.sdk;

import android.app.Application;
import android.util.Log;

import io.intercom.android.sdk.identity.Registration;

public class Intercom {
    private static final String TAG = "Intercom";
    private static Intercom sClient;
    private Registration mRegistration;

    public static void initialize(Application application, String apiKey, String appId) {
        sClient = new Intercom();
    }

    public static Intercom client() {
        return sClient;
    }

    public void registerIdentifiedUser(Registration registration) {
        mRegistration = registration;
        Log.d(TAG, "Registered a user");
    }

    public void reset() {
        mRegistration = null;
    }
}
