/*
 * Rebuilds a user's saved diaries from `.hrv` text files that hold one number per line, and
 * collects them into a nested map. `loadUserData` reads five files in a fixed order: recovery
 * index, activity, sleep, bedtime, then user. The order matters because the bedtime step reads the
 * sleep header, and the user diary receives a flag set by the earlier steps. `deleteHrvFiles`
 * clears the same directory. `toJson` and `parseUserDatabase` convert integer maps to and from
 * JSON, and the two static date helpers turn a DateTime into day and minute counts.
 */
package net.tortevan;

import android.annotation.SuppressLint;
import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Days;

@SuppressLint("DefaultLocale")
public final class UserDataStore {
	/**
	 * Counts whole calendar days from 1 Jan 2012, with both ends cut to midnight so the time of
	 * day is ignored; for example, 2 Jan 2012 at 15:00 gives 1, and dates before the zero day give
	 * negative counts.
	 */
	public static int daysSince2012(DateTime today) {
		DateTime zeroDay = new DateTime(2012, 1, 1, 0, 0, 0, 0);
		return Days.daysBetween(zeroDay.withTimeAtStartOfDay(), today.withTimeAtStartOfDay()).getDays();
	}

	public static int minuteOfDay(DateTime date) {
		int hour = date.getHourOfDay();
		int minute = date.getMinuteOfHour();

		// The result lies in 0 to 1439; for 13:45 it is 13 * 60 + 45 = 825.
		return hour * 60 + minute;
	}


	// Reads one value per line into data; if the file is missing or unreadable,
	// fills data with a zeroed header and an empty (-1) buffer and returns -1.
	private static int loadDataFile(String filename, int headerLen, int bufferLen, ArrayList<Double> data ) {
		FileInputStream fUsr;
		BufferedReader usrReader = null;
		File usrFile = new File(filename);

		if (usrFile.exists()) {
			try {
				fUsr = new FileInputStream(usrFile);
				usrReader = new BufferedReader(new InputStreamReader(fUsr));
				String aDataRow;

				// Every line must parse as a double; a blank or non-numeric line throws, so
				// control jumps to the catch, the defaults are appended and the method returns -1.
				while ((aDataRow = usrReader.readLine()) != null) {
					data.add(Double.parseDouble(aDataRow));
				}

				usrReader.close();
				return 0;
			} catch (Exception e1) {
				for (int ii = 0; ii < headerLen; ii++) {
					data.add(0.0);
				}

				for (int ii = 0; ii < bufferLen; ii++) {
					data.add(-1.0);
				}
			} finally {
				if (usrReader != null) {
					try {
						usrReader.close();
					} catch (Exception e2) {
					}
				}
			}
		} else {
			for (int ii = 0; ii < headerLen; ii++) {
				data.add(0.0);
			}

			for (int ii = 0; ii < bufferLen; ii++) {
				data.add(-1.0);
			}
		}

		return -1;
	}

	public final Map<String, Map<String, Object>> loadUserData() {
		String documentsDirectory;
		// The directory choice here must stay the same as in deleteHrvFiles, or deletion would
		// target other files than the ones loaded.
		if (DebugFlags.debugEnabled) {
			 documentsDirectory = System.getProperty( "java.io.tmpdir" ) + "/torteVan/";
		} else {
			documentsDirectory = Environment.getExternalStorageDirectory().getPath() + "/torteVan/";
		}

		String userSaveFile      = documentsDirectory + "userDB.hrv";
		String recIdxSaveFile    = documentsDirectory + "userRI.hrv";
		String activitySaveFile  = documentsDirectory + "userAS.hrv";
		String bedSaveFile       = documentsDirectory + "userBT.hrv";
		String sleepSaveFile     = documentsDirectory + "userSD.hrv";

		Map<String, Map<String, Object>> userData = new HashMap<String, Map<String, Object>>();

		UserDataStore uds = new UserDataStore();

		int status = -1;
		// The later steps can overturn this flag: activity or sleep sets it true when header value
		// 4 is nonzero, and a failed activity, sleep or bedtime load resets it to false. For
		// example, activity with value 4 = 3 sets true, sleep with value 4 = 0 leaves it true, and
		// a missing bedtime file then makes it false.
		boolean initialisedUser = false;

		ArrayList<Double> dbBuffer = new ArrayList<Double>();
		ArrayList<Double> buffer = new ArrayList<Double>();
		ArrayList<Double> riBuffer = new ArrayList<Double>();

		// Values 0 to 11 form a header read by index, and everything from index 12 on is copied
		// into buffer as the diary's entries; buffer is one list shared by all five steps and is
		// cleared before each refill.
		status = loadDataFile(recIdxSaveFile, 12, 90, riBuffer);

		if (status != -1) {
			buffer.clear();
			for (int ii = 12; ii < riBuffer.size(); ii++) {
				buffer.add(riBuffer.get(ii));
			}
			RecoveryIndexDiary rid = new RecoveryIndexDiary("RecoveryIndex", 0.0, riBuffer.get(3).intValue(), riBuffer.get(0).intValue(), riBuffer.get(2).intValue(), riBuffer.get(1).intValue(), riBuffer.get(4).intValue(), buffer);
			// Each toDatabase call takes the map built so far, and its return value replaces
			// userData, so the diaries are added in file order.
			userData = rid.toDatabase(userData, 1);
		}

		ArrayList<Double> asBuffer = new ArrayList<Double>();

		status = loadDataFile(activitySaveFile, 12, 35, asBuffer);

		if (status != -1) {

			buffer.clear();
			for (int ii = 12; ii < asBuffer.size(); ii++) {
				buffer.add(asBuffer.get(ii));
			}

			ActivityScoreDiary asd = new ActivityScoreDiary("ActivityScore", asBuffer.get(1),
					asBuffer.get(3).intValue(), asBuffer.get(0).intValue(), asBuffer.get(4),
					asBuffer.get(5), 0, asBuffer.get(6).intValue(), asBuffer.get(7).intValue(),
					asBuffer.get(8).intValue(), asBuffer.get(9).intValue(), 0, buffer);
			userData = asd.toDatabase(userData, 1);

			if (asBuffer.get(4) != 0) {
				initialisedUser = true;
			}
		} else {
			initialisedUser = false;
		}

		ArrayList<Double> sdBuffer = new ArrayList<Double>();
		status = loadDataFile(sleepSaveFile, 12, 90, sdBuffer);

		if (status != -1) {
			buffer.clear();
			for (int ii = 12; ii < sdBuffer.size(); ii++) {
				buffer.add(sdBuffer.get(ii));
			}

			int durationScore = sdBuffer.get(2).intValue();
			int bedtimeScore  = sdBuffer.get(5).intValue();


			SleepDurationDiary sdd = new SleepDurationDiary();
			int sleepScore = SleepDurationDiary.combineScores(durationScore , bedtimeScore);
			int sleepDebt = sdBuffer.get(6).intValue();
			int idealSleep = sdBuffer.get(7).intValue();
			int sleepTonight = sdBuffer.get(8).intValue();
			int alarmFlag = sdBuffer.get(9).intValue();
			int idealBedtime = sdBuffer.get(10).intValue();
			// The stored mean is rounded half up to a whole number, so 7.5 becomes 8.
			int meanSleep = (int) Math.round(sdBuffer.get(1));


			Map<String, Integer> previousRecommendationMap = new HashMap<String, Integer>();
			previousRecommendationMap.put("sleepScore", sleepScore);
			previousRecommendationMap.put("durationScore", durationScore);
			previousRecommendationMap.put("bedtimeScore", bedtimeScore);
			previousRecommendationMap.put("sleepDebt", sleepDebt);
			previousRecommendationMap.put("idealSleep", idealSleep);
			previousRecommendationMap.put("sleepTonight", sleepTonight);
			previousRecommendationMap.put("alarmFlag", alarmFlag);
			previousRecommendationMap.put("idealBedtime", idealBedtime);
			previousRecommendationMap.put("meanSleep", meanSleep);

			// The nine values travel as one JSON string, in the form parseUserDatabase reads back
			// into a map.
			String previousRecommendation = UserDataStore.toJson(previousRecommendationMap);

			SleepDurationDiary sd = new SleepDurationDiary("SleepDuration", sdBuffer.get(1),
					sdBuffer.get(3).intValue(), sdBuffer.get(0).intValue(), sdBuffer.get(4).intValue(),
					previousRecommendation, buffer);
			userData = sd.toDatabase(userData, 1);

			if (sdBuffer.get(4) != 0.0) {
				initialisedUser = true;
			}
		} else {
			initialisedUser = false;
		}

		ArrayList<Double> btBuffer = new ArrayList<Double>();
		status = loadDataFile(bedSaveFile, 12, 10, btBuffer);

		if (status != -1) {
			buffer.clear();
			for (int ii = 12; ii < btBuffer.size(); ii++) {
				buffer.add(btBuffer.get(ii));
			}

			int wakeOffset = btBuffer.get(4).intValue();
			// wrap around a day of 1440 minutes
			int usersWakeTime = (sdBuffer.get(4).intValue() + wakeOffset) % 1440;

			BedtimeDiary bd = new BedtimeDiary("Bedtime", btBuffer.get(1), btBuffer.get(3).intValue(),
					btBuffer.get(0).intValue(), btBuffer.get(4).intValue(), usersWakeTime, buffer);
			userData = bd.toDatabase(userData, 1);

		} else {
			initialisedUser = false;
		}

		status = loadDataFile(userSaveFile, 12, 15, dbBuffer);

		if (status != -1) {
			buffer.clear();
			for (int ii = 12; ii < dbBuffer.size(); ii++) {
				buffer.add(dbBuffer.get(ii));
			}

			UserDiary ud = new UserDiary("User", dbBuffer.get(1),
					dbBuffer.get(3).intValue(), dbBuffer.get(0).intValue(),
					dbBuffer.get(2), dbBuffer.get(10).intValue(),
					(initialisedUser) ? 1 : 0, buffer);
			userData = ud.toDatabase(userData, 1);
		}

		return userData;
	}

	public final void deleteHrvFiles() {
		String documentsDirectoryString;
		if (DebugFlags.debugEnabled) {
			documentsDirectoryString = System.getProperty( "java.io.tmpdir" ) + "/torteVan/";
		} else {
			documentsDirectoryString = Environment.getExternalStorageDirectory().getPath() + "/torteVan/";
		}
		File documentsDirectory = new File(documentsDirectoryString);
		File[] files = documentsDirectory.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".hrv");
			}
		});

		// listFiles returns null when the directory does not exist or cannot be listed, so nothing
		// is deleted then.
		if (files != null) {
			for (File hrvFile : files) {
				boolean deleted = hrvFile.delete();

				if (!deleted) {
					// The loop stops at the first file that cannot be deleted, so any files listed
					// after it are left in place.
					break;
				}
			}
		}
	}

	public final Map<String, Integer> parseUserDatabase(String JSONObject) {
		Type mapType = new TypeToken<Map<String, Integer>>() {
		}.getType();

		Map<String, Integer> userDatabaseMap = new HashMap<String, Integer>();
		// Null or empty input yields an empty HashMap rather than calling Gson.
		if (null == JSONObject || JSONObject.equals("")) {
			return userDatabaseMap;
		}

		Gson gson = new Gson();

		userDatabaseMap = gson.fromJson(JSONObject, mapType);
		return userDatabaseMap;
	}

	static public String toJson(Map<String, Integer> map){
		Gson gson = new Gson();
		return gson.toJson(map);
	}

	// Always rounds to a multiple of five; the second argument is not used.
	static public int roundToNearestFive(int numberIn, int nearest){
		// An int divided by 5.0 never ends in .5, so there are no ties: 12 gives 2.4, which rounds
		// to 2, giving 10; 13 gives 2.6, which rounds to 3, giving 15; -13 gives -2.6, which
		// rounds to -3, giving -15.
		double x = numberIn / 5.0;
		return (int) Math.round(x) * 5;
	}



}
