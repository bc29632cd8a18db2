/*
 * Holds the signed-in user's account, tokens, body metrics, sleep schedule and activity answers,
 * and moves that record between storage, the application cache and the cloud. getLoggedInUser
 * reads the stored user through DataServiceLayer. saveUserToDevice writes it back and then caches
 * it in JaybirdApplication on a pool thread. saveUserToCloud builds a ReignCloudUser with
 * toCloudUser, sends it through JaybirdAPIClient and only logs the outcome. Bed time and wake time
 * are reduced modulo 24*60*60, the number of seconds in a day.
 */
package com.quarinia.reign.api.objects;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.quarinia.reign.Constants;
import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.R;
import com.quarinia.reign.api.JaybirdAPIClient;
import com.quarinia.reign.api.callbacks.ReignCloudUserInfoCallback;
import com.quarinia.reign.data.db.DataServiceLayer;
import com.quarinia.reign.enums.APIErrorType;
import com.quarinia.reign.enums.Gender;

import java.io.Serializable;
import java.util.Calendar;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class User implements Serializable {

    public static final int METRIC = 0;
    public static final int IMPERIAL = 1;
    public static final int MALE = 0;
    public static final int FEMALE = 1;

    public static final int LOCATION_CONSENT_YES = 0;
    public static final int LOCATION_CONSENT_NO = 1;

    private static final String TAG = User.class.getSimpleName();

    private int userId;
    /**
     * Token and MAC fields start as empty strings, so a new User never returns null for them until
     * a setter stores null.
     */
    private String authToken = "";
    private String refreshToken = "";
    private long tokenExpiration = 0L;
    private String podMAC = "";
    private String firstName;
    private String lastName;
    private String email;
    private DateTime birthday;
    private long birthday_old;
    private float weight;
    private float height;
    /**
     * Defaults to MALE, so isMale() is true until a gender is set.
     */
    private com.quarinia.reign.enums.Gender gender = Gender.MALE;
    private boolean isMetric;
    private int bedTime;
    private int optimalSleepAmount;
    private boolean locationConsent = false;
    private DateTime joinDate;
    /**
     * Starts non-null so ReignCloudUser.toLocalUser can call getUserInfo() setters directly;
     * toCloudUser still checks for null because setUserInfo can replace it.
     */
    private UserInfo userInfo = new UserInfo();
    private boolean setupComplete;
    private int timeZoneOffset;
    private double initialGoal;

    public User(){

    }

    /**
     * Only id and token are set; every other field keeps its default.
     */
    public User(int userId, String authToken){
        this.userId = userId;
        this.authToken = authToken;
    }

    public static User getLoggedInUser(final Context context){
        User user = DataServiceLayer.getCurrentUser(context);

        return user;
    }

    /**
     * Returns at once, and the save happens on the shared pool. The task saves this same instance,
     * so edits made before it runs are saved too.
     */
    public void saveUserToDevice(final Context context){
        // Save the user locally and cache it in the application
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                DataServiceLayer.saveUser(context, User.this);
                // The user is cached only after saveUser returns, so the cache is updated only
                // after the save call has run.
                JaybirdApplication.setUser(User.this);

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Method to start an AsyncTask to update the user's information in the cloud
     * @param context
     */
    public void saveUserToCloud(final Context context) {

        // Save updated user info to server
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                JaybirdAPIClient client = new JaybirdAPIClient(User.this);
                // Sends the literal id "self" with the current authToken field. toCloudUser runs
                // on this background thread and may clamp userInfo's workout indices in place.
                client.updateUser("self", authToken, toCloudUser(context), new ReignCloudUserInfoCallback() {
                    @Override
                    public void onGetUserSuccess(ReignCloudUser user) {
                        // The returned cloud user is not merged back; both outcomes only write a
                        // Crashlytics log line.
                        Crashlytics.log(Log.DEBUG, TAG, "User updated to cloud");
                    }

                    @Override
                    public void onGetUserError(APIErrorType apiErrorType) {
                        Crashlytics.log(Log.WARN, TAG, "Error saving user to cloud");
                    }
                });

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public int getOptimalSleepAmount() {
        return optimalSleepAmount;
    }

    public void setOptimalSleepAmount(int optimalSleepAmount) {
        this.optimalSleepAmount = optimalSleepAmount;
    }

    public boolean isMetric() {
        return isMetric;
    }

    public void setMetric(boolean metric) {
        isMetric = metric;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getRefreshToken() {
        // Turns a null left by setRefreshToken or by deserialization into "" and stores it.
        if(refreshToken == null){
            refreshToken = "";
        }
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getPodMAC() {
        return podMAC;
    }

    public void setPodMAC(String podMAC) {
        this.podMAC = podMAC;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public boolean isMale(){
        return this.gender == Gender.MALE;
    }

    public void setMale(boolean male){
        this.gender = male ? Gender.MALE : Gender.FEMALE;
    }

    public boolean isLocationConsent() {
        return locationConsent;
    }

    public void setLocationConsent(boolean locationConsent) {
        this.locationConsent = locationConsent;
    }

    /**
     * Adds one day to a negative value and stores that back in the field, then reduces modulo one
     * day. For example, -3600 becomes 82800. The result is in 0..86399 for any stored value from
     * -86400 upward.
     */
    public int getBedTime() {
        // Make sure we don't go negative
        if(this.bedTime < 0){
            this.bedTime += 24 * 60 * 60;
        }
        return this.bedTime % (24 * 60 * 60);
    }

    public void setBedTime(int bedTime) {
        this.bedTime = bedTime;
    }

    /**
     * Reads the raw field rather than getBedTime, so a negative bed time is seen as is until
     * getBedTime has normalized it. For example, 82800 + 28800 = 111600, which wraps to 25200.
     */
    public int getWakeTime() {
        return (this.bedTime + this.optimalSleepAmount) % (24 * 60 * 60);
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public long getBirthday_old() {
        return birthday_old;
    }

    public void setBirthday_old(long birthday_old) {
        this.birthday_old = birthday_old;
    }

    public DateTime getBirthday() {
        return this.birthday;
    }

    public void setBirthday(DateTime birthday) {
        this.birthday = birthday;
    }

    /**
     * Counts whole standard days from birthday to now and divides by Constants.DAYS_PER_YEAR.
     * Joda's Duration treats a null start as now, so a missing birthday gives 0.
     */
    public float getAge(){
        return new Duration(birthday, DateTime.now()).toStandardDays().getDays() / Constants.DAYS_PER_YEAR;
    }

    public com.quarinia.reign.enums.Gender getGender() {
        return gender;
    }

    public void setGender(com.quarinia.reign.enums.Gender gender) {
        this.gender = gender;
    }

    public boolean isSetupComplete() {
        return setupComplete;
    }

    public void setSetupComplete(boolean setupComplete) {
        this.setupComplete = setupComplete;
    }

    public int getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public void setTimeZoneOffset(int timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    public double getInitialGoal() {
        return initialGoal;
    }

    public void setInitialGoal(double initialGoal) {
        this.initialGoal = initialGoal;
    }

    public DateTime getJoinDate() {
        return joinDate;
    }

    public void setJoinDate(DateTime joinDate) {
        this.joinDate = joinDate;
    }

    public long getTokenExpiration() {
        return tokenExpiration;
    }

    public void setTokenExpiration(long tokenExpiration) {
        this.tokenExpiration = tokenExpiration;
    }

    @Override
    public String toString() {
        // Leaves out both tokens. The birthday prints as epoch milliseconds, or "None Set" when it
        // is null.
        return "User{" +
                "userId=" + userId +
                ", podMAC='" + podMAC + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", email='" + email + '\'' +
                ", birthday=" + (birthday == null ? "None Set" : birthday.getMillis()) +
                ", birthday_old=" + birthday_old +
                ", weight=" + weight +
                ", height=" + height +
                ", gender=" + gender +
                ", isMale=" + isMale() +
                ", isMetric=" + isMetric +
                ", bedTime=" + bedTime +
                ", optimalSleepAmount=" + optimalSleepAmount +
                ", locationConsent=" + locationConsent +
                ", userInfo=" + (userInfo == null ? "Empty User Info" : userInfo.toString()) +
                ", setupComplete=" + setupComplete +
                ", timeZoneOffset=" + timeZoneOffset +
                ", tokenExpiration=" + tokenExpiration +
                '}';
    }

    public void toLog(String depTag){
        Log.d(depTag, this.toString());
    }

    /**
     * Besides building the cloud object, this writes capped values back into userInfo when the
     * workout-days or workout-length index is too large, so calling it can change this user.
     */
    public ReignCloudUser toCloudUser(Context context){
        ReignCloudUser cloudUser = new ReignCloudUser();
        String[] workoutDurations = context.getResources().getStringArray(R.array.array_workout_duration_raw);
        String[] workoutIntensities = context.getResources().getStringArray(R.array.array_workout_intensity);
        String[] daysPerWeekFull = context.getResources().getStringArray(R.array.array_number_days_short);
        String[] workoutDaysPerWeekFull = context.getResources().getStringArray(R.array.array_workout_number_days_short);

        // Basic user info
        cloudUser.setId(this.getUserId());
        cloudUser.setFirstName(this.getFirstName());
        cloudUser.setLastName(this.getLastName());
        cloudUser.setEmail(this.getEmail());

        // Profile settings
        cloudUser.getProfile().setGender(this.getGender() == Gender.MALE ?  ReignCloudProfile.Gender.M : ReignCloudProfile.Gender.F);
        cloudUser.getProfile().setHeight(this.getHeight());
        cloudUser.getProfile().setWeight(this.getWeight());
        // Sent only when set, in the pattern ReignCloudUser parses with; otherwise the fresh
        // profile's birth date is left untouched.
        if(this.getBirthday() != null) {
            cloudUser.getProfile().setBirthDate(this.getBirthday().toString("YYYY-MM-dd"));
        }
        cloudUser.getProfile().setDistanceUnit(this.isMetric() ? ReignCloudProfile.DistanceUnit.KM : ReignCloudProfile.DistanceUnit.MI);

        // Sends the device's default time-zone ID, such as "Europe/Paris", not the numeric
        // timeZoneOffset field.
        Calendar calendar = Calendar.getInstance();
        TimeZone tz = calendar.getTimeZone();
        String timeZoneId = tz.getID();
        cloudUser.getProfile().setTimezone(timeZoneId);

        // Set bed and optimal sleep times
        cloudUser.getProfile().setAverageBedtime(this.getBedTime());
        cloudUser.getProfile().setOptimalSleep(this.getOptimalSleepAmount());

        // User info
        if(this.userInfo != null) {
            // Each activity index is capped at the array's last position; for example, index 9
            // with an 8-entry array reads entry 7. The string found there is passed to
            // TimesPerWeek.fromValue.
            cloudUser.getProfile().setGeneralPerWeek(ReignCloudProfile.TimesPerWeek.fromValue(daysPerWeekFull[Math.min(daysPerWeekFull.length - 1, this.userInfo.getUserSelectedSport())]));
            cloudUser.getProfile().setSwimPerWeek(ReignCloudProfile.TimesPerWeek.fromValue(daysPerWeekFull[Math.min(daysPerWeekFull.length - 1,this.userInfo.getUserSelectedSwimming())]));
            cloudUser.getProfile().setCyclePerWeek(ReignCloudProfile.TimesPerWeek.fromValue(daysPerWeekFull[Math.min(daysPerWeekFull.length - 1,this.userInfo.getUserSelectedBiking())]));
            cloudUser.getProfile().setRunPerWeek(ReignCloudProfile.TimesPerWeek.fromValue(daysPerWeekFull[Math.min(daysPerWeekFull.length - 1,this.userInfo.getUserSelectedRunning())]));
            cloudUser.getProfile().setWalkPerWeek(ReignCloudProfile.TimesPerWeek.fromValue(daysPerWeekFull[Math.min(daysPerWeekFull.length - 1,this.userInfo.getUserSelectedWalking())]));
            // Unlike the activity indices, these two are capped by writing the capped value back
            // into userInfo before the lookup.
            if(this.userInfo.getUserWorkOutDays() >= workoutDaysPerWeekFull.length) {
                this.userInfo.setUserWorkOutDays(workoutDaysPerWeekFull.length - 1);
            }
            cloudUser.getProfile().setAverageExercisePerWeek(ReignCloudProfile.TimesPerWeek.fromValue(workoutDaysPerWeekFull[this.userInfo.getUserWorkOutDays()]));
            if(this.userInfo.getUserWorkoutLength() >= workoutDurations.length) {
                this.userInfo.setUserWorkoutLength(workoutDurations.length - 1);
            }
            cloudUser.getProfile().setAverageExerciseTime(ReignCloudProfile.AverageExerciseTime.fromValue(workoutDurations[this.userInfo.getUserWorkoutLength()]));
        }

        return cloudUser;
    }
}
