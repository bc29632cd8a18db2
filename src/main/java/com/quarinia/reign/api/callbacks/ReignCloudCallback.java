/*
 * Generic cloud request listener: success carries nothing, and errors carry an APIErrorType.
 */
package com.quarinia.reign.api.callbacks;

import com.quarinia.reign.enums.APIErrorType;

public abstract class ReignCloudCallback {
    public abstract void onSuccess();

    public abstract void onError(APIErrorType error);
};
