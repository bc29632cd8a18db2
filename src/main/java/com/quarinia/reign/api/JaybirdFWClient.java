package com.quarinia.reign.api;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quarinia.reign.BuildConfig;
import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.api.callbacks.ReignCloudCallback;
import com.quarinia.reign.enums.APIErrorType;
import com.quarinia.reign.helpers.LogHelper;
import com.quarinia.reign.models.FWVersion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

import timber.log.Timber;

    /**
     * Retrofit client that downloads the firmware configuration and selects the firmware URLs
     * supported by this app version. Results are reported through the
     * {@link com.quarinia.reign.api.callbacks.ReignCloudCallback ReignCloudCallback} interface,
     * so HTTP response processing is minimal.
     */
public class JaybirdFWClient {
    private static final String TAG = JaybirdFWClient.class.getSimpleName();
    public static final String ENDPOINT_BASE = "https://firmware.example/fw";
    String ENDPOINT_FIRMWARE = "android/android_config.json";

    private JaybirdFWInterface apiService;
    private static RestAdapter restAdapter;

    public JaybirdFWClient() {
        Gson gson = new GsonBuilder()
                .create();
        // Create the rest adapter
        restAdapter = new RestAdapter.Builder()
                .setEndpoint(System.getProperty("reign.firmware.endpoint", ENDPOINT_BASE))
                .setConverter(new GsonConverter(gson))
                .build();

        apiService = restAdapter.create(JaybirdFWInterface.class);
    }

    /**
     * On success sets the three JaybirdApplication firmware URLs, then calls onSuccess. On a
     * JSONException the callback is never invoked; on a request failure it calls onError.
     */
    public void getFirmwareVersion(final ReignCloudCallback reignCloudCallback) {
        apiService.getFirmwareVersion(ENDPOINT_FIRMWARE, new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                Log.d(TAG, "FW response: "+new Gson().toJson(o));
                JSONObject config =null;
                try {
                    //App version code the firmware list is matched against
                    int appVersion = BuildConfig.VERSION_CODE;

                    // The Gson-parsed Object is turned back into JSON text so org.json can read
                    // it. getString throws if any of the three top-level keys is missing, which
                    // skips onSuccess.
                    config = new JSONObject(new Gson().toJson(o));
                    //set the base urls
                    JaybirdApplication.fwVersionURL = config.getString("VERSION_NUMBER_FILE");
                    JaybirdApplication.fwImageURL = config.getString("VERSION_IMAGE_FILE");
                    JaybirdApplication.fwCSKeysURL = config.getString("VERSION_CSKEYS_FILE");

                    //now, iterate through the FW versions, and assign new requested FW if it's supported by this app version code
                    JSONArray fwVersions = config.optJSONArray("FW_VERSIONS");
                    // FW_VERSIONS is optional; without it the top-level URLs set above stay in
                    // effect.
                    Log.d(TAG, "fwVersions downloaded: "+(fwVersions==null ? 0:fwVersions.length()));
                    if( fwVersions != null && fwVersions.length()>0) {
                        List<FWVersion> fwVersionList = new ArrayList<FWVersion>();
                        for(int i=0; i<fwVersions.length(); i++) {
                            JSONObject fwVersion  = fwVersions.getJSONObject(i);
                            // An entry without MIN_CLIENT_VERSION_CODE gets 999, above appVersion
                            // 124, so it is never applied.
                            FWVersion fwVersionHolder = new FWVersion(fwVersion.optString("VERSION_NUMBER_FILE", ""),
                                    fwVersion.optString("VERSION_IMAGE_FILE", ""),
                                    fwVersion.optString("VERSION_CSKEYS_FILE", ""),
                                    fwVersion.optString("VERSION_IMAGE_CHECKSUM_FILE", ""),
                                    fwVersion.optString("VERSION_CSKEYS_CHECKSUM_FILE", ""),
                                    fwVersion.optInt("MIN_CLIENT_VERSION_CODE", 999));
                            fwVersionList.add(fwVersionHolder);
                        }

                        // The loop keeps overwriting and stops at the first entry above
                        // appVersion, so it picks the highest supported entry only if this sort
                        // puts minimum versions in ascending order. Example: minimums 100, 120,
                        // 130 with appVersion 124 apply 100, then 120, and stop at 130.
                        Collections.sort(fwVersionList);
                        //now, go down the list until we match and upgrade only if it's supported by the app version code
                        for(FWVersion fwVersion : fwVersionList) {
                            if(fwVersion.getMinClientVersion() > appVersion)
                                break;
                            JaybirdApplication.fwVersionURL = fwVersion.getVersionURL();
                            JaybirdApplication.fwImageURL = fwVersion.getImageURL();
                            JaybirdApplication.fwCSKeysURL = fwVersion.getCsKeysURL();
                        }
                    }
                    // Called even when no entry matched, leaving the top-level URLs.
                    reignCloudCallback.onSuccess();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                logRetrofitError("getFirmwareVersion", error);
                reignCloudCallback.onError(error.getKind() == RetrofitError.Kind.NETWORK ? APIErrorType.NETWORK : APIErrorType.UNKNOWN);
            }
        });
    }

    /**
     * Errors without a response body, such as timeouts, are not logged.
     */
    private void logRetrofitError(String origin, RetrofitError error) {
        if (error != null && error.getResponse() != null
                && error.getResponse().getBody() != null) {
            // Decodes the bytes with the platform default charset.
            String errorString = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
            String deviceInfoForLog = LogHelper.getDeviceInfoForLog();

            //combine the error response with device info and the logcat output
            Timber.e("FW API Error in %s\n%s\nRetrofit Error: %s\nLog: %s", origin, deviceInfoForLog, errorString, LogHelper.getFullLogcat());
        }
    }

    private void logResponseBody(Response response) {
        if (response.getBody() != null) {
            TypedInput body = response.getBody();
            // Only byte-array bodies are logged; other body types are skipped.
            if (body instanceof TypedByteArray) {
                String bodyString = new String(((TypedByteArray) body).getBytes());
                Log.d(TAG, bodyString);
            }
        }
    }
}
