/*
 * Listener for an epoch download: success receives the epoch list, and failure receives the
 * APIErrorType describing the error.
 */
package com.quarinia.reign.api.callbacks;

import com.quarinia.reign.api.objects.ReignCloudEpoch;
import com.quarinia.reign.enums.APIErrorType;

import java.util.List;

public abstract class ReignCloudEpochCallback {

    public abstract void onGetEpochSuccess(List<ReignCloudEpoch> epochList);

    public abstract void onGetEpochError( APIErrorType error);
};
