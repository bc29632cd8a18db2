package com.quarinia.reign.api.callbacks;

import com.quarinia.reign.enums.APIErrorType;

/**
 * Callback for login. On success it receives the user id, access token and triathlon status.
 */
public abstract class ReignCloudUserLoginCallback {
    public abstract void onLoginSuccess(String userId, String accessToken, int triathlonStatus);

    public abstract void onLoginError( APIErrorType error);
};
