// Stand-in for the Twitter kit (not served by any registry): hands out the statuses service.
package com.twitter.sdk.android.core;

import android.util.Log;

import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.services.StatusesService;

public class TwitterApiClient {
    private static final String TAG = "TwitterApiClient";

    public StatusesService getStatusesService() {
        return new StatusesService() {
            @Override
            public void update(String status, Long inReplyToStatusId, Boolean possiblySensitive, Double latitude,
                               Double longitude, String placeId, Boolean displayCoordinates, Boolean trimUser,
                               String mediaIds, Callback<Tweet> callback) {
                // No session and no network here: the status is logged, not posted.
                Log.d(TAG, "Status not posted: " + status);
            }
        };
    }
}
