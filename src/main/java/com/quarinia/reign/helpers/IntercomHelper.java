/*
 * Registers the given user with Intercom as an identified user, keyed by email and by the numeric
 * user id turned into a string. The first and last names, joined by a space, go in as a "name"
 * attribute. The user must be non-null, because it is dereferenced for the debug log line first.
 */
package com.quarinia.reign.helpers;

import android.util.Log;

import com.quarinia.reign.api.objects.User;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import java.util.HashMap;
import java.util.Map;

public class IntercomHelper {

    private static final String TAG = IntercomHelper.class.getSimpleName();

    public static void registerUser(User user) {
        Log.d(TAG, "Registering user: " + user.getEmail() + " for ID: " + user.getUserId());

        Map<String, Object> userAttributes = new HashMap<String, Object>();
        userAttributes.put("name", user.getFirstName() + " " + user.getLastName());

        Intercom.client().registerIdentifiedUser(Registration.create()
                .withEmail(user.getEmail())
                .withUserId(String.valueOf(user.getUserId()))
                .withUserAttributes(userAttributes));
    }

}
