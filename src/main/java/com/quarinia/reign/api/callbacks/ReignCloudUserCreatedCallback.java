/*
 * Listener for user creation: success carries no data, and failure carries an APIErrorType.
 */
package com.quarinia.reign.api.callbacks;

import com.quarinia.reign.enums.APIErrorType;

public abstract class ReignCloudUserCreatedCallback {
    public abstract void onUserCreatedSuccess();

    public abstract void onUserCreatedError(APIErrorType error);
};
