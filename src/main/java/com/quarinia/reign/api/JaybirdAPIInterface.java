/*
 * Declares, for Retrofit 1, the HTTP calls the app makes to its cloud API: login and token
 * refresh, password reset, registration, the user profile, pods, raw epoch upload and query,
 * per-day tortevan data, history summaries, records, statistics, streaks, goals and feedback. Each
 * endpoint template is built from API_VERSION plus PATH_ names inside braces, so every @Path name
 * must match its placeholder text exactly. Methods that take a Callback return at once and deliver
 * the parsed result or error to it, while methods that return a value block the calling thread
 * until the response is parsed. Authenticated calls take the whole Authorization header value as a
 * string argument.
 */
package com.quarinia.reign.api;

import com.quarinia.reign.api.objects.ReignCloudEpoch;
import com.quarinia.reign.api.objects.ReignCloudLoginResponse;
import com.quarinia.reign.api.objects.ReignCloudTorteVan;
import com.quarinia.reign.api.objects.ReignCloudUser;
import com.quarinia.reign.api.objects.ReignCloudUserPod;
import com.quarinia.reign.models.achievements.Goal;
import com.quarinia.reign.models.achievements.UserRecords;
import com.quarinia.reign.models.achievements.UserStatistic;
import com.quarinia.reign.models.history.Summary;

import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Retrofit interface describing the endpoints of the Reign cloud API.
 */
public interface JaybirdAPIInterface {
    /**
     * Every ENDPOINT_ constant starts with this prefix, so changing it moves all paths at once.
     */
    public final static String API_VERSION = "/v2";

    /**
     * Most PATH_ names fill a "{name}" placeholder in a template, but PATH_MIN_TIME, PATH_MAX_TIME
     * and PATH_CHARTS are used only as query parameter names, by getUserEpochs and
     * getHistoryDayRange.
     */
    public final static String PATH_USERID = "userId";
    public final static String PATH_MIN_DATE = "minDate";
    public final static String PATH_MAX_DATE = "maxDate";
    public final static String PATH_USER_DATE = "userDate";
    public final static String PATH_MIN_TIME = "minTime";
    public final static String PATH_MAX_TIME = "maxTime";
    public final static String PATH_MAC = "podMAC";
    public final static String PATH_MIN_SCORE = "minScore";
    public final static String PATH_CHARTS = "charts";

    /**
     * "n" is the count query shared by getUserRecords and both streak methods.
     */
    public final static String QUERY_NUM_RECORDS = "n";
    public final static String QUERY_ORDER_BY = "orderby";


    //Endpoints
    public final static String ENDPOINT_LOGIN = API_VERSION + "/accounts/oauth2/token/";
    public final static String ENDPOINT_RESET = API_VERSION + "/accounts/reset/";
    public final static String ENDPOINT_REGISTER = API_VERSION + "/accounts/register/";
    public final static String ENDPOINT_USER = API_VERSION + "/accounts/users/{" + PATH_USERID + "}/";
    public final static String ENDPOINT_POD = API_VERSION + "/accounts/users/{" + PATH_USERID + "}/pods/";
    public final static String ENDPOINT_EPOCH = API_VERSION + "/raw/epochs/{" + PATH_MAC + "}/";
    /**
     * Builds the same path as ENDPOINT_EPOCH; the uploads POST to it, and getUserEpochs GETs it
     * with time bounds.
     */
    public final static String ENDPOINT_GET_EPOCH = API_VERSION + "/raw/epochs/{" + PATH_MAC + "}/";
    /**
     * With minDate A and maxDate B, this expands to /v2/history/days/A/B/, so both bounds must be
     * strings that are valid as path segments.
     */
    public final static String ENDPOINT_HISTORY_DAY_RANGE = API_VERSION + "/history/days/{" + PATH_MIN_DATE + "}/{" + PATH_MAX_DATE + "}/";
    public final static String ENDPOINT_TORTEVAN = API_VERSION + "/raw/tortevan/{" + PATH_MAC + "}/{" + PATH_USER_DATE + "}/";
    public final static String ENDPOINT_RECORDS = API_VERSION + "/history/records/";
    public final static String ENDPOINT_STATISTICS = API_VERSION + "/history/statistics/";
    /**
     * The minimum score goes in the path, while the count and ordering are sent as query
     * parameters.
     */
    public final static String ENDPOINT_STREAKS = API_VERSION + "/history/streaks/{"+PATH_MIN_SCORE+"}/";
    public final static String ENDPOINT_GOALS = API_VERSION + "/history/goals/{" + PATH_MIN_DATE + "}/{" + PATH_MAX_DATE + "}/";
    public final static String ENDPOINT_FEEDBACK = API_VERSION + "/feedback/";


    //User login
    @FormUrlEncoded
    @POST(ENDPOINT_LOGIN)
    void loginUser(@Field("username") String email
            , @Field("password") String password
            , @Field("client_id") String clientId
            , @Field("scope") String scope
            , @Field("grant_type") String grantType
            , Callback<ReignCloudLoginResponse> callback);

    /**
     * Posts to the same token endpoint as loginUser; only the form fields differ, with
     * refresh_token sent in place of username, password and scope, and a grant type chosen by the
     * caller.
     */
    @FormUrlEncoded
    @POST(ENDPOINT_LOGIN)
    void refreshToken(@Field("refresh_token") String refreshToken
            , @Field("client_id") String clientId
            , @Field("grant_type") String grantType
            , Callback<ReignCloudLoginResponse> callback);

    /**
     * The map is sent as the request body through the adapter's converter, so its keys are
     * whatever the caller puts in it; no Authorization header is sent.
     */
    @POST(ENDPOINT_RESET)
    void resetPassword(@Body HashMap<String, String> userEmail, Callback<Object> callback);

    /**
     * Like login and reset, registration sends no Authorization header.
     */
    @POST(ENDPOINT_REGISTER)
    void createUser(@Body ReignCloudUser user, Callback<Object> callback);

    /**
     * accessTokenFull is used verbatim as the header value, so the caller must already include any
     * scheme prefix.
     */
    @GET(ENDPOINT_USER)
    void getUserInfo(@Path(PATH_USERID) String userId
            , @Header("Authorization") String accessTokenFull
            , Callback<ReignCloudUser> callback);

    /**
     * PATCH to the same path getUserInfo reads; the callback receives the user object parsed from
     * the response.
     */
    @PATCH(ENDPOINT_USER)
    void updateUser(@Path(PATH_USERID) String userId
            , @Header("Authorization") String accessTokenFull
            , @Body ReignCloudUser user
            , Callback<ReignCloudUser> callback);


    //User pod operations
    @GET(ENDPOINT_POD)
    void getUserPods(@Path(PATH_USERID) String userId
            , @Header("Authorization") String accessTokenFull
            , Callback<List<ReignCloudUserPod>> callback);

    /**
     * Posts one pod to the collection that getUserPods lists for the same userId.
     */
    @POST(ENDPOINT_POD)
    void addUserPod(@Path(PATH_USERID) String userId
            , @Header("Authorization") String accessTokenFull
            , @Body ReignCloudUserPod pod
            , Callback<Object> callback);



    //User epoch data
    @POST(ENDPOINT_EPOCH)
    Response uploadEpochs(@Path(PATH_MAC) String podMac
            , @Header("Authorization") String accessTokenFull
            , @Body List<ReignCloudEpoch> epochList);

    /**
     * Overload of the blocking uploadEpochs above. This one returns at once and reports through
     * the callback, while the other returns the raw Response and holds its caller until the
     * request finishes.
     */
    @POST(ENDPOINT_EPOCH)
    void uploadEpochs(@Path(PATH_MAC) String podMac
            , @Header("Authorization") String accessTokenFull
            , @Body List<ReignCloudEpoch> epochList
            , Callback<Object> callback);

    /**
     * The bounds are sent as query parameters, giving a query of the form minTime=X&maxTime=Y;
     * their units are whatever the caller passes.
     */
    @GET(ENDPOINT_GET_EPOCH)
    void getUserEpochs(@Path(PATH_MAC) String podMac
            , @Query(PATH_MIN_TIME) long minTime
            , @Query(PATH_MAX_TIME) long maxTime
            , @Header("Authorization") String accessTokenFull
            , Callback<List<ReignCloudEpoch>> callback);


    //User ready/active data
    @GET(ENDPOINT_TORTEVAN)
    void getTorteVan(@Header("Authorization") String accessTokenFull
            , @Path(PATH_MAC) String podMac
            , @Path(PATH_USER_DATE) String userDate
            , Callback<ReignCloudTorteVan> callback);

    /**
     * Same template as getTorteVan; PUT stores the object for that pod and date.
     */
    @PUT(ENDPOINT_TORTEVAN)
    void addTorteVan(@Header("Authorization") String accessTokenFull
            , @Path(PATH_MAC) String podMac
            , @Path(PATH_USER_DATE) String userDate
            , @Body ReignCloudTorteVan ready
            , Callback<Object> callback);


    //User full historical data
    @GET(ENDPOINT_HISTORY_DAY_RANGE)
    List<Summary> getHistoryDayRange(@Header("Authorization") String accessTokenFull
            , @Path(PATH_MIN_DATE) String minDate
            , @Path(PATH_MAX_DATE) String maxDate
            , @Query(PATH_CHARTS) Boolean charts);

    //User Records
    @GET(ENDPOINT_RECORDS)
    UserRecords getUserRecords(@Header("Authorization") String accessTokenFull
            , @Query(QUERY_NUM_RECORDS) int numRecords);

    //GET statistics
    @GET(ENDPOINT_STATISTICS)
    UserStatistic getUserStatistics(@Header("Authorization") String accessTokenFull);

    //GET streaks
    @GET(ENDPOINT_STREAKS)
    List<List<Goal>> getUserStreaks(@Header("Authorization") String accessTokenFull
            , @Path(PATH_MIN_SCORE) String minScore
            , @Query(QUERY_NUM_RECORDS) int numRecords
            , @Query(QUERY_ORDER_BY) String orderBy);

    /**
     * Declared the same way as getUserStreaks against the same endpoint, so any difference in
     * results comes only from the minScore, count and orderby values passed.
     */
    @GET(ENDPOINT_STREAKS)
    List<List<Goal>> getLatestStreak(@Header("Authorization") String accessTokenFull
            , @Path(PATH_MIN_SCORE) String minScore
            , @Query(QUERY_NUM_RECORDS) int numRecords
            , @Query(QUERY_ORDER_BY) String orderBy);


    /**
     * Unlike getHistoryDayRange, this sends no charts query and returns a flat list of goals
     * rather than summaries.
     */
    @GET(ENDPOINT_GOALS)
    List<Goal> getUserGoalsForDateRange(@Header("Authorization") String authHeader
            , @Path(PATH_MIN_DATE) String minDate
            , @Path(PATH_MAX_DATE) String maxDate);


    //User feedback
    @POST(ENDPOINT_FEEDBACK)
    void sendFeedback(@Header("Authorization") String accessTokenFull
            , @Body HashMap<String, String> feedback
            , Callback<Object> callback);
}
