package net.tortevan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

// Store the Sleep Duration metric's database.
public final class SleepDurationDiary extends Diary
{
	public int     usersSleepPerNight;
	
	public String  previousRecommendation;
	
	public SleepDurationDiary(String _databaseType, double _runningMean, int _numDays, int _mostRecentDateNum,
			int _usersSleepPerNight, String _previousRecommendation, ArrayList<Double> _buffer) 
	{
		super(_databaseType, _runningMean, _numDays, _mostRecentDateNum, _buffer);
		
		usersSleepPerNight = _usersSleepPerNight;
		previousRecommendation = _previousRecommendation;
	}
	
	public SleepDurationDiary() {			
		super("SleepDuration", 0, 0, 0);
		
		usersSleepPerNight = 0;
		previousRecommendation = "";
	}
	
	public SleepDurationDiary(Map<String, Map<String, Object>> userDatabase)
	{
		super(userDatabase, DatabaseType.DatabaseTypeSleepDuration);
		
		String databaseType = diaryTypeNames[DatabaseType.DatabaseTypeSleepDuration.ordinal()];
				
		Map<String, Object> dd = new HashMap<String, Object>();
		
		if (userDatabase != null)
		{
			if (userDatabase.get(databaseType) != null)
				dd = userDatabase.get(databaseType);
		}
				
        // A missing key or an unparsable value falls back to 480.
        try                                     { usersSleepPerNight    = parseRoundedInt(dd.get("usersSleepPerNight").toString()); }
        catch (Exception e) {                     usersSleepPerNight    = 480; }
        try                                     { previousRecommendation = dd.get("previousRecommendation").toString(); }
        catch (Exception e) { previousRecommendation = ""; }
	}
	
	//===========================================================================================================
	//	Sleep recommendations
	//===========================================================================================================

	public final Map<String, Integer> getSleepRecommendations(BedtimeDiary bedtimeDiary)
	{
		int sleepDebt = 0;
		int sleepTonight = usersSleepPerNight;
		int idealSleep = 0;
		
		int meanSleep = 0;		
		int durationScore = 0, bedtimeScore = 0, sleepScore = 0;
		int alarmFlag = 0;
		int idealBedtime = bedtimeDiary.usersBedtime;
		
		new UserDataStore();
		
		//=======================================================
		//    Prepare for output
		//=======================================================
		
		Map<String, Integer> sleepRecommendations = new HashMap<String, Integer>();
		sleepRecommendations.put("sleepScore", sleepScore);
		sleepRecommendations.put("durationScore", durationScore);
		sleepRecommendations.put("bedtimeScore", bedtimeScore);
		sleepRecommendations.put("sleepDebt", UserDataStore.roundToNearestFive(sleepDebt, 5));
		sleepRecommendations.put("idealSleep", UserDataStore.roundToNearestFive(idealSleep, 5));
		sleepRecommendations.put("sleepTonight", UserDataStore.roundToNearestFive(sleepTonight, 5));
		sleepRecommendations.put("alarmFlag", alarmFlag);
		sleepRecommendations.put("idealBedtime", UserDataStore.roundToNearestFive(idealBedtime, 5));
		sleepRecommendations.put("meanSleep", UserDataStore.roundToNearestFive(meanSleep, 5));

		return sleepRecommendations;
	}

	//=======================================================
	//    Internal Functions
	//=======================================================
	
	public static int combineScores(int durationScore, int bedtimeScore)
	 {
	    return durationScore + bedtimeScore;
	 }
	
	public final int removeOldestSleep()
	{
		int numNights = numDays;
		
		double meanSleep = runningMean;
		
		// Store the last buffered sleep value.
		int sleepTime = this.buffer.get(this.buffer.size() - 1).intValue();
		
		// If we have 7 days or fewer subtract this value and divide by the number of days.
		if (numNights < 8)
		{
			// Undoes isInvalid(int) for the last buffered value and leaves numDays unchanged.
			// Example: 4 nights, mean 420 and a removed 480 give (4*420 - 480)/3 = 400.
			if (numNights == 1 || numNights == 0)
				meanSleep = 0;
			else
				meanSleep = (numNights*meanSleep - sleepTime) / (numNights - 1);
		}
		else if (numNights > 7)
		{
			// If we have a full dataset then we need to multiply by the relevant weights.
			meanSleep = (meanSleep - (1 - 0.9)*sleepTime)/0.9;
		}
			
		runningMean = meanSleep;
		
		return 0;
	}
	
	public final int isInvalid(int lastSleepTime)
	{		
			// numNights already counts lastSleepTime. Example: 3 nights, mean 400 and a new 460
			// give (2*400 + 460)/3 = 420; from night 8, mean 420 and a new 520 give 430.
			int numNights = numDays;
			double meanSleep = runningMean;
						
			// With no nights recorded the running mean is reset.
			if (numNights == 0)
				meanSleep = 0;
			else
			{
				// For the first week take a simple running average.
				if (numNights < 8)
					meanSleep = ((numNights - 1)*meanSleep + lastSleepTime) / numNights;
				else if (numNights > 7)
				{
					// After the first week use an exponentially weighted average.
					double delta_rs = 1 - 0.9;
					meanSleep = meanSleep*(1-delta_rs) + lastSleepTime*(delta_rs);
				}
			}
				
			runningMean = meanSleep;
			
			return (int) Math.round(meanSleep);
	}
	
	public static int getDurationScore(int idealSleep, int lastSleepTime)
	{
		double sleepDiff;
		// A perfect match scores 67, 30 minutes off scores 50 and 120 off scores 0; larger gaps
		// score negative.
		sleepDiff = (idealSleep > lastSleepTime) ? idealSleep - lastSleepTime : lastSleepTime - idealSleep;
						
		// Linearly decaying score: 25 points are lost per 30 minutes away from the ideal sleep time, scaled by 2/3.
		
		double durationScore = Math.round((100-25*sleepDiff/30) * 2/3);

		return (int) durationScore;
	}
	
	public static int getBedtimeScore(int meanSleep, int idealSleep, double numNights)
	{
		int weightIndex = (int) Math.min(numNights, 6);
		double[] weight = new double[] { 0, 0.5, 0.6, 0.7, 0.8, 0.9, 1.0 };
						
		// Example: ideal 480, mean 450 and 3 nights give 30*0.7 = 21. Zero nights gives 0, and a
		// mean above the ideal scores negative.
		double bedtimeScore = Math.round((idealSleep - meanSleep)*weight[weightIndex]);
				
		return (int) bedtimeScore;
	}
	
	public static int getAlarmFlag(int sleepDebt, int numNights)
	{
		int alarmFlag = 0;
				
		// A large debt in the first 13 nights never raises the flag.
		if (sleepDebt >= 30 && numNights >= 14)
			alarmFlag = 1;
		
		return alarmFlag;
	}
	
	public final int getIdealSleep()
	{
		double numNights = numDays;
		double userIdealSleep = usersSleepPerNight;
		
		double idealSleep = 0;
		
		ArrayList<Integer> sleepDataSort = new ArrayList<Integer>();
		int lastIndex = buffer.size() - 1;
		
		// For the first three nights use the user's own sleep need.
		
		int nDaysCount;
		
		if (numNights < 4)
			idealSleep = userIdealSleep;
		// If we have between 4 and 30 days then we use the last 10 values on average.
		// I use an (n-3) weighting approximately so that zero days gives the user specified
		// sleep needed parameter, treating this as a single sleep night with weight 3.
		else if (numNights > 3 && numNights < 31)
		{
			// First average the last 10 valid nights.
			double sleepSum = 0;
			int counts = 0;
				
			for (int idx = 0; idx < buffer.size(); idx++)
			{
				// Walks back from the end of the buffer; -1 entries are skipped and do not count
				// toward the ten.
				if (buffer.get(lastIndex-idx).doubleValue() != -1.0)
				{
					sleepSum = sleepSum + buffer.get(lastIndex-idx);
					counts++;
				}
				if (counts == 10)
					break;
			}
				
			sleepSum = sleepSum / counts;
			
			// Now compute the weighted score.
			sleepSum = sleepSum * (numNights - 3);
			// Example: 6 nights, a last-ten average of 420 and a user need of 480 give (420*3 +
			// 480*3)/6 = 450, so the user's value weighs like three nights.
			sleepSum = sleepSum + 3*userIdealSleep;
			idealSleep = sleepSum/numNights;
		}
		// If there are more than 30 days add 30 days each time until we have either all the data or 90 days, whichever is smaller.
		else
		{
			// The look-back grows in 30-night steps up to 90: 31 nights look at 30, 61 at 60, 100
			// or more at 90. The longest two thirds of those (20, 40 or 60) are averaged.
			int nDaysLook = (int) Math.min(Math.ceil((numNights - 30) / 30.) * 30, 90);
			nDaysCount = (2 * nDaysLook / 3);

			// Now average the largest two thirds of the looked-at values.
			double sleepSum = 0;
			int counts = 0;
				
			for (int idx = 0; idx < buffer.size(); idx++)
			{
				if (buffer.get(lastIndex-idx) != -1)
				{
					sleepDataSort.add((int)buffer.get(lastIndex-idx).doubleValue());
					counts++;
				}
				if (counts == nDaysLook)
					break;
			}
				
			// Descending order puts the longest nights first, so the loop below sums only those.
			Collections.sort(sleepDataSort);
			Collections.reverse(sleepDataSort);
				
			int endPos = nDaysCount;
			
			counts = 0;
			
			for (int idx = 0; idx < sleepDataSort.size(); idx++)
			{
				if (sleepDataSort.get(idx) != -1)
				{
					counts++;
					sleepSum += sleepDataSort.get(idx);
				}	
				if (counts == endPos)
					break;
			}
				
			sleepSum = sleepSum/counts;
			idealSleep = sleepSum;
		}
		
		return (int) Math.round(idealSleep);
	}
	
	public static int randomSleepTonight(int idealSleep, int sleepDebt)
	{
		int rand4 = (int) Math.floor(Math.random()*4);
		int rand3 = (int) Math.floor(Math.random()*3);
		
		// Example: ideal 450 and debt 20 give max(450 + 30, 450 - cost) = 480. With zero or
		// negative debt only the random reduction applies, so results differ between calls.
		int[] cost = new int[] {0,5,10,15,45,50,55};
		
		// Recommend the ideal sleep plus the smaller of 45, 50 or 55 minutes and one and a half times the sleep debt,
		// but never less than the ideal sleep minus 0, 5, 10 or 15 minutes.
		idealSleep = (int) Math.round(Math.max(idealSleep + Math.min(cost[4+rand3],1.5*sleepDebt), idealSleep - cost[rand4]));
		
		return idealSleep;
	}

}
