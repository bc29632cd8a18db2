/*
 * Keeps achievement data (records, goals and totals) as Gson JSON strings in the private
 * SharedPreferences file "achievements_file", and formats counts and distances for display.
 * Records, goals and totals each have a setter that overwrites its own key and a getter that
 * parses it back. For each record type a day number is kept under a separate key, so
 * hasRecordForToday can tell whether a new record was already noted today. Both record-day methods
 * must map a type to the same key.
 */
package com.quarinia.reign.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quarinia.reign.enums.UserRecordType;
import com.quarinia.reign.models.achievements.Goal;
import com.quarinia.reign.models.achievements.UserRecords;
import com.quarinia.reign.models.achievements.UserStatistic;

import java.lang.reflect.Type;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;

public class AchievementsHelper {

    public static final String TAG = AchievementsHelper.class.getSimpleName();

    /**
     * The cast to int drops the fraction before locale grouping is applied, so 1234.9 becomes
     * "1,234" in a US locale.
     */
    public static String formatNumber(double num){
        return NumberFormat.getInstance().format((int)num);
    }

    public static String formatDistance(double num, int numDecimals, boolean formatAsMetric) {

        // Format in km or miles, keeping only the whole part of the value
        String displayString = "";
        try {
            // DistanceHelper's string may contain grouping separators, so it is parsed back with
            // the same default locale before intValue drops the fraction. For example, 1234567 m
            // in metric with 1 decimal gives "1,234.6", which parses to 1234.6 and returns "1234"
            // with no separator. On a ParseException the empty string is returned.
            displayString = String.valueOf(NumberFormat.getInstance().parse(DistanceHelper.getDistanceDisplayString((float) num, formatAsMetric, numDecimals)).intValue());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return displayString;
    }

    public static String formatDistanceWithAbbrev(Context con, double num, boolean formatAsMetric) {
        // Uses zero decimals and appends the localized short unit after a space.
        return formatDistance(num, 0, formatAsMetric) + " " + con.getString(DistanceHelper.getAbbreviatedUnitResId(formatAsMetric));
    }

    public static void setUserRecords(Context con, UserRecords userRecords){

        SharedPreferences settings = con.getSharedPreferences("achievements_file", Context.MODE_PRIVATE);

        // commit() writes synchronously and replaces any earlier JSON under this key.
        settings.edit().putString("achievements_records", new Gson().toJson(userRecords)).commit();
    }

    public static UserRecords getUserRecords(Context con){

        SharedPreferences settings = con.getSharedPreferences("achievements_file", Context.MODE_PRIVATE);
        UserRecords records = new UserRecords();
        String userRecordsPref = settings.getString("achievements_records", "");
        Log.d(TAG, "recordsPref: " + userRecordsPref);

        try {
            // The freshly built UserRecords is returned only when parsing throws; otherwise Gson's
            // result replaces it.
            records = new Gson().fromJson(userRecordsPref, UserRecords.class);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
        return records;
    }

    public static void setUserGoals(Context con, List<Goal> userGoals){

        SharedPreferences settings = con.getSharedPreferences("achievements_file", Context.MODE_PRIVATE);

        settings.edit().putString("achievements_goals", new Gson().toJson(userGoals)).commit();
    }

    public static List<Goal> getUserGoals(Context con) {

        SharedPreferences settings = con.getSharedPreferences("achievements_file", Context.MODE_PRIVATE);
        List<Goal> goals = new ArrayList<>();
        String userRecordsPref = settings.getString("achievements_goals", "");

        try {
            // An anonymous TypeToken keeps the generic element type at runtime, so Gson builds
            // Goal objects rather than generic maps.
            Type listType = new TypeToken<List<Goal>>() {
            }.getType();
            goals = new Gson().fromJson(userRecordsPref, listType);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
        return goals;
    }

    public static int getDayNumber(){
        LocalDate start = new LocalDate();
        // dayOfYear never exceeds 366, so each day gets a distinct number that grows over time.
        // For example, day 45 of year Y gives Y*1000 + 45.
        return start.getYear() * 1000 + start.getDayOfYear();
    }

    public static void setLastRecordDateForType(Context con, UserRecordType recordType) {
        // Any type other than DISTANCE, STEPS or TIME shares the points key.
        String key = "achievements_new_record_points";

        if (recordType == UserRecordType.DISTANCE) {
            key = "achievements_new_record_distance";
        } else if (recordType == UserRecordType.STEPS) {
            key = "achievements_new_record_steps";
        } else if (recordType == UserRecordType.TIME) {
            key = "achievements_new_record_time";
        }

        Log.d(TAG, "Setting Record for: " + recordType.name());
        SharedPreferences settings = con.getSharedPreferences("achievements_file", Context.MODE_PRIVATE);

        settings.edit().putInt(key, getDayNumber()).commit();
    }

    public static boolean hasRecordForToday(Context con, UserRecordType recordType){

        boolean recordedToday = false;

        SharedPreferences settings = con.getSharedPreferences("achievements_file", Context.MODE_PRIVATE);

        String key = "achievements_new_record_points";

        if(recordType == UserRecordType.DISTANCE) {
            key = "achievements_new_record_distance";
        } else if (recordType == UserRecordType.STEPS) {
            key = "achievements_new_record_steps";
        } else if (recordType == UserRecordType.TIME) {
            key = "achievements_new_record_time";
        }

        // A stored 0, or no stored value at all, means this type has never been marked.
        int lastRecordDay = settings.getInt(key, 0);

        if(lastRecordDay == 0) {
            // The first call only seeds today's number and still returns false, because
            // lastRecordDay stays 0. A second call on the same day then returns true.
            setLastRecordDateForType(con, recordType);
        }

        Log.d(TAG, "Last Record Notification for: " + recordType.name() + " shown on " + lastRecordDay);

        if(lastRecordDay > 0 && lastRecordDay == getDayNumber()){
            recordedToday = true;
        }

        return recordedToday;

    }

    public static void setUserTotals(Context con, UserStatistic userTotals){

        SharedPreferences settings = con.getSharedPreferences("achievements_file", Context.MODE_PRIVATE);

        settings.edit().putString("achievements_totals", new Gson().toJson(userTotals)).commit();
    }

    public static UserStatistic getUserTotals(Context con){

        SharedPreferences settings = con.getSharedPreferences("achievements_file", Context.MODE_PRIVATE);
        UserStatistic statistics = new UserStatistic();
        String userTotalsPref = settings.getString("achievements_totals", "");
        Log.d(TAG, "userTotalsPref: " + userTotalsPref);

        try {
            // As with records, the empty UserStatistic survives only if Gson throws.
            statistics = new Gson().fromJson(userTotalsPref, UserStatistic.class);
        }catch (Exception ex){
            Log.e(TAG, ex.getMessage());
        }
        return statistics;
    }
}
