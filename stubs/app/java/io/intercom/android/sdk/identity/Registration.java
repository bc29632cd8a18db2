// Stand-in for the Intercom messaging SDK (not served by any registry): a user's identity.
package io.intercom.android.sdk.identity;

import java.util.Map;

public class Registration {
    private String mEmail;
    private String mUserId;
    private Map<String, Object> mUserAttributes;

    public static Registration create() {
        return new Registration();
    }

    public Registration withEmail(String email) {
        mEmail = email;
        return this;
    }

    public Registration withUserId(String userId) {
        mUserId = userId;
        return this;
    }

    public Registration withUserAttributes(Map<String, Object> userAttributes) {
        mUserAttributes = userAttributes;
        return this;
    }
}
