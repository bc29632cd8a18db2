/*
 * Listener for a user info request: success hands over a ReignCloudUser, and failure hands over an
 * APIErrorType.
 */
package com.quarinia.reign.api.callbacks;

import com.quarinia.reign.api.objects.ReignCloudUser;
import com.quarinia.reign.enums.APIErrorType;

public abstract class ReignCloudUserInfoCallback {
    public abstract void onGetUserSuccess(ReignCloudUser user);

    public abstract void onGetUserError(APIErrorType error);
};
