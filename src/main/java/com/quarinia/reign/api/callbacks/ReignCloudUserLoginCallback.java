package com.quarinia.reign.api.callbacks;

import com.quarinia.reign.enums.APIErrorType;

/**
 * Callback for login. On success it receives the access token, the refresh token and the expiry in
 * seconds.
 */
public abstract class ReignCloudUserLoginCallback {
    public abstract void onLoginSuccess(String accessToken, String refreshToken, int expiresIn);

    public abstract void onLoginError( APIErrorType error);
};
