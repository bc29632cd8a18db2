package net.tortevan;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// ---------------------------------------------------------------------------
// Diary Class
// ---------------------------------------------------------------------------
// This class holds the stored values of one diary from the user database and
// converts them to and from the map form used by that database.

public class Diary {
    
    /**
     * Indexed by DatabaseType.ordinal(), so the order here must match the enum order. These names
     * are also the keys in the user database and the values toDatabase tests to pick the subclass
     * fields.
     */
    static String[] diaryTypeNames = {"ActivityScore", "Bedtime", "RecoveryIndex", "SleepDuration", "User"};

    private String databaseType;            //the type of database whose data is stored within.
    public double runningMean;
    public int numDays;
    public int mostRecentDateNum;
    
    //the buffer of recorded values, -1.0 marks an empty entry
    public ArrayList<Double> buffer;
    
    //a constructor that will build our class, saves us doing this more than once
    public Diary(String _databaseType, double _runningMean, int _numDays, int _mostRecentDateNum, ArrayList<Double> _buffer) {
        databaseType = _databaseType;
        runningMean = _runningMean;
        numDays = _numDays;
        mostRecentDateNum = _mostRecentDateNum;
        buffer = _buffer;
    }
    
    //a constructor that will build our class, without the buffer (sets it to a blank list)
    public Diary(String _databaseType, double _runningMean, int _numDays, int _mostRecentDateNum) {
        databaseType = _databaseType;
        runningMean = _runningMean;
        numDays = _numDays;
        mostRecentDateNum = _mostRecentDateNum;
        buffer = new ArrayList<Double>();
    }
    
    // -----------------------------------------------------------------------------
    // Automation Constructor
    // -----------------------------------------------------------------------------
    // Additional default Diary constructor that uses the diaryTypeNames list to
    // automate the process of creating their respective variables before importing
    // from the userDatabase.
    public Diary(Map<String, Map<String, Object>> userDatabase, DatabaseType databaseType) {
        
        // Built locally and assigned to the field only at the end, after any stored buffer has
        // replaced it.
        ArrayList<Double> buffer = new ArrayList<Double>();
        
        //look up the name of the database type
        String databaseTypeString = diaryTypeNames[databaseType.ordinal()];
        // This key selects the diary's entry in the user database and, in toDatabase, which
        // subclass fields are written.
        this.databaseType = databaseTypeString;
        
        //this is to be replaced with the length of the buffer for the respective diary
        int bufferLen = 0;
        
        //the switch case to determine the type of diary and any different features
        switch (databaseType) {
            case DatabaseTypeUser:
            {
                // The lengths below set only the default buffer. A stored buffer keeps its own
                // length.
                bufferLen = 15;
                break;
            }
            case DatabaseTypeRecoveryIndex:
            {
                bufferLen = 90;
                break;
            }
            case DatabaseTypeActivityScore:
            {
                bufferLen = 35;
                break;
            }
            case DatabaseTypeSleepDuration:
            {
                bufferLen = 90;
                break;
            }
            case DatabaseTypeBedtime:
            {
                bufferLen = 10;
                break;
            }
            default: {
                break;
            }
        }
        
        //add a default buffer of all -1.0s, used as a filler for empty entries
        for (int index = 0; index < bufferLen; ++index) {
            // A new RecoveryIndex diary, for example, holds 90 entries of -1.0.
            buffer.add(-1.0);
        }
        
        // With an empty map every get below returns null. The toString call then throws, and the
        // catch sets the zero default.
        Map<String, Object> diaryDictionary = new HashMap<>();
        
        //bring the userDb variables into self
        if (userDatabase != null && userDatabase.get(this.databaseType) != null) {
            diaryDictionary = userDatabase.get(this.databaseType);
        }
        
        //read the stored values, falling back to zero when missing or unreadable
        
        try {
            // JSON numbers read back through Gson arrive as Double, so "3.0" must be accepted and
            // is rounded to 3.
            numDays = Diary.parseRoundedInt(diaryDictionary.get("numDays").toString());
        } catch (Exception e) {
            numDays = 0;
        }
        try {
            mostRecentDateNum = Diary.parseRoundedInt(diaryDictionary.get("mostRecentDateNum").toString());
        } catch (Exception e) {
            mostRecentDateNum = 0;
        }
        try {
            runningMean = Double.parseDouble(diaryDictionary.get("runningMean").toString());
        } catch (Exception e) {
            runningMean = 0.0;
        }
        
        //get the buffer as a list of strings,
        //check it is not empty or null, and set it to the `buffer` list,
        //replacing the blank buffer above
        if (diaryDictionary.get("buffer") != null) {
            String bufferStr = diaryDictionary.get("buffer").toString();
            // This check is needed because "".split(",") yields one empty item, which would give a
            // one-entry buffer instead of the default.
            if (!bufferStr.equals("") ) {
                // The buffer is stored as one comma-separated string. For example,
                // "1.000000,-1.000000,x" reads back as [1.0, -1.0, -1.0].
                List<String> bufferList = new ArrayList<>(Arrays.asList(bufferStr.split(",")));
                buffer.clear();
                //using a number to insert to buffer, defaulting to a nonsense number
                double numberToInsert = -1.0;
                for (int index = 0; index < bufferList.size(); ++index) {
                    //reset the numberToInsert flag to -1.0 for each pass
                    numberToInsert = -1.0;
                    //and test if it is a string of a number
                    try {
                        // An unreadable entry stays -1.0, so it becomes indistinguishable from an
                        // empty entry.
                        numberToInsert = Double.parseDouble(bufferList.get(index));
                    } catch (NumberFormatException e) {
                    }
                    buffer.add(numberToInsert);
                }
            }
        }
        this.buffer = buffer;
    }

    /**
     * Use the diary values to populate a map of values intended to update a
     * diary in the user database
     * @param userDatabase
     * @param checkFlag a flag for whether an update should occur
     * @return a map of values
     */
    public final Map<String, Map<String, Object>> toDatabase(Map<String, Map<String, Object>> userDatabase, int checkFlag) {
        
        //the empty `buffer_str`(to be added as a string for database storage)
        String bufferStr;
        
        //only update when checkFlag is positive
        if (checkFlag > 0) {
            
            //check the userDb is created
            Map<String, Map<String, Object>> diaryDatabase;
            // A null database starts a new map, so a single diary can still be written.
            if (userDatabase != null) {
                diaryDatabase = userDatabase;
            } else {
                diaryDatabase = new HashMap<>();
            }
            
            //add the buffer variables
            //['databaseType', 'mostRecentDateNum', 'numDays', 'runningMean', 'buffer']
            
            bufferStr = "";
            
            // An empty buffer is written as "", which the constructor reads back as the default
            // buffer.
            for (int index = 0; index < buffer.size(); ++index) {

                // Locale.ENGLISH keeps '.' as the decimal mark. With a comma mark, 1.5 would
                // become "1,500000" and split into two entries on reading. Six decimals are kept,
                // e.g. 7.25 is written as "7.250000".
                bufferStr += String.format(Locale.ENGLISH, "%.6f", buffer.get(index));
                //split with commas
                if (index < (buffer.size() - 1)) {
                    // No trailing comma, so split gives exactly buffer.size() items.
                    bufferStr += ",";
                }
            }
            
            Map<String, Object> map = new HashMap<>();
            map.put("databaseType", databaseType);
            map.put("mostRecentDateNum", mostRecentDateNum);
            map.put("numDays", numDays);
            map.put("runningMean", runningMean);
            map.put("buffer", bufferStr);

            //finally, the diary specific variables
            if (databaseType.equals("User")) {
                map.put("runningStdDev", ((UserDiary) this).runningStdDev);
                map.put("osVersion", ((UserDiary) this).osVersion);
                map.put("initialisedUser", ((UserDiary) this).initialisedUser);
            } else if (databaseType.equals("RecoveryIndex")) {
                map.put("numDaysInPlateau", ((RecoveryIndexDiary) this).numDaysInPlateau);
                map.put("daysSinceUserStateSwitch", ((RecoveryIndexDiary) this).daysSinceUserStateSwitch);
                map.put("currentState", ((RecoveryIndexDiary) this).currentState);
            } else if (databaseType.equals("ActivityScore")) {
                map.put("usersMeanActivityScore", ((ActivityScoreDiary) this).usersMeanActivityScore);
                map.put("multiplier", ((ActivityScoreDiary) this).multiplier);
                map.put("multiplierDateNum", ((ActivityScoreDiary) this).multiplierDateNum);
                map.put("yesterdaysGoal", ((ActivityScoreDiary) this).yesterdaysGoal);
                map.put("numDaysGoalUnchanged", ((ActivityScoreDiary) this).numDaysGoalUnchanged);
                map.put("numDaysGoalHard", ((ActivityScoreDiary) this).numDaysGoalHard);
                map.put("numDaysGoalEasy", ((ActivityScoreDiary) this).numDaysGoalEasy);
                map.put("lastRecommendationDateNum", ((ActivityScoreDiary) this).lastRecommendationDateNum);
            } else if (databaseType.equals("SleepDuration")) {
                map.put("previousRecommendation", ((SleepDurationDiary) this).previousRecommendation);
                map.put("usersSleepPerNight", ((SleepDurationDiary) this).usersSleepPerNight);
            } else if (databaseType.equals("Bedtime")) {
                map.put("usersBedtime", ((BedtimeDiary) this).usersBedtime);
                map.put("usersWakeTime", ((BedtimeDiary) this).usersWakeTime);
            }

            //Add diaryDb to a copy of the userDb under this diary's key
            diaryDatabase = new HashMap<>(diaryDatabase);
            // Only the outer map is copied, so the caller's map does not gain or replace this key.
            // The inner maps of other diaries are shared.
            diaryDatabase.put(databaseType, map);

            return diaryDatabase;

        }
        
        // When checkFlag is zero or negative, the input is returned unchanged, including null.
        return userDatabase;
    }

    /**
     * Populate a diary database map of values using a string representation of the
     * database
     * @param databaseString a string representation of the user database
     * @return a map of values
     */
    public static Map<String, Map<String, Object>> parseUserDatabase(String databaseString) {
        
        //pull the database from the string using the Gson module to parse JSON
        Type type = new TypeToken<Map<String, Map<String, Object>>>() {}.getType();
        //empty map to populate if the value is nil
        Map<String, Map<String, Object>> databaseMap = new HashMap<>();
        
        // Null or "" gives an empty map, which the diary constructors treat as all defaults.
        if (databaseString != null && !databaseString.equals("")) {
            // Nested numbers come back as Double, and malformed JSON makes Gson throw here.
            databaseMap = new Gson().fromJson(databaseString, type);
        }

        //return a dictionary of the user diary database
        return databaseMap;
    }
    
    // -----------------------------------------------------------------------
    // Sanitise User Database
    // -----------------------------------------------------------------------
    // A function to go through each diary in the user database and sanitise its data entries.
    // The idea of this method is to turn invalid values (e.g. negative, nan or out of range) into
    // reasonable defaults. The default values replicate that of building the database from scratch and
    // therefore use the various class defaults.
    
    public static Map<String, Map<String, Object>> sanitiseUserDatabase(Map<String, Map<String, Object>> userDatabase) {

        // ActivityScore Sanitise ...

        ActivityScoreDiary activityScoreDiary = new ActivityScoreDiary(userDatabase);
        // Built from no stored data, so it holds the values a fresh database would get.
        ActivityScoreDiary defaultActivityScoreDiary = new ActivityScoreDiary(null);
        
        // ... first, compare the current values to the respective key's defaults
        activityScoreDiary.fillDefaults(defaultActivityScoreDiary);
        
        // Values below 750 are treated as out of range as well as negative ones.
        if (Diary.isInvalid(activityScoreDiary.usersMeanActivityScore) || activityScoreDiary.usersMeanActivityScore < 750) {
            activityScoreDiary.usersMeanActivityScore = defaultActivityScoreDiary.usersMeanActivityScore; 
        }
        // Zero is also rejected, on top of the negative check in isInvalid.
        if (Diary.isInvalid(activityScoreDiary.multiplier) || activityScoreDiary.multiplier == 0) {
            activityScoreDiary.multiplier = defaultActivityScoreDiary.multiplier; 
        }
        if (Diary.isInvalid(activityScoreDiary.yesterdaysGoal)) {
            activityScoreDiary.yesterdaysGoal = defaultActivityScoreDiary.yesterdaysGoal; 
        }
        if (Diary.isInvalid(activityScoreDiary.numDaysGoalUnchanged)) {
            activityScoreDiary.numDaysGoalUnchanged = defaultActivityScoreDiary.numDaysGoalUnchanged; 
        }
        if (Diary.isInvalid(activityScoreDiary.numDaysGoalHard)) {
            activityScoreDiary.numDaysGoalHard = defaultActivityScoreDiary.numDaysGoalHard; 
        }
        if (Diary.isInvalid(activityScoreDiary.numDaysGoalEasy)) {
            activityScoreDiary.numDaysGoalEasy = defaultActivityScoreDiary.numDaysGoalEasy; 
        }
        
        // ... finally, add these values to the userDb to return
        Map<String, Map<String, Object>> cleanedUserDatabase = activityScoreDiary.toDatabase(userDatabase, 1);
        
        // Bedtime Sanitise

        BedtimeDiary bedtimeDiary = new BedtimeDiary(userDatabase);
        BedtimeDiary defaultBedtimeDiary = new BedtimeDiary(null);

        // ... first, compare the current values to the respective key's defaults
        bedtimeDiary.fillDefaults(defaultBedtimeDiary);

        // Values above 1440 are replaced along with negative ones.
        if (Diary.isInvalid(bedtimeDiary.usersBedtime) || bedtimeDiary.usersBedtime > 1440) {
            bedtimeDiary.usersBedtime = defaultBedtimeDiary.usersBedtime; 
        }
        if (Diary.isInvalid(bedtimeDiary.usersWakeTime) || bedtimeDiary.usersWakeTime > 1440) {
            bedtimeDiary.usersWakeTime = defaultBedtimeDiary.usersWakeTime; 
        }

        // ... finally, add these values to the userDb to return
        cleanedUserDatabase = bedtimeDiary.toDatabase(cleanedUserDatabase, 1);
        
        
        // RecoveryIndex Sanitise ...

        RecoveryIndexDiary recoveryIndexDiary = new RecoveryIndexDiary(userDatabase);
        RecoveryIndexDiary defaultRecoveryIndexDiary = new RecoveryIndexDiary(null);
        
        // ... compare the current values to the respective key's defaults
        recoveryIndexDiary.fillDefaults(defaultRecoveryIndexDiary);
        
        if (Diary.isInvalid(recoveryIndexDiary.numDaysInPlateau)) {
            recoveryIndexDiary.numDaysInPlateau = defaultRecoveryIndexDiary.numDaysInPlateau; 
        }
        if (Diary.isInvalid(recoveryIndexDiary.daysSinceUserStateSwitch)) {
            recoveryIndexDiary.daysSinceUserStateSwitch = defaultRecoveryIndexDiary.daysSinceUserStateSwitch; 
        }
        if (Diary.isInvalid(recoveryIndexDiary.currentState)) {
            recoveryIndexDiary.currentState = defaultRecoveryIndexDiary.currentState; 
        }
        
        // ... then add these values to the userDb
        cleanedUserDatabase = recoveryIndexDiary.toDatabase(cleanedUserDatabase, 1);
        
        // SleepDuration Sanitise ...
        
        SleepDurationDiary sleepDurationDiary = new SleepDurationDiary(userDatabase);
        SleepDurationDiary defaultSleepDurationDiary = new SleepDurationDiary(null);
        
        // ... compare the current values to the respective key's defaults
        sleepDurationDiary.fillDefaults(defaultSleepDurationDiary);
        
        if (Diary.isInvalid(sleepDurationDiary.usersSleepPerNight) || sleepDurationDiary.usersSleepPerNight == 0 || sleepDurationDiary.usersSleepPerNight > 1440) {
            sleepDurationDiary.usersSleepPerNight = defaultSleepDurationDiary.usersSleepPerNight;
        }

        //populate the previousRecommendation map with JSON to a Map<String, Double> in an empty map
        Type type = new TypeToken<Map<String, Double>>() {}.getType();
        Map<String, Double> prevRecMap = new HashMap<>();

        // previousRecommendation is held as a JSON string of names to numbers. Null or "" leaves
        // nothing to check.
        if (sleepDurationDiary.previousRecommendation != null && !sleepDurationDiary.previousRecommendation.equals("")) {
            try {
                prevRecMap = new Gson().fromJson(sleepDurationDiary.previousRecommendation, type);
            } catch (Exception e) {
                prevRecMap = null;
            }
            if (prevRecMap == null) {
                sleepDurationDiary.previousRecommendation = defaultSleepDurationDiary.previousRecommendation;
                prevRecMap = new HashMap<>();
            }
        }

        for (Map.Entry<String, Double> prevRec : prevRecMap.entrySet()) {
            String key = prevRec.getKey();
            Double rawValue = prevRec.getValue();
            if (rawValue == null || Double.isInfinite(rawValue) || Double.isNaN(rawValue)) {
                // Any bad entry resets the whole string to the default. A later good entry does
                // not undo that.
                sleepDurationDiary.previousRecommendation = defaultSleepDurationDiary.previousRecommendation;
                continue;
            }
            int value = rawValue.intValue();
            // The value was truncated toward zero first, so 1440.9 passes as 1440 and -0.5 passes
            // as 0.
            if ((key.equals("sleepDebt") || key.equals("idealSleep") || key.equals("sleepTonight") || key.equals("idealBedtime") || key.equals("meanSleep")) && (value > 1440 || value < 0)) {
                sleepDurationDiary.previousRecommendation = defaultSleepDurationDiary.previousRecommendation;
            }
            // alarmFlag is accepted only as 0 or 1.
            if (key.equals("alarmFlag") && value != 0 && value != 1) {
                sleepDurationDiary.previousRecommendation = defaultSleepDurationDiary.previousRecommendation;
            }
        }

        // ... finally, add these values to the userDb to return
        cleanedUserDatabase = sleepDurationDiary.toDatabase(cleanedUserDatabase, 1);
        
        // User Sanitise ...
        
        UserDiary userDiary = new UserDiary(userDatabase);
        UserDiary defaultUserDiary = new UserDiary(null);
        
       // ... compare the current values to the respective key's defaults
        userDiary.fillDefaults(defaultUserDiary);
        
        // Only 0 and 1 are kept. Anything else takes the default.
        if (userDiary.initialisedUser != 1 && userDiary.initialisedUser != 0) {
            userDiary.initialisedUser = defaultUserDiary.initialisedUser; 
        }
        if (userDiary.osVersion != 1 && userDiary.osVersion != 0) {
            userDiary.osVersion = defaultUserDiary.osVersion; 
        }
        if (Diary.isInvalid(userDiary.runningStdDev)) {
            userDiary.runningStdDev = defaultUserDiary.runningStdDev; 
        }
        
        // ... then add these values to the userDb and return the sanitised userDb
        return userDiary.toDatabase(cleanedUserDatabase, 1);
        
    }
    
    // -----------------------------------------------------------------------
    // fillDefaults Function
    // -----------------------------------------------------------------------
    // This function automates the comparison and replacement of garbage values from the userDb with defaults
    public final void fillDefaults(Diary defaultDiary) {
        
        // test numDays
        if (Diary.isInvalid(numDays) ){
            // Negative counts are treated as invalid.
            numDays = defaultDiary.numDays;
        }
        
        // test mostRecentDateNum
        if (Diary.isInvalid(mostRecentDateNum)) {
            mostRecentDateNum = defaultDiary.mostRecentDateNum;
        }
        
        // test runningMean
        if (Diary.isInvalid(runningMean)) {
            runningMean = defaultDiary.runningMean;
        }
        
        //test every value in the buffer
        for (int index = 0; index < buffer.size(); ++index) {
            double doubleToTest = buffer.get(index);
            if (Double.isNaN(doubleToTest) || Double.isInfinite(doubleToTest)) {
                // Only NaN and infinite entries are replaced, so the -1.0 empty markers survive.
                // Replacing requires the default buffer to be non-empty, or get(0) throws.
                buffer.set(index, defaultDiary.buffer.get(0));
            }
        }
    }

    //tester functions
    private static boolean isInvalid(int intToTest) {
        // For an int this is true only when it is negative.
        return (Double.isNaN(intToTest) || Double.isInfinite(intToTest) || intToTest < 0);
    }
    
    private static boolean isInvalid(double doubleToTest) {
        return (Double.isNaN(doubleToTest) || Double.isInfinite(doubleToTest) || doubleToTest < 0);
    }
    
    // ------------------------------------------------------------------------------
    // dayShift Function
    // ------------------------------------------------------------------------------
    // This method will determine the number of days ahead an entry is when compared to what's stored in the
    // buffer based on its "mostRecentDateNum"
    // It takes in the date number of the entry and compares it with mostRecentDateNum to determine shift
    public final int dayShift(int dateNum) {
        
        //to "tell" the function that there is no buffer but a task is still expecting a digit in return
        int output = 0;
        
        //take the buffer date number from this object
        int bufferDateNum = mostRecentDateNum;
        
        // A non-positive dateNum gives a shift of 0, meaning nothing is recorded.
        if (dateNum > 0) {
            // Example: with mostRecentDateNum 100, dateNum 103 gives 3. dateNum 98 gives -3, which
            // is clamped to 0 below.
            output = dateNum - bufferDateNum;
            
            //if there is no buffer to compare to
            if (bufferDateNum <= 0) {
                // With no stored date, the first entry always lands in the newest slot.
                output = 1;
            }
        }
        
        //if there is a day shift:
        //this can be used in the method to determine the position of input
        return Math.max(output, 0);
    }
    
    // ------------------------------------------------------------------------------
    // recordScore Function
    // ------------------------------------------------------------------------------
    // To add the score supplied to the relevant day in the buffer.
    // The parameters are the date number of the score, the dayShift and the score itself
    public final int recordScore(int dateNum, int shift, double rawScore) {
        
        //returns a 0 flag to signify successful completion
        int flag = 0;
        // Slot bufferLen - 1 is the newest day and slot 0 is the oldest.
        int bufferLen = buffer.size();
        
        //shift the buffer over by the dayShift, minus one place value
        if (shift > 0 && shift < bufferLen + 1) {
            int index;
            // Entries move toward slot 0 by shift places, dropping the oldest. Example: for length
            // 5 and shift 2, slots 2..4 move to 0..2, slot 3 is cleared and slot 4 takes the
            // score.
            for (index = 0; (index < bufferLen - shift); ++index) {
                buffer.set(index, buffer.get(index + shift));
            }
            //fill the next empty buffer with -1.0
            for (index = (bufferLen - shift); index < (bufferLen - 1); ++index) {
                buffer.set(index, -1.0);
            }

            //and add the input as the latest entry
            buffer.set(bufferLen - 1, rawScore);
            // A shift of 0 (same or older day) leaves the buffer, date and numDays untouched.
            mostRecentDateNum = dateNum;
            ++numDays;

        } else if (shift > bufferLen) {
        // if the time shift is larger than the buffer:
        
        //clear the buffer and set the new value
        
            for (int index = 0; index < (bufferLen - 1); ++index) {
                // The result is the same as a shift equal to the length: every earlier entry is
                // cleared.
                buffer.set(index, -1.0);
            }
            
            buffer.set(bufferLen - 1, rawScore);
            mostRecentDateNum = dateNum;
            ++numDays;

        }
        
        // Always 0, whether or not a score was recorded.
        return flag;
    }

    public static int parseRoundedInt(String stringToParse) {
        // Throws NumberFormatException for non-numeric text, and NullPointerException for null.
        double doubleVal = Double.parseDouble(stringToParse);
        //a rounded value that will be cast as an int before returning
        long roundedValue = Math.round(doubleVal);
        
        // Rounding is half up, so "2.5" gives 3 and "-2.5" gives -2. Values beyond the int range
        // wrap when the long is narrowed.
        return (int) roundedValue;
    }

    /**
     * The order of these constants fixes their ordinals, which index diaryTypeNames.
     */
    public enum DatabaseType {
        DatabaseTypeActivityScore,
        DatabaseTypeBedtime,
        DatabaseTypeRecoveryIndex,
        DatabaseTypeSleepDuration,
        DatabaseTypeUser
    }
}
