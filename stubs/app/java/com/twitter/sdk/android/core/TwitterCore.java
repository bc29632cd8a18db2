// Stand-in for the Twitter kit (not served by any registry; a sign-in service): no one ever signs in here.
package com.twitter.sdk.android.core;

import io.fabric.sdk.android.Kit;

public class TwitterCore extends Kit {
    private static TwitterCore sInstance;
    private final TwitterAuthConfig mAuthConfig;
    private final SessionManager mSessionManager = new SessionManager();
    private final TwitterApiClient mApiClient = new TwitterApiClient();

    public TwitterCore(TwitterAuthConfig authConfig) {
        mAuthConfig = authConfig;
        sInstance = this;
    }

    public static TwitterCore getInstance() {
        return sInstance;
    }

    public SessionManager getSessionManager() {
        return mSessionManager;
    }

    public TwitterApiClient getApiClient() {
        return mApiClient;
    }

    /** Holds the signed-in session: none, since the sign-in service is not rebuilt. */
    public static class SessionManager {
        public Object getActiveSession() {
            return null;
        }
    }
}
