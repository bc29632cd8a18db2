/*
 * Holds a user record in the shape the cloud API exchanges, and converts it into the app's local
 * User. toString renders the object as JSON through Gson. toLocalUser copies the identity fields
 * and stamps the device's current time-zone offset. When a profile is present, it also maps the
 * profile values onto User and its UserInfo, turning the profile's text answers into positions
 * within string arrays read from app resources. User.toCloudUser reads entries back out of those
 * same arrays by position, so the two stay in step only while the arrays keep their order.
 */
package com.quarinia.reign.api.objects;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.quarinia.reign.R;
import com.quarinia.reign.enums.Gender;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ReignCloudUser {

    /**
     * Pattern used to parse the profile's birth date; User.toCloudUser formats birth dates with
     * the same pattern, so the two must change together.
     */
    private static final String SERVER_DATE_FORMAT = "YYYY-MM-dd";
    private static final String TAG = ReignCloudUser.class.getSimpleName();

    @Expose private int id;
    @Expose private String email;
    @Expose private String password;
    @Expose private String firstName;
    @Expose private String lastName;
    /**
     * Starts as an empty profile so User.toCloudUser can call getProfile() setters directly;
     * toLocalUser still checks for null because setProfile can replace it.
     */
    @Expose private ReignCloudProfile profile = new ReignCloudProfile();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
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

    public ReignCloudProfile getProfile() {
        return profile;
    }

    public void setProfile(ReignCloudProfile profile) {
        this.profile = profile;
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        // A default Gson ignores @Expose, so every non-static, non-transient instance field goes
        // into the string.
        String json = gson.toJson(this);

        return json;
    }

    public User toLocalUser(Context context) {
        User localUser = new User();
        // The stored UserInfo values are positions in these resource arrays; each lookup below
        // turns a profile string into its index in one of them.
        String[] workoutDurations = context.getResources().getStringArray(R.array.array_workout_duration_raw);
        String[] workoutIntensities = context.getResources().getStringArray(R.array.array_workout_intensity);
        String[] daysPerWeekFull = context.getResources().getStringArray(R.array.array_number_days_short);
        String[] workoutDaysPerWeekFull = context.getResources().getStringArray(R.array.array_workout_number_days_short);

        // Copy basic user info
        localUser.setUserId(getId());
        localUser.setFirstName(getFirstName());
        localUser.setLastName(getLastName());
        localUser.setEmail(getEmail());

        // Get User's current Time Zone offset in minutes
        final DateTimeZone zone = DateTimeZone.getDefault();
        Long now = DateTime.now().getMillis();
        // Takes the offset at the current instant, so daylight saving in effect now is included;
        // for example, -18,000,000 ms becomes -300 minutes.
        long millisInTimeZone = zone.getOffset(now);
        long minutesInTimeZone = TimeUnit.MILLISECONDS.toMinutes(millisInTimeZone);

        localUser.setTimeZoneOffset((int)minutesInTimeZone);

        if(profile != null) {
            // Profile settings
            localUser.setGender(profile.getGender() == ReignCloudProfile.Gender.M ? com.quarinia.reign.enums.Gender.MALE : com.quarinia.reign.enums.Gender.FEMALE);
            localUser.setHeight((float)profile.getHeight());
            localUser.setWeight((float)profile.getWeight());
            DateTimeFormatter formatter = DateTimeFormat.forPattern(SERVER_DATE_FORMAT);
            // A date string that doesn't match the pattern makes parseDateTime throw, which ends
            // the conversion.
            localUser.setBirthday(formatter.parseDateTime(profile.getBirthDate()));
            // Anything other than KM counts as imperial.
            localUser.setMetric(profile.getDistanceUnit() == ReignCloudProfile.DistanceUnit.KM);
            localUser.setBedTime(profile.getAverageBedtime());
            localUser.setOptimalSleepAmount(profile.getOptimalSleep());

            // An empty answer or the removed_workout_days_0 string stores 0; any other text stores
            // its index, or -1 when it isn't in the array.
            if(profile.getAverageExercisePerWeek().length() > 0 && !profile.getAverageExercisePerWeek().equals(context.getString(R.string.removed_workout_days_0))) {
                localUser.getUserInfo().setUserWorkOutDays(Arrays.asList(workoutDaysPerWeekFull).indexOf(profile.getAverageExercisePerWeek()));
            } else {
                localUser.getUserInfo().setUserWorkOutDays(0);
            }
            // indexOf stores -1 for text missing from daysPerWeekFull; toCloudUser later reads
            // these indices back.
            localUser.getUserInfo().setUserSelectedSport(Arrays.asList(daysPerWeekFull).indexOf(profile.getGeneralPerWeek()));
            localUser.getUserInfo().setUserSelectedBiking(Arrays.asList(daysPerWeekFull).indexOf(profile.getCyclePerWeek()));
            localUser.getUserInfo().setUserSelectedSwimming(Arrays.asList(daysPerWeekFull).indexOf(profile.getSwimPerWeek()));
            localUser.getUserInfo().setUserSelectedRunning(Arrays.asList(daysPerWeekFull).indexOf(profile.getRunPerWeek()));
            localUser.getUserInfo().setUserSelectedWalking(Arrays.asList(daysPerWeekFull).indexOf(profile.getWalkPerWeek()));
            // Same rule as workout days, matched against workoutDurations.
            if(profile.getAverageExerciseTime().length() > 0 && !profile.getAverageExerciseTime().equals(context.getString(R.string.removed_workout_days_0))) {
                localUser.getUserInfo().setUserWorkoutLength(Arrays.asList(workoutDurations).indexOf(profile.getAverageExerciseTime()));
            } else {
                localUser.getUserInfo().setUserWorkoutLength(0);
            }

        }

        return localUser;
    }
}
