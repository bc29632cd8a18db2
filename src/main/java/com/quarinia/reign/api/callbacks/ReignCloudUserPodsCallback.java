/*
 * Listener for fetching a user's pods: success receives the ReignCloudUserPod list, and failure
 * receives an APIErrorType.
 */
package com.quarinia.reign.api.callbacks;

import com.quarinia.reign.api.objects.ReignCloudUserPod;
import com.quarinia.reign.enums.APIErrorType;

import java.util.List;

public abstract class ReignCloudUserPodsCallback {
    public abstract void onGetUserPodsSuccess(List<ReignCloudUserPod> models);

    public abstract void onGetUserPodsError(APIErrorType error);
};
