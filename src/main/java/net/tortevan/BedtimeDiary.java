/*
 * Averages recorded bedtimes on a scale that wraps at 1440 and scores a bedtime by how far it sits
 * from a previous one, in units of 60. The database constructor restores the user's stated bedtime
 * and wake time with fallbacks, and the stated bedtime stands in for the average until ten days
 * exist.
 */
package net.tortevan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class BedtimeDiary extends Diary {

  //--------------//
  //  Properties  //
  //--------------//

  public int    usersBedtime;
  public int    usersWakeTime;

  //---------------//
  //  Constructor  //
  //---------------//

  public BedtimeDiary(String _databaseType,
                      double _runningMean,
                      int _numDays,
                      int _mostRecentDateNum,
                      int _usersBedtime,
                      int _usersWakeTime,
                      ArrayList<Double> _buffer) {
    super (_databaseType, _runningMean, _numDays, _mostRecentDateNum, _buffer);
    this.usersBedtime = _usersBedtime;
    this.usersWakeTime = _usersWakeTime;
  }

  public BedtimeDiary() {
    super ("Bedtime", 0, 0, 0);
    this.usersBedtime = 0;
    this.usersWakeTime = 0;
  }

  public BedtimeDiary(Map<String, Map<String, Object>> userDatabase) {
    super (userDatabase, Diary.DatabaseType.DatabaseTypeBedtime);

    String databaseType = diaryTypeNames[Diary.DatabaseType.DatabaseTypeBedtime.ordinal()];
    Map<String, Object> diaryDictionary = new HashMap<String, Object> ();
    if (userDatabase != null) {
      if (userDatabase.get(databaseType) != null) {
        diaryDictionary = userDatabase.get(databaseType);
      }
    }

    try {
      this.usersBedtime = parseRoundedInt(diaryDictionary.get("usersBedtime").toString());
    } catch (Exception e) {
      this.usersBedtime = 1320;
    }
    try {
      this.usersWakeTime = parseRoundedInt(diaryDictionary.get("usersWakeTime").toString());
    } catch (Exception e) {
      this.usersWakeTime = 0;
    }
  }

  //--------------------------------//
  //   Method: Compute average      //
  //   bedtime from list of buffer  //
  //   (user's bedtime if fewer     //
  //   than 10 days recorded)       //
  //--------------------------------//

  public final int computeAverageBedtime()
  {
    double bedTime = 0;
    int count = 0;

    // The choice uses numDays from Diary rather than the count of non-empty entries; past ten days
    // -1 entries are skipped, and an all-empty buffer still falls back to usersBedtime.
    if (numDays < 10) {
      bedTime = usersBedtime;
    }
    else {
      for (int ii=0;ii<buffer.size();ii++) {
        if (buffer.get(ii) != -1) {
          bedTime += buffer.get(ii);
          count++;
        }
      }
      bedTime = count > 0 ? bedTime / count : usersBedtime;
    }

    // Rounds, then wraps once into 0..1439: an average of -30 becomes 1410 and 1450 becomes 10.
    int i = (int)(double)Math.round(bedTime);
    if (i < 0)
      i += 1440;
    else if (i >= 1440)
      i -= 1440;
    return (int)(double)i;
  }

  //--------------------------------//
  //   Method: Compute bedtime score//
  //                                //
  //    Inputs:                     //
  //      bedtime                   //
  //      lastBedtime               //
  //                                //
  //    Output: bedtime score       //
  //--------------------------------//

  public static int computeBedtimeScore(int bedtime, int lastBedtime)
  {
    double bedtimeScore;
    // Hours by which bedtime precedes lastBedtime. The score peaks at 33 for no difference and
    // falls 50/3 per hour earlier but only 32/3 per hour later: one hour earlier gives 17 and one
    // hour later gives 23.
    double bedDiff = (double)(lastBedtime - bedtime);
    bedDiff /= 60;

    if (bedDiff < 0)
      bedtimeScore = (32 * bedDiff + 100)/3;
    else
      bedtimeScore = (-50 * bedDiff + 100)/3;

    return (int)(double)Math.round(bedtimeScore);
  }

}
