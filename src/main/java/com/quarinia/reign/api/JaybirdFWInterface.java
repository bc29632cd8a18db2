/*
 * Fetches a firmware config file by an encoded relative path under the client's base endpoint.
 */
package com.quarinia.reign.api;

import retrofit.Callback;
import retrofit.http.EncodedPath;
import retrofit.http.GET;

public interface JaybirdFWInterface {

    @GET("/{path}")
    void getFirmwareVersion(@EncodedPath("path") String path, Callback<Object> callback);

}
