package com.quarinia.reign.api.callbacks;

import com.quarinia.reign.api.objects.ReignCloudTorteVan;
import com.quarinia.reign.enums.APIErrorType;

/**
 * Callback for a ready/active request that returns one ReignCloudTorteVan or an error type.
 */
public abstract class ReignCloudTorteVanCallback {
    public abstract void onGetTorteVanSuccess(ReignCloudTorteVan torteVan);

    public abstract void onGetTorteVanError(APIErrorType error);
};
