/*
 * Checks whether the device has a connected active network, and hands out one OkHttp response
 * cache. The cache holds 10 MB under "responses" in the app's cache directory; it is created on
 * first request and reused after that.
 */
package com.quarinia.reign.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.squareup.okhttp.Cache;

import java.io.File;

public class NetworkHelper {

    private static final String CACHE_DIRECTORY = "responses";
    private static final int CACHE_SIZE = 1024 * 1024 * 10; //10mb

    /**
     * Public freshness limits in seconds: 60 for max age and 604800 (7 × 24 × 60 × 60) for max
     * stale. Nothing in this class applies them.
     */
    public static final int CACHE_MAX_AGE = 60; //60 seconds
    public static final int CACHE_MAX_STALE = 7 * 24 * 60 * 60; //7 days

    private static Cache sCache;

    public static boolean isNetworkAvailable(Context con) {
        ConnectivityManager cm = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo returns null, and the result is false.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        return isConnected;
    }

    public static Cache getNetworkCache(Context con) {
        // Later calls return the first Cache created, whatever context they pass in.
        if (sCache == null) {
            File httpCacheDirectory = new File(con.getCacheDir(), CACHE_DIRECTORY);
            sCache = new Cache(httpCacheDirectory, CACHE_SIZE);
        }
        return sCache;
    }

}
