/*
 * Listener pair for a feedback request: success or failure, with no data passed.
 */
package com.quarinia.reign.api.callbacks;

public abstract class FeedbackResponse {
    public abstract void onSuccess();

    public abstract void onFailure();
};
