/*
 * Holds a user's profile as exchanged with the cloud API, keeping each choice field both as its
 * wire string and as an enum. Setters take an enum and store it together with its string value.
 * getDistanceUnit and getGender return the stored enum or, when none was set, parse the string.
 * The per-week and exercise-time getters return the raw string. The four nested enums map wire
 * strings such as "1-2" or "<30" to constants through a lookup built when each enum loads, and
 * fromValue rejects any other string.
 */
package com.quarinia.reign.api.objects;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import java.util.HashMap;
import java.util.Map;

public class ReignCloudProfile {
    private static String TAG = ReignCloudProfile.class.getSimpleName();

    @Expose
    private String timezone;
    /**
     * Kept as a string; the class neither parses nor checks its format.
     */
    @Expose
    private String birthDate;
    @Expose
    private String distanceUnit;
    @Expose
    private String gender;
    @Expose
    private double height;
    @Expose
    private double weight;
    @Expose
    private String cyclePerWeek;
    @Expose
    private String runPerWeek;
    @Expose
    private String walkPerWeek;
    @Expose
    private String swimPerWeek;
    @Expose
    private String generalPerWeek;
    @Expose
    private String averageExerciseTime;
    @Expose
    private String averageExercisePerWeek;
    @Expose
    private int averageBedtime;
    @Expose
    private int optimalSleep;

    /**
     * These stay null until the matching setter runs; until then getDistanceUnit and getGender
     * parse the string field instead.
     */
    private DistanceUnit distanceUnitValue;
    private Gender genderValue;
    private TimesPerWeek cyclePerWeekValue;
    private TimesPerWeek runPerWeekValue;
    private TimesPerWeek walkPerWeekValue;
    private TimesPerWeek swimPerWeekValue;
    private TimesPerWeek generalPerWeekValue;
    private AverageExerciseTime averageExerciseTimeValue;
    private TimesPerWeek averageExercisePerWeekValue;

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public DistanceUnit getDistanceUnit() {
        // With no enum stored, "mi" yields MI, while "miles" or a null string throws
        // IllegalArgumentException; the parsed value is not kept, so each call parses again.
        return  distanceUnitValue == null ? DistanceUnit.fromValue(this.distanceUnit): distanceUnitValue;
    }

    /**
     * Keeps the enum and the string in step; a null argument throws NullPointerException when its
     * value is read.
     */
    public void setDistanceUnit(DistanceUnit distanceUnit) {
        this.distanceUnitValue = distanceUnit;
        this.distanceUnit = this.distanceUnitValue.value;
    }

    public Gender getGender() {
        return  genderValue == null ? Gender.fromValue(this.gender): genderValue;
    }

    public void setGender(Gender gender) {
        this.genderValue = gender;
        this.gender = this.genderValue.value;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    /**
     * Returns the raw wire string, for example "1-2", not a TimesPerWeek, even though the setter
     * takes the enum.
     */
    public String getCyclePerWeek() {
        return cyclePerWeek;
    }

    public void setCyclePerWeek(TimesPerWeek cyclePerWeek) {
        this.cyclePerWeekValue = cyclePerWeek;
        this.cyclePerWeek = this.cyclePerWeekValue.value;
    }

    public String getRunPerWeek() {
        return runPerWeek;
    }

    public void setRunPerWeek(TimesPerWeek runPerWeek) {
        this.runPerWeekValue = runPerWeek;
        this.runPerWeek = this.runPerWeekValue.value;
    }

    public String getWalkPerWeek() {
        return walkPerWeek;
    }

    public void setWalkPerWeek(TimesPerWeek walkPerWeek) {
        this.walkPerWeekValue = walkPerWeek;
        this.walkPerWeek = this.walkPerWeekValue.value;
    }

    public String getSwimPerWeek() {
        return swimPerWeek;
    }

    public void setSwimPerWeek(TimesPerWeek swimPerWeek) {
        this.swimPerWeekValue = swimPerWeek;
        this.swimPerWeek = this.swimPerWeekValue.value;
    }

    public String getGeneralPerWeek() {
        return generalPerWeek;
    }

    public void setGeneralPerWeek(TimesPerWeek generalPerWeek) {
        this.generalPerWeekValue = generalPerWeek;
        this.generalPerWeek = this.generalPerWeekValue.value;
    }

    /**
     * Also a raw string such as "45-60", while the setter takes an AverageExerciseTime.
     */
    public String getAverageExerciseTime() {
        return averageExerciseTime;
    }

    public void setAverageExerciseTime(AverageExerciseTime averageExerciseTime) {
        this.averageExerciseTimeValue = averageExerciseTime;
        this.averageExerciseTime = this.averageExerciseTimeValue.value;
    }

    public String getAverageExercisePerWeek() {
        return averageExercisePerWeek;
    }

    /**
     * Reuses the TimesPerWeek buckets for the weekly exercise count.
     */
    public void setAverageExercisePerWeek(TimesPerWeek averageExercisePerWeek) {
        this.averageExercisePerWeekValue = averageExercisePerWeek;
        this.averageExercisePerWeek = this.averageExercisePerWeekValue.value;
    }

    public int getAverageBedtime() {
        return averageBedtime;
    }

    public void setAverageBedtime(int averageBedtime) {
        this.averageBedtime = averageBedtime;
    }

    public int getOptimalSleep() {
        return optimalSleep;
    }

    public void setOptimalSleep(int optimalSleep) {
        this.optimalSleep = optimalSleep;
    }

    @Override
    public String toString() {
        // A plain Gson instance ignores @Expose and skips static fields and null values, so once a
        // setter has run the enum fields are written too, by constant name, for example _1_2 next
        // to "1-2".
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public enum Gender {

        M("M"),
        F("F");
        private final String value;
        /**
         * Filled in the static block below, which must follow this declaration: enum constants are
         * constructed first, and the block then indexes each one by its wire string.
         */
        private static Map<String, Gender> constants = new HashMap<String, Gender>();

        static {
            for (Gender c : values()) {
                constants.put(c.value, c);
            }
        }

        private Gender(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return this.value;
        }

        /**
         * Case-sensitive exact match: "m" or null throws IllegalArgumentException carrying the
         * given string as its message.
         */
        public static Gender fromValue(String value) {
            Gender constant = constants.get(value);
            if (constant == null) {
                throw new IllegalArgumentException(value);
            } else {
                return constant;
            }
        }

    }

    /**
     * Constant names start with an underscore because Java identifiers can't begin with a digit;
     * the wire strings hold the real labels.
     */
    public enum AverageExerciseTime {

        _30("<30"),
        _30_45("30-45"),
        _45_60("45-60"),
        _60_90("60-90"),
        _90("90+");
        private final String value;
        private static Map<String, AverageExerciseTime> constants = new HashMap<String, AverageExerciseTime>();

        static {
            for (AverageExerciseTime c : values()) {
                constants.put(c.value, c);
            }
        }

        private AverageExerciseTime(String value) {
            this.value = value;
        }

        /**
         * Returns the wire string, so string concatenation prints "45-60" rather than _45_60.
         */
        @Override
        public String toString() {
            return this.value;
        }

        /**
         * Strings that differ at all, such as "30 - 45" with spaces, throw
         * IllegalArgumentException.
         */
        public static AverageExerciseTime fromValue(String value) {
            AverageExerciseTime constant = constants.get(value);
            if (constant == null) {
                throw new IllegalArgumentException(value);
            } else {
                return constant;
            }
        }

    }

    /**
     * Weekly frequency buckets; "5+" maps to _5, and only these four strings parse.
     */
    public enum TimesPerWeek {

        _0("0"),
        _1_2("1-2"),
        _3_4("3-4"),
        _5("5+");
        private final String value;
        private static Map<String, TimesPerWeek> constants = new HashMap<String, TimesPerWeek>();

        static {
            for (TimesPerWeek c : values()) {
                constants.put(c.value, c);
            }
        }

        private TimesPerWeek(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return this.value;
        }

        public static TimesPerWeek fromValue(String value) {
            TimesPerWeek constant = constants.get(value);
            if (constant == null) {
                throw new IllegalArgumentException(value);
            } else {
                return constant;
            }
        }

    }

    /**
     * "km" and "mi" are the only accepted values; "KM" throws because the lookup is
     * case-sensitive.
     */
    public enum DistanceUnit {

        KM("km"),
        MI("mi");
        private final String value;
        private static Map<String, DistanceUnit> constants = new HashMap<String, DistanceUnit>();

        static {
            for (DistanceUnit c : values()) {
                constants.put(c.value, c);
            }
        }

        private DistanceUnit(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return this.value;
        }

        public static DistanceUnit fromValue(String value) {
            DistanceUnit constant = constants.get(value);
            if (constant == null) {
                throw new IllegalArgumentException(value);
            } else {
                return constant;
            }
        }

    }
}
