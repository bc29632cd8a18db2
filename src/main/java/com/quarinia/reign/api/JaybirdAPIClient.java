/*
 * Each instance builds its own Gson, OkHttp client with the shared network cache, and Retrofit
 * service, then offers one method per cloud call. Async methods wrap the app's callback in a
 * Retrofit Callback. Synchronous methods return the result or rethrow the RetrofitError. Every
 * failure path goes through getErrorType, which logs the failure, maps the HTTP status to an
 * APIErrorType, and on a 401 for a token-carrying call broadcasts that the token expired. Token
 * calls take the raw token and turn it into a Bearer header.
 */
package com.quarinia.reign.api;

import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quarinia.reign.BuildConfig;
import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.api.callbacks.FeedbackResponse;
import com.quarinia.reign.api.callbacks.ReignCloudCallback;
import com.quarinia.reign.api.callbacks.ReignCloudEpochCallback;
import com.quarinia.reign.api.callbacks.ReignCloudTorteVanCallback;
import com.quarinia.reign.api.callbacks.ReignCloudUserCreatedCallback;
import com.quarinia.reign.api.callbacks.ReignCloudUserInfoCallback;
import com.quarinia.reign.api.callbacks.ReignCloudUserLoginCallback;
import com.quarinia.reign.api.objects.ReignCloudEpoch;
import com.quarinia.reign.api.objects.ReignCloudLoginResponse;
import com.quarinia.reign.api.objects.ReignCloudTorteVan;
import com.quarinia.reign.api.objects.ReignCloudUser;
import com.quarinia.reign.api.objects.ReignCloudUserPod;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.communications.Broadcasts;
import com.quarinia.reign.converters.ActivityTypeConverter;
import com.quarinia.reign.converters.DateTimeConverter;
import com.quarinia.reign.converters.LocalDateConverter;
import com.quarinia.reign.enums.APIErrorType;
import com.quarinia.reign.enums.ActivityType;
import com.quarinia.reign.helpers.NetworkHelper;
import com.quarinia.reign.models.achievements.Goal;
import com.quarinia.reign.models.achievements.UserRecords;
import com.quarinia.reign.models.achievements.UserStatistic;
import com.quarinia.reign.models.history.Summary;
import com.squareup.okhttp.OkHttpClient;

import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

/**
 * Retrofit client of the Reign cloud API. It bridges the app's calls to
 * {@link JaybirdAPIInterface}: it builds the Authorization header from the raw token, and reports
 * every result through the app's callbacks with an {@link APIErrorType}. The base URL is the
 * system property "reign.endpoint", else BuildConfig.ENDPOINT_BASE.
 */
public class JaybirdAPIClient {
    private static final String TAG = JaybirdAPIClient.class.getSimpleName();

    /**
     * These three are sent as form values with the password grant; the refresh grant reuses only
     * the client id.
     */
    private static final String CLIENT_ID = "reign_android";
    private static final String SCOPE = "read write";
    private static final String GRANT_PASSWORD = "password";
    private static final String GRANT_REFRESH = "refresh_token";
    /**
     * The trailing space separates scheme and token, for example token "abc" becomes the header
     * "Bearer abc".
     */
    private static final String AUTH_SCHEME = "Bearer ";
    /**
     * Joda pattern used to turn the history range's DateTime bounds into day strings for the
     * request.
     */
    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Pod path value that stands for every pod of the account.
     */
    private static final String ANY_POD = "any";

    /**
     * Set once in the constructor and used by every call.
     */
    private JaybirdAPIInterface apiService;
    /**
     * May be null: sign-up calls the client before a user exists.
     */
    private User mUser;

    public JaybirdAPIClient() {
        // Without a user, failure logs show "-" in place of a user id.
        this(null);
    }

    public JaybirdAPIClient(User user) {
        mUser = user;
        // These adapters let responses with Joda DateTime, LocalDate and ActivityType fields be
        // read and written.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(DateTime.class, new DateTimeConverter())
                .registerTypeAdapter(LocalDate.class, new LocalDateConverter())
                .registerTypeAdapter(ActivityType.class, new ActivityTypeConverter())
                .create();
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setCache(NetworkHelper.getNetworkCache(JaybirdApplication.getContext()));
        // Create the rest adapter
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(System.getProperty("reign.endpoint", BuildConfig.ENDPOINT_BASE))
                .setClient(new OkClient(okHttpClient))
                .setConverter(new GsonConverter(gson))
                .build();

        // Retrofit builds the service from the interface's annotations; async or synchronous
        // behaviour follows each interface method's signature.
        apiService = restAdapter.create(JaybirdAPIInterface.class);
    }

    //User account

    /**
     * Password grant. On success the callback gets the access token, the refresh token and the
     * expiry in seconds.
     */
    public void loginUser(String email, String password, final ReignCloudUserLoginCallback callback) {
        apiService.loginUser(email, password, CLIENT_ID, SCOPE, GRANT_PASSWORD, new Callback<ReignCloudLoginResponse>() {
            @Override
            public void success(ReignCloudLoginResponse loginResponse, Response response) {
                callback.onLoginSuccess(loginResponse.getAccessToken(), loginResponse.getRefreshToken(), loginResponse.getExpiresIn());
            }

            @Override
            public void failure(RetrofitError error) {
                // withToken is false because a 401 here means bad credentials, not an expired
                // token, so no expiry broadcast is sent.
                callback.onLoginError(getErrorType("loginUser", error, false));
            }
        });
    }

    public void refreshToken(String refreshToken, final ReignCloudUserLoginCallback callback) {
        // A refused refresh token is likewise not broadcast as expired, so a failed refresh
        // reaches the callback as an error without setting off another refresh.
        apiService.refreshToken(refreshToken, CLIENT_ID, GRANT_REFRESH, new Callback<ReignCloudLoginResponse>() {
            @Override
            public void success(ReignCloudLoginResponse loginResponse, Response response) {
                callback.onLoginSuccess(loginResponse.getAccessToken(), loginResponse.getRefreshToken(), loginResponse.getExpiresIn());
            }

            @Override
            public void failure(RetrofitError error) {
                callback.onLoginError(getErrorType("refreshToken", error, false));
            }
        });
    }

    /**
     * @param birthDate the user's birthday as yyyy-MM-dd
     */
    public void resetPassword(String email, String birthDate, final ReignCloudCallback callback) {
        // The map is sent as the request body with exactly these two keys.
        HashMap<String, String> resetRequest = new HashMap<>();
        resetRequest.put("email", email);
        resetRequest.put("birthDate", birthDate);
        apiService.resetPassword(resetRequest, newCallback("resetPassword", callback, false));
    }

    public void createUser(String email, String password, String firstName, String lastName, final ReignCloudUserCreatedCallback callback) {
        // Creation needs no token, so the error mapping is called with withToken false; a 409
        // arrives as USER_EXISTS.
        ReignCloudUser cloudUser = new ReignCloudUser();
        cloudUser.setEmail(email);
        cloudUser.setPassword(password);
        cloudUser.setFirstName(firstName);
        cloudUser.setLastName(lastName);
        apiService.createUser(cloudUser, new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                callback.onUserCreatedSuccess();
            }

            @Override
            public void failure(RetrofitError error) {
                callback.onUserCreatedError(getErrorType("createUser", error, false));
            }
        });
    }

    public void getUserInfo(String userId, String authToken, final ReignCloudUserInfoCallback callback) {
        // Both user calls share newUserCallback, which always passes withToken true.
        apiService.getUserInfo(userId, getAuthHeader(authToken), newUserCallback("getUserInfo", callback));
    }

    public void updateUser(String userId, String authToken, ReignCloudUser user, final ReignCloudUserInfoCallback callback) {
        apiService.updateUser(userId, getAuthHeader(authToken), user, newUserCallback("updateUser", callback));
    }

    //User pod operations

    public void addUserPod(String userId, String authToken, String podMac, final ReignCloudCallback callback) {
        // The pod body carries only the MAC here; the user id and token go in the path and header.
        ReignCloudUserPod pod = new ReignCloudUserPod();
        pod.setMac(podMac);
        apiService.addUserPod(userId, getAuthHeader(authToken), pod, newCallback("addUserPod", callback, true));
    }

    //User epoch data

    /**
     * Synchronous, so it must run off the main thread. Returns NONE on success and MISSING_POD when
     * the service does not know the pod.
     */
    public APIErrorType uploadEpochs(String authToken, String podMac, List<ReignCloudEpoch> epochs) {
        // Any failure comes back as a value rather than an exception, so the caller branches on
        // the returned type.
        try {
            apiService.uploadEpochs(podMac, getAuthHeader(authToken), epochs);
            return APIErrorType.NONE;
        } catch (RetrofitError error) {
            APIErrorType errorType = getErrorType("uploadEpochs", error, true);
            // Only a 404 is renamed; for example 401 still returns UNAUTHORIZED and also sends the
            // expiry broadcast.
            return errorType == APIErrorType.NOT_FOUND ? APIErrorType.MISSING_POD : errorType;
        }
    }

    /**
     * Epochs of every pod of the account between the two times, in epoch seconds.
     */
    public void getUserEpochs(long minTime, long maxTime, String authToken, final ReignCloudEpochCallback callback) {
        // The ANY_POD path value asks for every pod; the min and max times go to the interface
        // unchanged.
        apiService.getUserEpochs(ANY_POD, minTime, maxTime, getAuthHeader(authToken), new Callback<List<ReignCloudEpoch>>() {
            @Override
            public void success(List<ReignCloudEpoch> epochs, Response response) {
                callback.onGetEpochSuccess(epochs);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.onGetEpochError(getErrorType("getUserEpochs", error, true));
            }
        });
    }

    //User ready/active data

    /**
     * @param userDate yyyy-MM-dd, or "last" for the latest stored date
     */
    public void getTorteVanForDate(String authToken, String podMac, String userDate, final ReignCloudTorteVanCallback callback) {
        apiService.getTorteVan(getAuthHeader(authToken), podMac, userDate, new Callback<ReignCloudTorteVan>() {
            @Override
            public void success(ReignCloudTorteVan torteVan, Response response) {
                callback.onGetTorteVanSuccess(torteVan);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.onGetTorteVanError(getErrorType("getTorteVan", error, true));
            }
        });
    }

    public void addTorteVan(String authToken, String podMac, String userDate, ReignCloudTorteVan torteVan, final ReignCloudCallback callback) {
        apiService.addTorteVan(getAuthHeader(authToken), podMac, userDate, torteVan, newCallback("addTorteVan", callback, true));
    }

    //User history, achievements. All synchronous: they throw RetrofitError on failure.

    public List<Summary> getHistoryDayRange(String authToken, DateTime start, DateTime end, Boolean charts) {
        // The bounds keep only their day part, with times of day dropped by the format. A null
        // start or end throws before any request is made.
        try {
            return apiService.getHistoryDayRange(getAuthHeader(authToken), start.toString(SERVER_DATE_FORMAT), end.toString(SERVER_DATE_FORMAT), charts);
        } catch (RetrofitError error) {
            // The mapped type is discarded; the call happens for its log line and possible expiry
            // broadcast, then the same error reaches the caller.
            getErrorType("getHistoryDayRange", error, true);
            throw error;
        }
    }

    /**
     * The two dates are sent as given, with no formatting applied here.
     */
    public List<Goal> getUserGoalsForDateRange(String authToken, String startDate, String endDate) {
        try {
            return apiService.getUserGoalsForDateRange(getAuthHeader(authToken), startDate, endDate);
        } catch (RetrofitError error) {
            getErrorType("getUserGoalsForDateRange", error, true);
            throw error;
        }
    }

    /**
     * Same pattern: the score and order strings pass through unchanged, and failures are logged
     * and rethrown.
     */
    public List<List<Goal>> getUserStreaks(String authToken, String minScore, int numRecords, String orderBy) {
        try {
            return apiService.getUserStreaks(getAuthHeader(authToken), minScore, numRecords, orderBy);
        } catch (RetrofitError error) {
            getErrorType("getUserStreaks", error, true);
            throw error;
        }
    }

    public UserStatistic getUserStatistics(String authToken) {
        try {
            return apiService.getUserStatistics(getAuthHeader(authToken));
        } catch (RetrofitError error) {
            getErrorType("getUserStatistics", error, true);
            throw error;
        }
    }

    public UserRecords getUserRecords(String authToken, int numRecords) {
        try {
            return apiService.getUserRecords(getAuthHeader(authToken), numRecords);
        } catch (RetrofitError error) {
            getErrorType("getUserRecords", error, true);
            throw error;
        }
    }

    //Helpers

    /**
     * Sends the user's feedback message; the response only tells success from failure.
     */
    public void sendFeedback(String authToken, String message, final FeedbackResponse response) {
        // The message is the only key of the request body.
        HashMap<String, String> feedback = new HashMap<>();
        feedback.put("message", message);
        apiService.sendFeedback(getAuthHeader(authToken), feedback, new Callback<Object>() {
            @Override
            public void success(Object o, Response r) {
                response.onSuccess();
            }

            @Override
            public void failure(RetrofitError error) {
                // FeedbackResponse has no error parameter, so the mapped type only matters here
                // for logging and the 401 broadcast.
                getErrorType("sendFeedback", error, true);
                response.onFailure();
            }
        });
    }

    /**
     * No check is made on the token, so a null token yields the header "Bearer null".
     */
    private String getAuthHeader(String authToken) {
        return AUTH_SCHEME + authToken;
    }

    /**
     * Shared by calls whose success carries no data. origin names the call in the log, and
     * withToken decides whether a 401 may broadcast.
     */
    private Callback<Object> newCallback(final String origin, final ReignCloudCallback callback, final boolean withToken) {
        return new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                callback.onSuccess();
            }

            @Override
            public void failure(RetrofitError error) {
                callback.onError(getErrorType(origin, error, withToken));
            }
        };
    }

    /**
     * Always maps with withToken true, because both user calls send a token.
     */
    private Callback<ReignCloudUser> newUserCallback(final String origin, final ReignCloudUserInfoCallback callback) {
        return new Callback<ReignCloudUser>() {
            @Override
            public void success(ReignCloudUser cloudUser, Response response) {
                callback.onGetUserSuccess(cloudUser);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.onGetUserError(getErrorType(origin, error, true));
            }
        };
    }

    /**
     * Maps a failed request to its error type. When a request that carried a token is refused
     * (401), the token is reported expired by the CLOUD_TOKEN_EXPIRED broadcast, which the
     * dashboard answers with a refresh.
     */
    private APIErrorType getErrorType(String origin, RetrofitError error, boolean withToken) {
        // UNKNOWN remains for any status not listed below, for example 500, and for failures with
        // no response at all.
        APIErrorType errorType = APIErrorType.UNKNOWN;
        // Network failures are checked first because they have no HTTP response to read.
        if (error.getKind() == RetrofitError.Kind.NETWORK) {
            errorType = APIErrorType.NETWORK;
        } else if (error.getResponse() != null) {
            switch (error.getResponse().getStatus()) {
                case 401:
                case 403:
                    // 401 and 403 both map to UNAUTHORIZED, but only 401 triggers the broadcast
                    // below.
                    errorType = APIErrorType.UNAUTHORIZED;
                    break;
                case 404:
                    errorType = APIErrorType.NOT_FOUND;
                    break;
                case 409:
                    errorType = APIErrorType.USER_EXISTS;
                    break;
            }
        }
        // Logs the call name, the user id or "-", the mapped type and the error message for every
        // failure, before any broadcast.
        Log.w(TAG, String.format("%s failed for user %s: %s %s", origin,
                mUser == null ? "-" : String.valueOf(mUser.getUserId()), errorType, error.getMessage()));
        // The response is checked for null again because a network failure has none. A 403, or any
        // 401 from a call made with withToken false, sends nothing.
        if (withToken && error.getResponse() != null && error.getResponse().getStatus() == 401) {
            JaybirdApplication.getContext().sendBroadcast(new Intent(Broadcasts.CLOUD_TOKEN_EXPIRED));
        }
        return errorType;
    }
}
