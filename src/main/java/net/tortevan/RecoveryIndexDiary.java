/*
 * Keeps a history of recovery index values, clamped to 0..100 when projected, along with a
 * two-state mode, and maps the latest value and its recent slope to a zone from 0 to 8. isInvalid
 * moves the mode between 0 and 1 from the index level, short and seven-step slopes and plateau
 * length, pausing one call after a forced switch. computeZoneIndex reads that mode. projectNextDay
 * extends a rebuilt copy of the diary by one slope-projected value and advances its mode.
 */
package net.tortevan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class RecoveryIndexDiary extends Diary {
  
  //--------------//
  //  Properties  //
  //--------------//
  
  public int                  numDaysInPlateau;
  /**
   * Cooldown counter: 1 right after a forced switch, 2 after the following call and 0 again on the
   * call after that.
   */
  public int                  daysSinceUserStateSwitch;
  public int                  currentState;

  //---------------//
  //  Constructor  //
  //---------------//
  
  public RecoveryIndexDiary(String _databaseType,
                            double _runningMean,
                            int _numDays,
                            int _mostRecentDateNum,
                            int _numDaysInPlateau,
                            int _daysSinceUserStateSwitch,
                            int _currentState,
                            ArrayList<Double> _buffer)
  {
    super(_databaseType, _runningMean, _numDays, _mostRecentDateNum, _buffer);
    this.numDaysInPlateau = _numDaysInPlateau;
    this.daysSinceUserStateSwitch = _daysSinceUserStateSwitch;
    this.currentState = _currentState;
  }
  
  public RecoveryIndexDiary()
  {
    super("RecoveryIndex", 0, 0, 0);
    this.numDaysInPlateau = 0;
    this.daysSinceUserStateSwitch = 0;
    this.currentState = 0;
  }
  
  public RecoveryIndexDiary(Map<String, Map<String, Object>> userDatabase)
  {
    super (userDatabase, Diary.DatabaseType.DatabaseTypeRecoveryIndex);
    
    String databaseType = diaryTypeNames[Diary.DatabaseType.DatabaseTypeRecoveryIndex.ordinal()];
    Map<String, Object> diaryDictionary = new HashMap<String, Object> ();
    if (userDatabase != null) {
    if (userDatabase.get(databaseType) != null) {
    diaryDictionary = userDatabase.get(databaseType);
    }
    }
    
    try {
    this.numDaysInPlateau = parseRoundedInt(diaryDictionary.get("numDaysInPlateau").toString());
    } catch (Exception e) {
    this.numDaysInPlateau = 0;
    }
    
    try {
    this.daysSinceUserStateSwitch = parseRoundedInt(diaryDictionary.get("daysSinceUserStateSwitch").toString());
    } catch (Exception e) {
    this.daysSinceUserStateSwitch = 0;
    }
    
    try {
    this.currentState = parseRoundedInt(diaryDictionary.get("currentState").toString());
    } catch (Exception e) {
    this.currentState = 0;
    }
  }
  
  //----------------------------------//
  //    Method: Map Recovery Index    //
  //    to training zone              //
  //----------------------------------//
  
  public static int mapRecoveryIndexToZone(double RI, ArrayList<Double> trainingZones)
  {
    // For whole numbers: below 11 gives 0, 11-20 gives 2, 21-33 gives 3, 34-40 gives 4, 41-60
    // gives 5, then one zone per ten up to 8. Above 90 also raises element 8 of the caller's list
    // by 5% in place.
    int index = 0;
    if      (RI <  11)          index = 0;
    else if (RI >  10 && RI<21) index = 2;
    else if (RI >  20 && RI<34) index = 3;
    else if (RI >  33 && RI<41) index = 4;
    else if (RI >  40 && RI<51) index = 5;
    else if (RI >  50 && RI<61) index = 5;
    else if (RI >  60 && RI<71) index = 6;
    else if (RI >  70 && RI<81) index = 7;
    else if (RI >  80 && RI<91) index = 8;
    else if (RI >  90)
    {
      index = 8;
      trainingZones.set(8, trainingZones.get(8) * 1.05);
    }
    return index;
  }
  
  /*----------------------------------*/
  /*        Method: Cap zone 1        */
  /*----------------------------------*/
  
  public static int capFirstZone(ArrayList<Double> trainingZones)
  {
    // Caps zone 0 in the list itself and returns the capped value rounded.
    trainingZones.set(0, Math.min(trainingZones.get(0), 1500));
    
    return (int)Math.round(trainingZones.get(0));
  }
  
  /*-------------------------------------------------*/
  /*    Method: Compute an activity-recommendation   */
  /*                                                 */
  /*    Inputs:                                      */
  /*      buffer[]: history of recovery index buffer */
  /*                                                 */
  /*      User's previous RI                         */
  /*      short-term slope in RI                     */
  /*                                                 */
  /*    Outputs:                                     */
  /*      index: 0-8 (excitation zone)               */
  /*-------------------------------------------------*/
  
  public final int computeZoneIndex()
  {
    // The default slope, 3 in mode 0 and -3 in mode 1, becomes 2 or -2 after the 2/3 scaling,
    // which falls in the middle band either way. The buffer needs at least three entries, four if
    // the entry two back is -1.
    int N = buffer.size() - 1;
    double RI = buffer.get(buffer.size()-1);
    double twoDay = 3 - currentState*6;
    
    if (buffer.get(N-2) != -1)
      twoDay = computeSlope(buffer, 2);
    else if (buffer.get(N-3) != -1)
      twoDay = computeSlope(buffer, 3);
    else if (buffer.get(N-1) != -1)
      twoDay = computeSlope(buffer, 1);
    
    twoDay *= 2.0/3;
    
    // Three index bands each pick one of three zones by the scaled slope. In mode 0 a rising index
    // lifts the zone: 70 with 58 two entries back gives slope 6, scaled to 4, so zone 6.
    if (currentState == 0)
    {
      if (RI > 60)
      {
        if (twoDay < 2)
          return 4;
        else if (twoDay >= 2 && twoDay <= 5)
          return 6;
        else
          return 8;
      }
      else if (RI >= 40 && RI <= 60)
      {
        if (twoDay < 2)
          return 2;
        else if (twoDay >= 2 && twoDay <= 5)
          return 5;
        else
          return 7;
      }
      else
      {
        if (twoDay < 2)
          return 0;
        else if (twoDay >= 2 && twoDay <= 5)
          return 1;
        else
          return 3;
      }
    }
    
    else
    {
      // Mode 1 bands test falling slopes instead, and a flat or rising index keeps the highest
      // zone of its band.
      if (RI > 60)
      {
        if (twoDay > -2)
          return 8;
        else if (twoDay <= -2 && twoDay >= -5)
          return 7;
        else
          return 5;
      }
      else if (RI >= 40 && RI <= 60)
      {
        if (twoDay > -2)
          return 6;
        else if (twoDay <= -2 && twoDay >= -5)
          return 3;
        else
          return 1;
      }
      else
      {
        if (twoDay > -2)
          return 4;
        else if (twoDay <= -2 && twoDay >= -5)
          return 2;
        else
          return 0;
      }
    }
  }
  
  /*----------------------------------*/
  /*    Method: Update the user's     */
  /*    state from recent RI trends   */
  /*----------------------------------*/
  
  public final int isInvalid(int switchStateFlag)
  {
    // At 1 this call only advances the counter; at 2 it is cleared and evaluation resumes on this
    // same call.
    int nextState = currentState;
    
    if (daysSinceUserStateSwitch > 0 && daysSinceUserStateSwitch < 2)
    {
      daysSinceUserStateSwitch++;
    }
    else
    {
      if (daysSinceUserStateSwitch == 2)
      {
        daysSinceUserStateSwitch = 0;
      }
      
      // Only this forced toggle starts the cooldown; switches found by evaluation below do not.
      if (switchStateFlag == 1)
      {
        nextState = 1 - currentState;
        currentState = nextState;
        daysSinceUserStateSwitch = 1;
      }
      
      else
      {
        int N = buffer.size()-1;
        double RI = buffer.get(N);
        
        // The short slope prefers 2 steps, then 1, then 3, and is scaled by 2/3.
        double twoDay = 3 - currentState*6;
        if (buffer.get(N-2) != -1)
          twoDay = computeSlope(buffer, 2);
        else if (buffer.get(N-1) != -1)
          twoDay = computeSlope(buffer, 1);
        else if (buffer.get(N-3) != -1)
          twoDay = computeSlope(buffer, 3);
        
        twoDay *= 2.0/3;
        
        // The seven-step slope prefers 7, then 6, then 8, stays unscaled and defaults to 2 in mode
        // 0 or -2 in mode 1; the buffer needs at least eight entries.
        double sevenDay = 2 * (1 - currentState*2);
        if (buffer.get(N-7) != -1)
          sevenDay = computeSlope(buffer, 7);
        else if (buffer.get(N-6) != -1)
          sevenDay = computeSlope(buffer, 6);
        else if (buffer.get(N-8) != -1)
          sevenDay = computeSlope(buffer, 8);
        
        // A plateau day has both slopes inside (-2, 2); adding and then multiplying grows the run
        // on such a day and zeroes it otherwise, e.g. 2 becomes 3 or 0.
        int plateau = 0;
        if (Math.abs(twoDay) < 2 && Math.abs(sevenDay) < 2)
          plateau = 1;
        
        numDaysInPlateau += plateau;
        numDaysInPlateau *= plateau;
        
        // Example for mode 0: index 65 with 74 two entries back gives slope -4.5, scaled to -3,
        // which is below -2 with the index above 60, so the mode flips to 1.
        switch (currentState)
        {
          case 0:
            if (RI >= 75)
            {
              nextState = 1;
            }
            else if (RI > 60 && (twoDay < -2 || numDaysInPlateau >= 3))
            {
              nextState = 1;
            }
            else if (RI > 40 && (numDaysInPlateau >= 7 || (sevenDay < -2 && twoDay < -2)))
            {
              nextState = 1;
            }
            else if (RI > 68 && buffer.get(N) <= buffer.get(N-1))
            {
              nextState = 1;
            }
            
            break;
          
          case 1:
            if (RI <= 25)
            {
              nextState = 0;
            }
            else if (RI < 40 && (twoDay > 2 || numDaysInPlateau >= 3))
            {
              nextState = 0;
            }
            else if (RI < 60 && (numDaysInPlateau >= 7 || (sevenDay > 2 && twoDay > 2)))
            {
              nextState = 0;
            }
            else if (RI < 32 && buffer.get(N) >= buffer.get(N-1))
            {
              nextState = 0;
            }
            
            break;
        }
        
        currentState = nextState;
      }
    }
    
    return nextState;
  }
  
  /*----------------------------------------------------------*/
  /*  Method: Compute the slope in the last n values installed */
  /*----------------------------------------------------------*/
  
  private static double computeSlope(ArrayList<Double> data, int nDays)
  {
    // Average change per step over the last nDays steps, e.g. 70 with 58 two steps back gives 6;
    // nDays must be below the list size.
    int len = data.size();
    double slope = ((data.get(len-1) - data.get(len-1-nDays)) / (nDays));
    
    return slope;
  }
  
  /*----------------------------------------------------------------*/
  /*  Method: Project next day's recovery index                     */
  /*----------------------------------------------------------------*/
  
  public final RecoveryIndexDiary projectNextDay(int switchStateFlag)
  {
    // The projection works on a new diary built from the map that toDatabase returns; the updates
    // below go to that object, which is returned.
    Map<String, Map<String, Object>> tempDatabase = toDatabase(null, 1);
    RecoveryIndexDiary recoveryIndexDiary = new RecoveryIndexDiary(tempDatabase);
    
    int N = recoveryIndexDiary.buffer.size();
    
    // i ends at 2 if the entry two before the last is recorded, 1 if only the one just before it
    // is, and otherwise 0, meaning no slope and the last value is carried forward.
    int i = 2;
    while (recoveryIndexDiary.buffer.get(N-1-i) == -1 && i > 0)
      i--;
    
    double d = 0;
    if (i > 0)
    {
      d = computeSlope(recoveryIndexDiary.buffer, i);
    }
    // Last value plus one step of the slope, clamped: 50 with 44 two entries back gives 50 + 3 =
    // 53.
    double RI = recoveryIndexDiary.buffer.get(N-1) + d;
    
    RI = Math.min(Math.max(RI, 0), 100);
    
    // recordScore gets the projection before isInvalid runs, so the mode update reads the buffer
    // as recordScore leaves it.
    recoveryIndexDiary.recordScore(recoveryIndexDiary.mostRecentDateNum, 1, RI);
    recoveryIndexDiary.isInvalid(switchStateFlag);
    
    return recoveryIndexDiary;
  }
  
}
