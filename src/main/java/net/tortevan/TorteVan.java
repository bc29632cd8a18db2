package net.tortevan;

import android.annotation.SuppressLint;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Class wrapper for all the TorteVan functions.
 */
@SuppressLint("DefaultLocale")
public class TorteVan {
    /**
     * These values match the literal keys put into the activity recommendation maps.
     */
    public static final String kRAActivityGoalForecastActivityGoal = "forecastActivityGoal";
    public static final String kRAActivityGoalForecastCommentsIndex = "forecastCommentsIndex";
    public static final String kRAActivityGoalForecastRecoveryIndex = "forecastRecoveryIndex";
    public static final String kRAActivityGoalForecastState = "forecastState";
    public static final String kRAActivityGoalState = "state";
    public static final String kRAactivityGoal = "activityGoal";
    public static final String kRAactivityGoalCommentsIndex = "commentsIndex";
    public static final String kRAactivityGoalDefault = "activityGoalDefault";
    public static final String kRAactivityGoalLowerLimit = "activityGoalLowerLimit";
    public static final String kRAactivityGoalTrainTodayFlag = "trainTodayFlag";
    public static final String kRAactivityGoalUpperLimit = "activityGoalUpperLimit";

    private Map<String, Map<String,Object>> userDatabase; // dictionary containing all data saved from diaries relating to a single user for any one installation of an app

    /**
     * Constructor: to instantiate an object of the TorteVan class.
     *
     * @param userDBstring string representation of the userDatabase data structure, or null / empty:
     *                       string parameter: use this string to initialise the userDatabase
     *                       null / empty: initialise the userDatabase from the saved user data
     */
    public TorteVan(String userDBstring) {
        UserDataStore torteVanCommonObj = new UserDataStore();

        // A null or empty string loads the stored data. A supplied string replaces it, and the HRV
        // files are deleted on that path only.
        if (userDBstring == null || userDBstring.equals("")) {
            userDatabase = torteVanCommonObj.loadUserData();
        } else {
            userDatabase = Diary.parseUserDatabase(userDBstring);
            torteVanCommonObj.deleteHrvFiles();
        }

        // Sanity-check userDatabase input:
        userDatabase = Diary.sanitiseUserDatabase(userDatabase);
    }

    /**
     * Export the userDatabase in string format.
     *
     * @return  string representation of the userDatabase data structure
     */
    public String userDBstring() {
        // Produces the string form the constructor accepts.
        return new Gson().toJson(userDatabase);
    }

    /**
     * Initialise user upon opening app for first time.
     *
     * @param userHabits an instance of the RAuserHabits class. Properties of the input object used here:
     *         sleepDuration : duration of a typical night's sleep (minutes)
     *         bedTime : time of typical bedtime (minutes elapsed since midnight)
     *         favouredActivities : favoured activities with their sessions per week
     *         trainingDaysPerWeek : number of training days per week
     *         activityDuration : typical session duration
     *         (exerciseEnergyLevel is set to Moderate)
     *
     * @return estimated activity score (arbitrary units)
     */
    public double initUser(RAuserHabits userHabits) {

        // Sleep duration:
        SleepDurationDiary sleepDiary = new SleepDurationDiary(userDatabase);
        sleepDiary.usersSleepPerNight = userHabits.sleepDuration;
        // Each diary is read from userDatabase and handed back through toDatabase. The returned
        // map must be assigned back, or the change is lost.
        userDatabase = sleepDiary.toDatabase(userDatabase, 1);

        // Bedtime:
        BedtimeDiary bedDiary = new BedtimeDiary(userDatabase);
        bedDiary.usersBedtime = userHabits.bedTime;
        // Wraps into one day of 1440 minutes. Example: bedtime 1380 plus 480 minutes of sleep is
        // 1860, which wraps to 420.
        bedDiary.usersWakeTime = (bedDiary.usersBedtime + sleepDiary.usersSleepPerNight) % 1440;
        userDatabase = bedDiary.toDatabase(userDatabase, 1);

        // Activity score (from favoured activities, sessions per week, exertion level, session duration and training days per week):
        ActivityScoreDiary actDiary = new ActivityScoreDiary(userDatabase);
        Map<activities, sessionsPerWeek> favouredActivities = userHabits.favouredActivities;
        // Overwrites the caller's object, so every activity is scored at index 1 whatever was
        // passed in.
        userHabits.exerciseEnergyLevel = energyLevel.Moderate;

        // Intensity units per unit score, indexed by 4 * activity index + energy level index:
        double[] intensityPerUnit = {4.0, 1.33, 6.92, 8.33, 4.83, 1.85, 8.33, 10.0, 8.17, 2.55, 10.67, 12.08, 1.67, 1.11,
                2.92, 3.58, 3.33, 1.38, 6.5, 9.83};
        double trainingDays = userHabits.trainingDaysPerWeek.days;
        int energyLevelIndex = userHabits.exerciseEnergyLevel.index;
        // Example: ThirtyToFortyFive gives 38 * 6 = 228.
        double durationWeight = userHabits.activityDuration.minutes * 6;
        double defaultActivityRecoveryScore = 0;

        for (activities activity : favouredActivities.keySet()) {
            int tagIndex = 4 * activity.index + energyLevelIndex;
            sessionsPerWeek sessionsPerWeekForActivity = favouredActivities.get(activity);
            defaultActivityRecoveryScore = intensityPerUnit[tagIndex] * durationWeight * sessionsPerWeekForActivity.sessions
                    + defaultActivityRecoveryScore;
        }

        // Average over training days, round to 1 decimal place and add the baseline score:
        actDiary.usersMeanActivityScore = Math.round((trainingDays > 0 ? defaultActivityRecoveryScore / trainingDays : 0) * 10.0) / 10.0 + 750.0;
        actDiary.multiplier = 1;

        userDatabase = actDiary.toDatabase(userDatabase, 1);

        // Record that user has been initialised:
        UserDiary userDiary = new UserDiary(userDatabase);
        userDiary.initialisedUser = 1;
        userDatabase = userDiary.toDatabase(userDatabase, 1);

        return actDiary.usersMeanActivityScore;

    }

    /**
     * Getter function.
     *
     * @return user's mean activity score (arbitrary units)
     */
    public double usersMeanActivityScore() {
        ActivityScoreDiary actDiary = new ActivityScoreDiary(userDatabase);
        return actDiary.usersMeanActivityScore;
    }

    /**
     * Setter function.
     *
     * @param activityScoreModifier imposes a scaling factor on the user's mean activity score, this might be used e.g. to reset the user's average activity score if it has veered too far from the targetted training range. (Continues to multiply the scaling factor cumulatively if called iteratively.)
     *                                enum activityScoreDelta {increase = 1, reset = 0, decrement = -1};
     *
     * @return user's scaled mean activity score (arbitrary units)
     */
    public double setUsersMeanActivityScore(activityScoreDelta activityScoreModifier) {
        ActivityScoreDiary actDiary = new ActivityScoreDiary(userDatabase);
        double scaleFactor;
        switch(activityScoreModifier) {
            case Increase:
                scaleFactor = 1.1;
                break;
            case Decrement:
                // Dividing by 1.1 lets one Increase followed by one Decrement return the same
                // score, apart from the 1-decimal rounding. Example: 1331.4 becomes 1464.5, then
                // 1331.4 again.
                scaleFactor = 1/1.1;
                break;
            default:
                scaleFactor = 1;
                break;
        }
        // Rounds to one decimal on every call, Reset included.
        actDiary.usersMeanActivityScore = Math.round(actDiary.usersMeanActivityScore * scaleFactor * 10) / 10.0;
        userDatabase = actDiary.toDatabase(userDatabase, 1);
        return actDiary.usersMeanActivityScore;
    }

    /**
     * Getter function.
     *
     * @return returns true if the user has been initialised
     */
    public boolean usersInitialisationState() {
        UserDiary userDiary = new UserDiary(userDatabase);
        return (userDiary.initialisedUser == 1);
    }

    /**
     * Returns version as a date string
     */
    public String version() {
        return "20151213";
    }

	/* Core routines for recording sleep and HRV test results etc. */

    /**
     * Analyses HR data in test of heart rate recovery and returns an exercise recovery index.
     *
     * @param hrDataIn        array of concatenated HR intervals, given in milliseconds
     * @param analysisModeIn  switches between analysis modes (enum: GoZone or Boost)
     * @param date            date on which HR data were recorded
     *
     * @return exercise recovery index (a.u.), 0 if no HR data were given, -1 if the result is invalid
     */
    public int recoveryIndexFromHrDataModeForDate(ArrayList<Integer> hrDataIn, analysisModes analysisModeIn, DateTime date) {

        // Returns before any diary is created or written.
        if (hrDataIn.isEmpty()) {
            return 0; // no HR data given: do not run analysis
        }

        int recoveryIndexOut = 0;
        int daySegment;
        double[] aveScore = new double[1];
        double[] stdScore = new double[1];
        double[] zScore = new double[1];
        double recoveryIndex, movingAveRecoveryIndex;
        double doubleScore;
        int FFTLEN;
        int numDatapoints;
        int firstNumberOfDataReadingsAsBaseline = 10;
        int minimumDaysForThresholds = 10;

        new UserDataStore();
        numDatapoints = hrDataIn.size();

        // Total recording time:
        int readTimeInMinutes = 0;
        for (int i = 0; i < numDatapoints; i++) {
            readTimeInMinutes += hrDataIn.get(i);
        }

        // The sum is an int, so dividing by 500 truncates. Example: intervals summing to 70000
        // give 140, ceil(log2 140) = 8, so FFTLEN is 256. A sum below 500 gives 0, Math.log(0) is
        // -Infinity, and Math.pow(2, -Infinity) is 0. The line below then raises that to 128.
        FFTLEN = (int)Math.pow(2, Math.ceil(Math.log(readTimeInMinutes/500) / Math.log(2)));
        FFTLEN = Math.max(128, FFTLEN); // minimum FFT length of 128

        int currentDateNum = UserDataStore.daysSince2012(date);
        UserDiary userDiary = new UserDiary(userDatabase);

        daySegment = userDiary.dayShift(currentDateNum); // number of days of non-data since last use

        // Analyse HRV data:
        ArrayList<Integer> HRDataStraightened = UserDiary.correctEctopicBeats(hrDataIn); // C0-connected time series of normal HR intervals, ms
        // The same FFTLEN is passed to interpolation and to the LF:HF computation.
        ArrayList<Double> timeSampHRC1 = UserDiary.interpolateHrData(FFTLEN, HRDataStraightened);
        doubleScore = UserDiary.computeLfHfRatio(FFTLEN, timeSampHRC1); // ratio of LF:HF power spectrum estimates
        userDiary.recordScore(currentDateNum, daySegment, doubleScore);
        userDiary.isInvalid(doubleScore);

        // Set score thresholds:
        if (userDiary.numDays < minimumDaysForThresholds) {
            UserDiary.setDefaultScores(aveScore, stdScore);
        }
        userDiary.computeLearningScores(firstNumberOfDataReadingsAsBaseline, aveScore, stdScore);

        movingAveRecoveryIndex = UserDiary.movingAverage(analysisModeIn.modeValue, userDiary.buffer);
        zScore[0] = (movingAveRecoveryIndex - aveScore[0]) / stdScore[0];
        // The divisor starts at 2.0 on day 1 and drops 0.05 per day, with a floor of 1.0 from day
        // 21. Example: numDays 11 gives 1.5.
        double zScoreDivisor = Math.max(1, 2.0 - (userDiary.numDays - 1) * 0.05);
        // A divisor outside 1..2, such as 2.05 when numDays is 0, is replaced by 1.0. Example:
        // zScore 0.5 with divisor 2 gives 50 - 25 * 0.5 = 37.5.
        recoveryIndex = 50.0-50.0/((zScoreDivisor > 2.0 || zScoreDivisor < 1.0) ? 1.0 : zScoreDivisor)*zScore[0];
        // Math.round returns a long, so the result is whole. It maps NaN to 0 and infinities to
        // the long extremes, and the clipping below brings those into 0..100.
        recoveryIndex = Math.round(recoveryIndex);


        if (recoveryIndex < 0) {
            recoveryIndex = 0; // clip at zero
        } else if (recoveryIndex > 100) {
            recoveryIndex = 100; // clip at 100
        }

        // Returns before userDiary or rd is passed to toDatabase, so userDatabase is not updated
        // from this test.
        if (Double.isNaN(recoveryIndex) || Double.isNaN(doubleScore) ||
                Double.isInfinite(recoveryIndex) || Double.isInfinite(doubleScore)) {
            return -1;
        } else {
            userDiary.osVersion = 0;
        }

        userDatabase = userDiary.toDatabase(userDatabase, daySegment);

        // Save recovery index ratio:
        RecoveryIndexDiary rd = new RecoveryIndexDiary(userDatabase);
        rd.recordScore(currentDateNum, daySegment, recoveryIndex);

        userDatabase = rd.toDatabase(userDatabase, daySegment);

        // Return recovery index to user:
        recoveryIndexOut = (int)Math.max(recoveryIndex, 2);

        return recoveryIndexOut;
    }

    /**
     * Retrieves the recovery index recorded in userDatabase for the input date.
     *
     * @param date date on which HR data were recorded
     *
     * @return exercise recovery index (a.u.), 0 if none was recorded for that date
     */
    public int lastRecoveryIndexForDate(DateTime date) {
        double recoveryIndex;
        RecoveryIndexDiary rd = new RecoveryIndexDiary(userDatabase);
        new UserDataStore();
        int currentDateNum = UserDataStore.daysSince2012(date);

        // Buffers hold the newest day last. Example: mostRecentDateNum 1000 and a date of 998 read
        // buffer[size - 3]. Future dates, days older than the buffer, and a stored -1 all return
        // 0.
        int offset = rd.mostRecentDateNum - currentDateNum;

        if (offset >= 0 && offset < rd.buffer.size()) {
            recoveryIndex = rd.buffer.get(rd.buffer.size()-1-offset);
        } else {
            recoveryIndex = -1;
        }
        if (recoveryIndex == -1) {
            return 0;
        } else {
            return (int)Math.max(recoveryIndex, 2);
        }
    }

    /**
     * Setter function.
     *
     * @param activityScoreModifier imposes a scaling factor on the user's mean activity score, this might be used e.g. to reset the user's average activity score if it has veered too far from the targetted training range. (Resets to default scaling factor of 1 on calling with a date other than the last-scaled date.)
     *                                enum activityScoreDelta: {increase = 1, reset = 0, decrement = -1};
     * @param date                  date of the change
     *
     * @return scaling factor
     */
    public double setActivityScaleForDate(activityScoreDelta activityScoreModifier, DateTime date) {
        ActivityScoreDiary actDiary = new ActivityScoreDiary(userDatabase);
        new UserDataStore();
        int currentDateNum = UserDataStore.daysSince2012(date);

        // The multiplier only compounds within one day. Two Increase calls on the same date give
        // 1.21, and the first Increase on a later date gives 1.1.
        if (currentDateNum != actDiary.multiplierDateNum) {
            actDiary.multiplier = 1;
        }

        switch(activityScoreModifier) {
            case Increase:
                actDiary.multiplier *= 1.1;
                break;
            case Decrement:
                actDiary.multiplier *= 1/1.1;
                actDiary.multiplier = Math.max(actDiary.multiplier,0);
                break;
            default: // allow user to reset scaling factor to 1
                actDiary.multiplier = 1;
                break;
        }

        // Stamping the date is what lets later calls on the same date keep compounding.
        actDiary.multiplierDateNum = currentDateNum;
        userDatabase = actDiary.toDatabase(userDatabase, 1);

        return actDiary.multiplier;
    }

    /**
     * Getter function.
     *
     * @return user's current activity scale
     */
    public double getActivityScale() {
        ActivityScoreDiary actDiary = new ActivityScoreDiary(userDatabase);
        return actDiary.multiplier;
    }

    /**
     *  Records yesterday's exercise score and generates exercise recommendations for today and forecasts for tomorrow.
     *
     *  @param yesterdaysActivityScoreNow : yesterday's activity score (arbitrary units)
     *  @param analysisModeNow : analysisModes.GoZone or .Boost
     *  @param switchStateNow : only used in Boost mode, see switchStateFlags enum.
     *  @param datetimeNow : date to calculate recommendations for
     *
     * @return
     *      mode : analysisModes.GoZone:
     *              activityRecommendation : dictionary with keys
     *
     *              recommendations for today:
     *                  activityGoal: exercise goal for day
     *                  commentsIndex: index of zone identified by recovery index
     *                  trainTodayFlag: 0 for not train, 1 for train, -1 for corrupt data
     *                  activityGoalUpperLimit: exercise goal at which red zone is entered
     *                  activityGoalLowerLimit: exercise goal at which green zone is entered
     *                  activityGoalDefault: recommended exercise goal if no HRV test were carried out
     *
     *      mode : analysisModes.Boost:
     *              activityRecommendation : dictionary with keys
     *
     *              recommendations for today:
     *                  activityGoal: exercise goal for day
     *                  commentsIndex: index of zone identified by recovery index
     *                  state: state of day that the next recommendation refers to
     *
     *              forecast for tomorrow:
     *                  forecastActivityGoal: forecast exercise goal for following day
     *                  forecastCommentsIndex: forecast index of zone identified by recovery index
     *                  forecastRecoveryIndex: recovery index for tomorrow
     *                  forecastState: forecast on what state next day will be
     */
    public Map<String,Integer> activityRecommendationWithYesterdaysScoreModeSwitchStateFlagForDate(double yesterdaysActivityScoreNow, analysisModes analysisModeNow, switchStateFlags switchStateNow, DateTime datetimeNow) {
        Map<String, Integer> activityRecommendation;
        activityRecommendation = new HashMap<String, Integer>();
        new UserDataStore();
        int currentDateNum;
        currentDateNum = UserDataStore.daysSince2012(datetimeNow);

        RecoveryIndexDiary rd = new RecoveryIndexDiary(userDatabase);
        // 0 means an HRV test was recorded on this date.
        int daysSinceLastHrvTest = currentDateNum - rd.mostRecentDateNum;
        double estimatedAverageActivityScore;
        int newDatabase = 0;
        int daySegment;

        ActivityScoreDiary actDiary = new ActivityScoreDiary(userDatabase);
        estimatedAverageActivityScore = actDiary.usersMeanActivityScore;
        // set the multiplier back to 1x if not set on the most recent day:
        if (actDiary.mostRecentDateNum != actDiary.multiplierDateNum) {
            actDiary.multiplier = 1;
        }

        daySegment = actDiary.dayShift(currentDateNum);

        actDiary.recordScore(currentDateNum, daySegment, yesterdaysActivityScoreNow);

        // newDatabase is 1 when the day has moved on. It is also 1 for the first recommendation on
        // a day with a same-day HRV test. It is passed to toDatabase below.
        if (daySegment > 0 || (daySegment == 0 && daysSinceLastHrvTest == 0 && actDiary.lastRecommendationDateNum < currentDateNum)) {
            newDatabase = 1;
        }

        // Check for extreme days:
        ArrayList<Double> actZones = actDiary.computeTrainingZones();
        // Threshold is a quarter of the zone-9 score. Example: a zone-9 score of 1200 marks scores
        // below 300 as extreme.
        double extremevalue = 0.25 * actZones.get(9);

        Boolean extremeDay;
        if (yesterdaysActivityScoreNow < extremevalue) {
            extremeDay = true;
        } else {
            extremeDay = false;
        }

        if (extremeDay) {
            // overwrite yesterday with -1 if it was an extreme data day
            actDiary.buffer.set(actDiary.buffer.size()-1,-1.0);
        }

        ArrayList<Double> actZoneScores = actDiary.computeTrainingZones();
        int zoneIndexNow;
        int zoneIndexClip = 9;
        int zoneIndexForecast;

        switch (analysisModeNow) {
            case GoZone:
                zoneIndexNow = zoneIndexClip;

                // A repeat call on a day already recommended returns the stored goal instead of
                // recomputing it.
                if (daysSinceLastHrvTest == 0 && actDiary.lastRecommendationDateNum == currentDateNum) {
                    zoneIndexNow = actDiary.yesterdaysGoal;
                } else if (daysSinceLastHrvTest == 0) {
                    zoneIndexNow = RecoveryIndexDiary.mapRecoveryIndexToZone(rd.buffer.get(rd.buffer.size()-1), actZoneScores);

                    // Only the first call on a test day records lastRecommendationDateNum, so
                    // later calls that day take the branch above.
                    if (actDiary.lastRecommendationDateNum < currentDateNum) {
                        zoneIndexNow = actDiary.isInvalid(zoneIndexNow);
                        actDiary.lastRecommendationDateNum = currentDateNum;
                    }
                }

                Boolean corruptData = false;
                for (int dayI = 0; dayI < actDiary.buffer.size(); dayI++) {
                    if (Double.isNaN(actDiary.buffer.get(dayI)) || Double.isInfinite(actDiary.buffer.get(dayI))) {
                        corruptData = true;
                    }
                }

                // Returns before toDatabase, so nothing from this call is written. All four goals
                // equal the rounded mean activity score.
                if (corruptData) {
                    int NaNDefaultActivityRecommendation = (int)Math.round(estimatedAverageActivityScore);

                    activityRecommendation.put("activityGoal", NaNDefaultActivityRecommendation);
                    activityRecommendation.put("activityGoalDefault", NaNDefaultActivityRecommendation);
                    activityRecommendation.put("activityGoalUpperLimit", NaNDefaultActivityRecommendation);
                    activityRecommendation.put("activityGoalLowerLimit", NaNDefaultActivityRecommendation);
                    activityRecommendation.put("commentsIndex", 0);
                    activityRecommendation.put("trainTodayFlag", -1);

                    return activityRecommendation;
                }

                userDatabase = actDiary.toDatabase(userDatabase, newDatabase);

                int trainTodayFlag = 0;

                double baselineScore = ActivityScoreDiary.computeBaselineScore(actDiary.buffer);

                if (actZoneScores.get(zoneIndexNow) > baselineScore) {
                    trainTodayFlag = 1;
                }

                int zoneIndexSafety = 3;
                // The upper limit sits three zones above the current one, capped at index 8.
                // Example: zone 2 gives zone 5, and zone 7 gives zone 8.
                int indexZonesForSafetyLimit = Math.min(zoneIndexNow + zoneIndexSafety, 8);
                int activityGoalNow = (int)Math.round(actZoneScores.get(zoneIndexNow));
                int activityGoalIfNoHrvTakenToday = (int)Math.round(actZoneScores.get(zoneIndexClip));
                int activityGoalUpperLimit = (int)Math.round(actZoneScores.get(indexZonesForSafetyLimit));
                int activityGoalLowerLimit = RecoveryIndexDiary.capFirstZone(actZoneScores);

                // commentsIndex is one-based, while zone indices are zero-based.
                int commentsIndex = zoneIndexNow + 1;

                activityRecommendation.put("activityGoalLowerLimit", activityGoalLowerLimit);
                activityRecommendation.put("activityGoal", activityGoalNow);
                activityRecommendation.put("activityGoalDefault", activityGoalIfNoHrvTakenToday);
                activityRecommendation.put("activityGoalUpperLimit", activityGoalUpperLimit);
                activityRecommendation.put("commentsIndex", commentsIndex);
                activityRecommendation.put("trainTodayFlag", trainTodayFlag);

                break;
            case Boost:
                // Zone 4 and a forecast of -1 stay in place unless an HRV test makes the branches
                // below replace them.
                zoneIndexNow = 4;
                zoneIndexForecast = 4;
                int stateNow = rd.currentState; // default output state if daysSinceLastHrvTest != 0
                int stateForecast = -1;
                double forecastRecoveryIndex = -1;

                if (daysSinceLastHrvTest == 0) {
                    stateNow = rd.isInvalid(switchStateNow.flagValue);
                    zoneIndexNow = rd.computeZoneIndex();
                    zoneIndexNow = actDiary.isInvalid(zoneIndexNow);

                    userDatabase = actDiary.toDatabase(userDatabase, daySegment);

                    // Calculate recovery index forecast:
                    RecoveryIndexDiary rdForecast = rd.projectNextDay(0);

                    if (!rdForecast.buffer.isEmpty()) {
                        forecastRecoveryIndex = rdForecast.buffer.get(rdForecast.buffer.size()-1);
                    }
                    stateForecast = rdForecast.currentState;
                    zoneIndexForecast = rdForecast.computeZoneIndex();
                    zoneIndexForecast = actDiary.isInvalid(zoneIndexForecast);

                } else {
                    RecoveryIndexDiary rdForecast;

                    if (daysSinceLastHrvTest == 1) { // last HRV test was yesterday:
                        rdForecast = rd.projectNextDay(switchStateNow.flagValue);
                        zoneIndexNow = rdForecast.computeZoneIndex();
                        zoneIndexNow = actDiary.isInvalid(zoneIndexNow);

                        rd.currentState = rdForecast.currentState;
                        userDatabase = actDiary.toDatabase(userDatabase, daySegment);

                    } else { // last HRV test was before yesterday:
                        rdForecast = rd.projectNextDay(switchStateNow.flagValue);

                        rd.currentState = rdForecast.currentState;

                        actDiary.isInvalid(-1);
                        userDatabase = actDiary.toDatabase(userDatabase, daySegment);
                    }
                }

                // The recovery diary is written once, after whichever branch ran, so the state
                // changes made in those branches are kept.
                userDatabase = rd.toDatabase(userDatabase, daySegment);
                activityRecommendation.put("state", stateNow);
                activityRecommendation.put("activityGoal", (int)Math.round(actZoneScores.get(zoneIndexNow)));
                activityRecommendation.put("commentsIndex", zoneIndexNow + 1);
                activityRecommendation.put("forecastRecoveryIndex", (int)Math.round(forecastRecoveryIndex));
                activityRecommendation.put("forecastState", stateForecast);
                activityRecommendation.put("forecastActivityGoal", (int)Math.round(actZoneScores.get(zoneIndexForecast)));
                activityRecommendation.put("forecastCommentsIndex", zoneIndexForecast + 1);

                break;
        } // END: switch (analysisModeNow)

        return activityRecommendation;
    }

    /**
     * Records last night's sleep and generates sleep recommendations for tonight and bedtime score.
     *
     * @param bedtime       : bedtime (null if no bedtime recorded)
     * @param wakeTime      : wake time
     * @param sleepDuration : last night's sleep duration in minutes
     *                          (with bedtime and wakeTime null and zero duration, default recommendations are returned)
     *
     * @return :
     *          sleep recommendations with keys sleepScore, durationScore, bedtimeScore, sleepDebt, idealSleep,
     *          sleepTonight, alarmFlag, idealBedtime, meanSleep
     *          (previously-reported recommendations if the sleep was already reported)
     */
    public Map<String, Integer> sleepRecommendationWithBedtimeWakeTimeDurationInMinutes(DateTime bedtime, DateTime wakeTime, int sleepDuration) {

        Map<String, Integer> recommendations;
        Gson gsonObj = new Gson();

        int sleepScore = 0, sleepDurationScore = 0, bedtimeScore = 0, sleepDebt = 0, idealSleep = 0,
                meanSleep = 0, sleepTonight = 0, alarmFlag = 0, idealBedtime = 0;
        new UserDataStore();
        int recommendationType;
        SleepDurationDiary sleepDiary = new SleepDurationDiary(userDatabase);
        BedtimeDiary bedDiary = new BedtimeDiary(userDatabase); // Create Bedtime object
        int dayShiftSleep = 0;
        int dayShiftBed = 0;

        // Check if any sleep data were given:
        if (bedtime == null && wakeTime == null && sleepDuration == 0) {
            sleepTonight = sleepDiary.usersSleepPerNight;
            idealBedtime = bedDiary.usersBedtime;
        } else {
            int[] itsBedtime = {-1};
            int dateNum;

            if (bedtime != null) {
                itsBedtime[0] = UserDataStore.minuteOfDay(bedtime);
                recommendationType = SleepTypes.bedtimeType;
            } else {
                recommendationType = SleepTypes.noBedtimeType;
            }

            dateNum = UserDataStore.daysSince2012(wakeTime);

            switch (recommendationType) {
                case SleepTypes.bedtimeType:
                    dayShiftSleep = sleepDiary.dayShift(dateNum);
                    sleepDiary.recordScore(dateNum, dayShiftSleep,sleepDuration);
                    break;

                case SleepTypes.noBedtimeType:
                    new UserDataStore();
                    int currentDateNum = UserDataStore.daysSince2012(wakeTime);
                    int timeNowMinutes = UserDataStore.minuteOfDay(wakeTime);
                    double numSleeps = sleepDiary.numDays;
                    double lastRecordedDayNum = bedDiary.mostRecentDateNum;
                    double mostRecentBedDataReading = bedDiary.buffer.get(bedDiary.buffer.size()-1);
                    double mostRecentSleepDataReading = sleepDiary.buffer.get(sleepDiary.buffer.size()-1);
                    boolean currentSleepLogged = false;

                    // Nothing to compare against when there are no sleeps, the last duration
                    // exceeds a day, or either buffer's newest entry holds the -1 marker.
                    if (mostRecentSleepDataReading > 1440 || numSleeps == 0 ||
                            mostRecentBedDataReading == -1 || mostRecentSleepDataReading == -1) {

                        currentSleepLogged = false; // if we are missing key info have no log to compare
                    } else {
                        // Counts as the same sleep if the last bedtime was on today's date. It
                        // also counts if the bedtime was yesterday and the wake time falls at or
                        // before that bedtime's minute of day.
                        if (currentDateNum == lastRecordedDayNum) { // bedtime was today
                            currentSleepLogged = true;
                        } else if ((currentDateNum == (lastRecordedDayNum + 1))
                                && (timeNowMinutes <= mostRecentBedDataReading)) {
                            currentSleepLogged = true; // and wake time before entered bedtime (approx.)
                        }
                    }

                    // For a logged sleep, the reported duration is added to the newest entry and
                    // new recommendations are computed. Otherwise the entry keeps its value, and
                    // the zero day shift makes the stored recommendations be returned below.
                    dayShiftSleep = currentSleepLogged ? 1 : 0;

                    if (currentSleepLogged == false) { // if a new sleep (not "add another"), new sleep duration = old duration
                        sleepDuration = 0;
                    }

                    sleepDiary.removeOldestSleep();
                    sleepDuration += sleepDiary.buffer.get(sleepDiary.buffer.size()-1).intValue();
                    sleepDiary.buffer.set(sleepDiary.buffer.size()-1, (double)sleepDuration);
                    break;
            } // END: switch

            // previousRecommendation holds the JSON saved at the end of this method. Gson returns
            // null for a null string, and that case falls back to recomputing.
            if (dayShiftSleep == 0) { // if sleep already reported, return with previously-reported data:
                Type stringStringMap = new TypeToken<Map<String, Integer>>(){}.getType();
                recommendations = gsonObj.fromJson(sleepDiary.previousRecommendation, stringStringMap);
                if (recommendations == null) {
                    recommendations = sleepDiary.getSleepRecommendations(bedDiary);
                }
                return recommendations;
            }

            // Use sleep duration data to obtain new sleep recommendations:
            meanSleep = sleepDiary.isInvalid(sleepDuration);
            idealSleep = sleepDiary.getIdealSleep();
            sleepDebt = SleepDurationDiary.getBedtimeScore(meanSleep, idealSleep, sleepDiary.numDays);
            sleepTonight = SleepDurationDiary.randomSleepTonight(idealSleep, sleepDebt);
            sleepDurationScore = SleepDurationDiary.getDurationScore(idealSleep, sleepDuration);
            alarmFlag = SleepDurationDiary.getAlarmFlag(sleepDebt, sleepDiary.numDays);

            if (itsBedtime[0] == -1) { // if bedtime not reported, use previously-recorded bedtime
                itsBedtime[0] = bedDiary.buffer.get(bedDiary.buffer.size()-1).intValue();
            } else {
                // Update bedDiary with recent bedtime if it was reported:

                int correctedDateNum[] = {UserDataStore.daysSince2012(bedtime)};

                // Check for new date by analysing bedtime:
                if (bedDiary.usersBedtime > 720) {
                    if (itsBedtime[0] < (bedDiary.usersBedtime - 720)) {
                        correctedDateNum[0]--;
                        itsBedtime[0] += 1440;
                    }
                } else if (bedDiary.usersBedtime < 720) {
                    if (itsBedtime[0] > (bedDiary.usersBedtime + 720)) {
                        correctedDateNum[0]++;
                        itsBedtime[0] -= 1440;
                        // -1 is the "no bedtime recorded" marker checked when reading this buffer,
                        // so a genuine one-minute-before-midnight result is moved to 0.
                        if (itsBedtime[0] == -1) {
                            itsBedtime[0] = 0;
                        }
                    }
                }

                dayShiftBed = bedDiary.dayShift(correctedDateNum[0]);
                bedDiary.recordScore(correctedDateNum[0], dayShiftBed, itsBedtime[0]);
            }

            // Combine outputs:
            idealBedtime = bedDiary.computeAverageBedtime();
            bedtimeScore = BedtimeDiary.computeBedtimeScore(idealBedtime, itsBedtime[0]);
            sleepScore = SleepDurationDiary.combineScores(sleepDurationScore, bedtimeScore);
        }

        // Pass recommendations up:
        recommendations = new HashMap<>();
        recommendations.put("sleepScore", sleepScore);
        recommendations.put("durationScore", sleepDurationScore);
        recommendations.put("bedtimeScore", bedtimeScore);
        recommendations.put("sleepDebt", UserDataStore.roundToNearestFive(sleepDebt,5));
        recommendations.put("idealSleep", UserDataStore.roundToNearestFive(idealSleep,5));
        recommendations.put("sleepTonight", UserDataStore.roundToNearestFive(sleepTonight, 5));
        recommendations.put("alarmFlag", alarmFlag);
        recommendations.put("idealBedtime", UserDataStore.roundToNearestFive(idealBedtime,5));
        recommendations.put("meanSleep", UserDataStore.roundToNearestFive(meanSleep,5)); // for user feedback only

        // Saved so repeated reports and the two edit methods below can reuse these values.
        sleepDiary.previousRecommendation = UserDataStore.toJson(recommendations);

        userDatabase = sleepDiary.toDatabase(userDatabase, dayShiftSleep);
        // dayShiftBed stays 0 when no bedtime was reported.
        userDatabase = bedDiary.toDatabase(userDatabase, dayShiftBed);

        return recommendations;
    }


    /**
     * Overrides the last recorded bedtime and recalculates fields relating to bedtime
     *
     * @param mmOffsetFromRecommendedBedtime     : change to the last recorded bedtime, in minutes.
     *
     * @return :
     *          parameters, recalculated to reflect corrected bedtime
     *                                      : same parameters as returned by
     *                                        sleepRecommendationWithBedtimeWakeTimeDurationInMinutes
     *
     */
   public Map<String,Integer> sleepRecommendationWithEditedBedtime(int mmOffsetFromRecommendedBedtime){

       UserDataStore torteVanComObj = new UserDataStore();

       BedtimeDiary bedDiary = new BedtimeDiary(userDatabase); // Create Bedtime object
       SleepDurationDiary sleepDiary = new SleepDurationDiary(userDatabase);
       int correctedBedtime;

       Map<String, Integer> recommendations = torteVanComObj.parseUserDatabase(sleepDiary.previousRecommendation);
       // The null check comes first, so equals is only reached on a parsed result.
       if (recommendations == null || sleepDiary.previousRecommendation.equals("")) {
           recommendations = sleepDiary.getSleepRecommendations(bedDiary);
       }

       int index = bedDiary.buffer.size()-1;
       correctedBedtime = bedDiary.buffer.get(index).intValue();

       // -1 marks a missing bedtime. In that case nothing is edited or written, and the stored
       // recommendations are returned.
       if(correctedBedtime != -1){
           // Use new bedtime to compute the rest of the empty fields:
           correctedBedtime += mmOffsetFromRecommendedBedtime;
           // The edited value is written into the buffer before the average is taken, so the new
           // ideal bedtime includes it.
           bedDiary.buffer.set(bedDiary.buffer.size() - 1, (double) correctedBedtime);

           // Calculations revised on basis of new bedtime:
           int idealBedtime = bedDiary.computeAverageBedtime();
           int bedtimeScore = BedtimeDiary.computeBedtimeScore(idealBedtime, correctedBedtime);

           // We keep all the other information for the user and just revise the bedtime
           // component of the score.
           int sleepDurationScore = recommendations.get("durationScore");

           int newSleepScore = SleepDurationDiary.combineScores(sleepDurationScore, bedtimeScore);
           recommendations.put("sleepScore", newSleepScore);
           recommendations.put("bedtimeScore", bedtimeScore);
           recommendations.put("idealBedtime", UserDataStore.roundToNearestFive(idealBedtime, 5));
           userDatabase = bedDiary.toDatabase(userDatabase, 1);

           sleepDiary.previousRecommendation = UserDataStore.toJson(recommendations);
           userDatabase = sleepDiary.toDatabase(userDatabase, 1);

           return recommendations;
       }

       // Else, return original recommendations:
       return recommendations;

   }

    /**
     * Overrides the last recorded sleep duration and recalculates fields relating to sleep duration and goal
     *
     * @param mAdjustFromTotalSleep          : change to the last recorded sleep duration, in minutes
     *
     *
     * @return :
     *          parameters, recalculated to reflect corrected sleep duration
     *                                      : same parameters as returned by
     *                                        sleepRecommendationWithBedtimeWakeTimeDurationInMinutes
     *
     */
    public Map<String,Integer> sleepRecommendationWithEditedDuration(int mAdjustFromTotalSleep){

        UserDataStore torteVanComObj = new UserDataStore();
        BedtimeDiary bedDiary = new BedtimeDiary(userDatabase);
        SleepDurationDiary sleepDiary = new SleepDurationDiary(userDatabase);
        int totalSleep;

        Map<String, Integer> recommendations = torteVanComObj.parseUserDatabase(sleepDiary.previousRecommendation);

        if(recommendations == null){
            recommendations = sleepDiary.getSleepRecommendations(bedDiary);
        }

        sleepDiary.removeOldestSleep();
        sleepDiary.buffer.set(sleepDiary.buffer.size() - 1, sleepDiary.buffer.get(sleepDiary.buffer.size() - 1) + mAdjustFromTotalSleep);
        totalSleep = sleepDiary.buffer.get(sleepDiary.buffer.size() - 1).intValue();

        // Use sleep duration data to obtain new sleep recommendations:
        int meanSleep = sleepDiary.isInvalid(totalSleep);
        int idealSleep = sleepDiary.getIdealSleep();
        int sleepDebt = SleepDurationDiary.getBedtimeScore(meanSleep, idealSleep, sleepDiary.numDays);
        int sleepTonight = SleepDurationDiary.randomSleepTonight(idealSleep, sleepDebt);
        int sleepDurationScore = SleepDurationDiary.getDurationScore(idealSleep, totalSleep);
        int alarmFlag = SleepDurationDiary.getAlarmFlag(sleepDebt, sleepDiary.numDays);

        new UserDataStore();
        Map<String, Integer> sleepDurationRecommendations = new HashMap<>();
        sleepDurationRecommendations.put("durationScore", sleepDurationScore);
        sleepDurationRecommendations.put("sleepDebt", UserDataStore.roundToNearestFive(sleepDebt, 5));
        sleepDurationRecommendations.put("idealSleep", UserDataStore.roundToNearestFive(idealSleep, 5));
        sleepDurationRecommendations.put("sleepTonight", UserDataStore.roundToNearestFive(sleepTonight, 5));
        sleepDurationRecommendations.put("alarmFlag", alarmFlag);
        sleepDurationRecommendations.put("meanSleep", UserDataStore.roundToNearestFive(meanSleep, 5)); // for user feedback only

        // Check bedtime score saved in previous recommendations:
        int bedtimeScore = recommendations.get("bedtimeScore");

        // Pass new duration score up to the recommendations:
        sleepDurationScore = sleepDurationRecommendations.get("durationScore");

        int newSleepScore = SleepDurationDiary.combineScores(sleepDurationScore, bedtimeScore);
        recommendations.put("sleepScore", newSleepScore);

        // Overwrites only the duration-related keys. The bedtime keys from the earlier
        // recommendation remain.
        for (String key : sleepDurationRecommendations.keySet()) {
            Integer value = sleepDurationRecommendations.get(key);
            recommendations.put(key, value);
        }

        sleepDiary.previousRecommendation = UserDataStore.toJson(recommendations);
        userDatabase = sleepDiary.toDatabase(userDatabase, 1);

        return recommendations;
    }


    /**
     * Resets selected userDatabase fields.
     *
     * @param resetType        enumeration resetTypes reflecting selected parameters to reset
     */
    public void resetUser(resetTypes resetType) {

        // Bit 2 (0x04) is Recovery, bit 1 (0x02) is Activity and bit 0 (0x01) is Sleep. Blocks run
        // in that order, and each later block rebuilds its diary from the map the earlier block
        // wrote.
        if (((resetType.typeBits >> 2) & 1) > 0) {
            UserDiary userDiaryOld = new UserDiary(userDatabase);

            UserDiary userDiaryNew = new UserDiary(null);
            // A Recovery reset keeps the initialised flag. The Activity and Sleep resets below
            // clear it to 0, so initUser has to run again after them.
            userDiaryNew.initialisedUser = userDiaryOld.initialisedUser;
            userDatabase = userDiaryNew.toDatabase(userDatabase, 1);

            RecoveryIndexDiary rd = new RecoveryIndexDiary(null);
            userDatabase = rd.toDatabase(userDatabase, 1);
        }

        if (((resetType.typeBits >> 1) & 1) > 0) {
            ActivityScoreDiary actDiary = new ActivityScoreDiary(null);
            userDatabase = actDiary.toDatabase(userDatabase, 1);

            UserDiary userDiary = new UserDiary(userDatabase);
            userDiary.initialisedUser = 0;
            userDatabase = userDiary.toDatabase(userDatabase, 1);
        }

        if (( resetType.typeBits & 1) > 0) {
            SleepDurationDiary sdd = new SleepDurationDiary(null);
            userDatabase = sdd.toDatabase(userDatabase, 1);
            BedtimeDiary bdd = new BedtimeDiary(null);
            userDatabase = bdd.toDatabase(userDatabase, 1);

            UserDiary userDiary = new UserDiary(userDatabase);
            userDiary.initialisedUser = 0;
            userDatabase = userDiary.toDatabase(userDatabase, 1);
        }
    }

    /* Enumerations: */
    public enum activityScoreDelta {
        Decrement(-1),
        Reset(0),
        /**
         * The constructor discards the number. Callers and switches go by the constant names only.
         */
        Increase(1);

        activityScoreDelta(int value) {
        }
    }

    public enum analysisModes {
        GoZone(0),
        Boost(1);

        private int modeValue;
        analysisModes(int value) {
            modeValue = value;
        }
    }

    public enum energyLevel {
        Easy(0),
        Moderate(1),
        Hard(2),
        VeryHard(3);

        public int index;
        energyLevel(int index) {
            this.index = index;
        }
    }

    public enum sessionDuration {
        LessThanThirty(30),
        ThirtyToFortyFive(38),
        FortyFiveToSixty(53),
        SixtyToNinety(75),
        NinetyPlus(90);

        public int minutes;
        sessionDuration(int minutes) {
            this.minutes = minutes;
        }
    }

    public enum activities {
        Swimming(0),
        Cycling(1),
        Running(2),
        Walking(3),
        GeneralSport(4);

        public int index;
        activities(int index) {
            this.index = index;
        }
    }

    public enum sessionsPerWeek {
        OneToTwo(1.5),
        ThreeToFour(3.5),
        FivePlus(6);

        public double sessions;
        sessionsPerWeek(double sessions) {
            this.sessions = sessions;
        }
    }

    public enum trainingDaysPerWeek {
        OneToTwo(1.5),
        ThreeToFour(3.5),
        FivePlus(6);

        public double days;
        trainingDaysPerWeek(double days) {
            this.days = days;
        }
    }

    public enum resetTypes {
        Sleep(0x01),
        Activity(0x02),
        SleepAndActivity(Sleep.typeBits | Activity.typeBits),
        Recovery(0x04),
        RecoveryAndSleep(Recovery.typeBits | Sleep.typeBits),
        RecoveryAndActivity(Recovery.typeBits | Activity.typeBits),
        /**
         * These combined constants read typeBits from earlier constants, which are initialised in
         * declaration order. Each combination must stay after the parts it uses, or it reads a
         * constant that is still null. All is 0x07.
         */
        All(Sleep.typeBits | Activity.typeBits | Recovery.typeBits);

        private int typeBits;
        resetTypes(int typeBits) {
            this.typeBits = typeBits;
        }
    }

    // Types of sleep input, as int constants:
    static final class SleepTypes {
        public static final int bedtimeType = 1;
        private static int durationType = 2;
        public static final int noBedtimeType = 3;

        private static final int[] types = {1, 2, 3};

        /**
         * Returns a copy, so callers cannot change the shared array.
         */
        public static int[] values() {
            return types.clone();
        }

        protected SleepTypes() {
        }
    }

    public enum switchStateFlags {
        Yes(1),
        No(0);

        private int flagValue;
        switchStateFlags(int value) {
            flagValue = value;
        }

    }
}
