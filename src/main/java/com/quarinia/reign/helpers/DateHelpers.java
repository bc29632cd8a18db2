package com.quarinia.reign.helpers;

import com.quarinia.reign.Constants;
import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;
import org.joda.time.format.ISOPeriodFormat;
import org.joda.time.format.PeriodFormatter;

public class DateHelpers {

	private static final int SECONDS_PER_MINUTE = 60;
	private static final int MINUTES_PER_HOUR = 60;

    /**
     * Used by formatTime12or24; they format in the default time zone.
     */
    public static final SimpleDateFormat TIME_FORMAT_24_HR = new SimpleDateFormat("HH:mm");
    public static final SimpleDateFormat TIME_FORMAT_12_HR = new SimpleDateFormat("h:mm a");
	
	// Formats supported by the database
	
	public static final String IOS_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss Z";
	
	/**
	 * ZZ writes the offset with a colon, e.g. +00:00.
	 */
	public static final String DATABASE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ssZZ";
	
	public static final String CSV_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	// Date format
	public static final String DATEONLY_FORMAT = "yyyy-MM-dd";
	
	/**
	 * Returns the most recent first day of the week (Sunday) on or before the given date
	 * @param today
	 * @return
	 */
	public static DateTime firstDayOfWeek(DateTime today) {
		// Joda weeks run Monday to Sunday, so a Monday to Saturday input lands on the following
		// Sunday. A Sunday input returns itself.
		DateTime firstDay = today.withDayOfWeek(DateTimeConstants.SUNDAY);
		// If the returned date is weeks *after* the provided date
		if (firstDay.isAfter(today)) {
			// Then subtract a week to fix it
			firstDay = firstDay.minusWeeks(1);
		}
		
		return firstDay;
	}

	/**
	 * Converts the number of seconds of a day into a DateTime on the given day with that
	 * time of day (seconds and milliseconds will be zeroed)
	 * @param day
	 * @param timeOfDay
	 * @return
	 */
	public static DateTime convertSecondsOfDayToDateTime(DateTime day, int timeOfDay) {
		// Reminder: timeOfDay = 3600 * hours + minutes * 60 + seconds
		
		int hours = (int) Math.floor(timeOfDay / Constants.SECONDS_IN_HOUR);

		// Drop the leftover seconds
		// Eg: 10:22:07 (10 hrs, 22 min, 7 sec) =  37,327 seconds
		int minutes = (int) ((float) (Math.round(timeOfDay % Constants.SECONDS_IN_HOUR)/MINUTES_PER_HOUR)); // > 22 minutes

		// timeOfDay must be below 86,400, because an hour of 24 or more makes withHourOfDay throw.
		return day.withHourOfDay(hours).withMinuteOfHour(minutes).withSecondOfMinute(0).withMillisOfSecond(0);
	}
	
	/**
	 * Return a formatted database time, where local time is converted to UTC GMT time
	 * @param date
	 * @return
	 */
	public static String getDatabaseFormattedTime(DateTime date) {
		// Store the time to the database in UTC GMT time
		DateTimeFormatter databaseFormatter = DateTimeFormat.forPattern(DATABASE_TIME_FORMAT);
		// After conversion to UTC the offset always prints as +00:00.
		DateTime utcTime = date.withZone(DateTimeZone.UTC);
		
		return databaseFormatter.print(utcTime);
	}

	/**
	 * Parses a database time from the database
	 * @param dateTime
	 * @return
	 */
	public static DateTime parseDatabaseTime(String dateTime) {
		// Database times are read as UTC GMT time
		DateTimeFormatter databaseFormatter = DateTimeFormat.forPattern(DATABASE_TIME_FORMAT).withZoneUTC();
		// An offset in the string is honored, and the result is that instant expressed in UTC.
		DateTime utcTime = databaseFormatter.parseDateTime(dateTime);

		// Return it to us with our local timezone
		return utcTime.withZone(DateTimeZone.getDefault());
	}

	/**
	 * Returns a period formatted in ISO format
	 * @param period
	 * @return
	 */
	public static String getIsoFormattedPeriod(Period period) {
		PeriodFormatter formatter = ISOPeriodFormat.standard();

		return formatter.print(period);
	}
	
	/**
	 * Parses a period stored in ISO format
	 * @param period
	 * @return
	 */
	public static Period parseIsoFormattedPeriod(String period) {
		PeriodFormatter formatter = ISOPeriodFormat.standard();

		return formatter.parsePeriod(period);
	}
	
	/**
	 * Accepts the CSV, database or iOS pattern. The null printer makes this formatter parse-only,
	 * and strings without an offset are read in the default zone.
	 */
	public static DateTime parseCsvTime(String dateTime) {
		DateTimeFormatter dateTimeFormatter;
		DateTimeParser[] formatsToParse = new DateTimeParser[3];
		
		formatsToParse[0] = DateTimeFormat.forPattern(CSV_TIME_FORMAT).getParser();
		formatsToParse[1] = DateTimeFormat.forPattern(DATABASE_TIME_FORMAT).getParser();
		formatsToParse[2] = DateTimeFormat.forPattern(IOS_TIME_FORMAT).getParser();
		
		dateTimeFormatter = 
				new DateTimeFormatterBuilder().append(null, formatsToParse).toFormatter();
		return dateTimeFormatter.withZone(DateTimeZone.getDefault()).parseDateTime(dateTime);
	}

	/**
	 * Returns whether the selected date is today or not
	 * @param date
	 * @return
	 */

	public static boolean equalsToday(DateTime date) {
		// Compares calendar dates only. Each side is printed in its own zone, so a DateTime in
		// another zone is judged by its date there.
		DateTimeFormatter dateFormatter = DateTimeFormat.forPattern(DATEONLY_FORMAT);

		String today = dateFormatter.print(new DateTime());
		String compareDate = dateFormatter.print(date);
		
		return today.equals(compareDate);
	}
	
	/**
	 * Compare to yesterday
	 * @param date
	 * @return
	 */
	public static boolean equalsYesterday(DateTime date) {
		// Compare yesterday's dates
		DateTime yesterday = new DateTime().minusDays(1);
		
		DateTimeFormatter dateFormatter = DateTimeFormat.forPattern(DATEONLY_FORMAT);
		
		String yesterdayString = dateFormatter.print(yesterday);
		String compareDate = dateFormatter.print(date);
		
		return (yesterdayString.equals(compareDate));
	}

    /**
     * Formats a seconds value as hours, minutes, and seconds
     * @param totalseconds
     * @return
     */

    public static String formatSecondsToTimeString(int totalseconds) {

        // e.g. 3,725 s → "01:02:05". Hours are not wrapped at 24, so 90,000 s → "25:00:00".
        int hr = (int) TimeUnit.SECONDS.toHours(totalseconds);
        int min = (int) TimeUnit.SECONDS.toMinutes(totalseconds) - (hr * MINUTES_PER_HOUR);
        int sec = totalseconds - (hr * MINUTES_PER_HOUR * SECONDS_PER_MINUTE) - (min * SECONDS_PER_MINUTE);

        return String.format("%02d:%02d:%02d", hr, min, sec);
    }

    /**
     * The input is date-only, so the result is midnight of that date in the default zone.
     */
    public static DateTime parseServerDate(String dateTime) {
        DateTimeFormatter databaseFormatter = DateTimeFormat.forPattern(DATEONLY_FORMAT);
        DateTime utcTime = databaseFormatter.parseDateTime(dateTime);

        // Return it to us with our local timezone
        return utcTime.withZone(DateTimeZone.getDefault());

    }
	
	/**
	 * Follows the device's 12/24-hour setting.
	 */
	public static String formatTime12or24(DateTime dateTime, Context context) {
		boolean is24Hours = DateFormat.is24HourFormat(context);
		if (is24Hours) {
			return TIME_FORMAT_24_HR.format(dateTime.toDate());
		} else {
			return TIME_FORMAT_12_HR.format(dateTime.toDate());
		}
	}

}
