/*
 * Turns a history of daily activity scores into ten values, nine training-zone boundaries plus an
 * average, each scaled by a multiplier that counts only on its own date and floored at 750. With
 * fewer than 14 recorded days the boundaries come from a normal model around an average from
 * UserDiary. From 14 days on, outliers are trimmed, the skew is measured and the boundaries are
 * read as percentiles of the scores themselves, with the skew deciding where extra boundaries go.
 * isInvalid separately adjusts a chosen zone index using run counters it keeps between calls,
 * which the database constructor restores with defaults.
 */
package net.tortevan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ActivityScoreDiary extends Diary {

  //--------------//
  //  Properties  //
  //--------------//

  public double usersMeanActivityScore;
  
  /**
   * Factor applied to every output of computeTrainingZones, but only while multiplierDateNum
   * equals mostRecentDateNum; on any other date 1 is used instead.
   */
  public double multiplier;
  public int    multiplierDateNum;

  /**
   * Goal index stored by the last isInvalid call after its adjustments; the next call compares its
   * raw input against it.
   */
  public int    yesterdaysGoal;
  /**
   * Run lengths for isInvalid: the same goal repeated, goals above 5 and goals below 3; each
   * restarts when its run breaks or its rule fires.
   */
  public int    numDaysGoalUnchanged;
  public int    numDaysGoalHard;
  public int    numDaysGoalEasy;

  public int    lastRecommendationDateNum;

  //---------------//
  //  Constructor  //
  //---------------//

  public ActivityScoreDiary(String _databaseType,
                            double _runningMean,
                            int _numDays,
                            int _mostRecentDateNum,
                            double _usersMeanActivityScore,
                            double _multiplier,
                            int _multiplierDateNum,
                            int _yesterdaysGoal,
                            int _numDaysGoalUnchanged,
                            int _numDaysGoalHard,
                            int _numDaysGoalEasy,
                            int _lastRecommendationDateNum,
                            ArrayList<Double> _buffer) {
    super (_databaseType, _runningMean, _numDays, _mostRecentDateNum, _buffer);
    this.usersMeanActivityScore = _usersMeanActivityScore;
    this.multiplier             = _multiplier;
    this.multiplierDateNum      = _multiplierDateNum;
    this.yesterdaysGoal         = _yesterdaysGoal;
    this.numDaysGoalUnchanged   = _numDaysGoalUnchanged;
    this.numDaysGoalHard        = _numDaysGoalHard;
    this.numDaysGoalEasy        = _numDaysGoalEasy;
    this.lastRecommendationDateNum
                                = _lastRecommendationDateNum;
  }

  public ActivityScoreDiary() {
    super ("ActivityScore", 0.0, 0, 0);
    this.usersMeanActivityScore = 0.0;
    this.multiplier             = 0.0;
    this.multiplierDateNum      = 0;
    this.yesterdaysGoal         = 0;
    this.numDaysGoalUnchanged   = 0;
    this.numDaysGoalHard        = 0;
    this.numDaysGoalEasy        = 0;
  }

  /**
   * Fields not handled by Diary come from this diary's own sub-map, looked up by the name
   * diaryTypeNames holds at this type's ordinal; a null database or absent entry leaves an empty
   * map, so every field takes its default.
   */
  public ActivityScoreDiary(Map<String, Map<String, Object>> userDatabase) {
    super (userDatabase, Diary.DatabaseType.DatabaseTypeActivityScore);

    String databaseType = diaryTypeNames[Diary.DatabaseType.DatabaseTypeActivityScore.ordinal()];
    Map<String, Object> diaryDictionary = new HashMap<String, Object> ();
    if (userDatabase != null) {
      if (userDatabase.get(databaseType) != null) {
        diaryDictionary = userDatabase.get(databaseType);
      }
    }

    // A missing key makes toString run on null and throw, as does an unparsable value; either way
    // the catch supplies the default, here a neutral multiplier of 1.
    try {
      this.multiplier = Double.parseDouble(diaryDictionary.get("multiplier").toString());
    } catch (Exception e) {
      this.multiplier  = 1;
    }
    try {
      this.multiplierDateNum = parseRoundedInt(diaryDictionary.get("multiplierDateNum").toString());
    } catch (Exception e) {
      this.multiplierDateNum = 0;
    }
    try {
      this.usersMeanActivityScore = Double.parseDouble(diaryDictionary.get("usersMeanActivityScore").toString());
    } catch (Exception e) {
      this.usersMeanActivityScore = 750;
    }
    try {
      this.yesterdaysGoal = parseRoundedInt(diaryDictionary.get("yesterdaysGoal").toString());
    } catch (Exception e) {
      this.yesterdaysGoal = 0;
    }
    try {
      this.numDaysGoalUnchanged = parseRoundedInt(diaryDictionary.get("numDaysGoalUnchanged").toString());
    } catch (Exception e) {
      this.numDaysGoalUnchanged = 0;
    }
    try {
      this.numDaysGoalHard = parseRoundedInt(diaryDictionary.get("numDaysGoalHard").toString());
    } catch (Exception e) {
      this.numDaysGoalHard = 0;
    }
    try {
      this.numDaysGoalEasy = parseRoundedInt(diaryDictionary.get("numDaysGoalEasy").toString());
    } catch (Exception e) {
      this.numDaysGoalEasy = 0;
    }
    try {
      this.lastRecommendationDateNum
                         = parseRoundedInt(diaryDictionary.get("lastRecommendationDateNum").toString());
    } catch (Exception e) {
      this.lastRecommendationDateNum = 0;
    }
  }

  //-----------------------------//
  //   Method: Compute the next  //
  //  day's training zones       //
  //                             //
  //    Inputs:                  //
  //      usersMeanActivityScore //
  //      multipler              //
  //      ibuffer                //
  //                             //
  //    Output:                  //
  //      9 training zones       //
  //      plus the average score //
  //-----------------------------//

  public final ArrayList<Double> computeTrainingZones()
  {
    ArrayList<Double> iBufferCopy = new ArrayList<Double> ();
    // One-element arrays so a callee such as computeLearningScores can write the mean and spread
    // back; whenever the spread is used it is 30% of the mean, e.g. 300 for 1000.
    double aveScore[] = new double[1];
    aveScore[0] = usersMeanActivityScore;
    double stdScore[] = new double[1];
    stdScore[0] = 0.3*aveScore[0];

    int K;
    int phase;
    int ii, jj;
    double skew = 0;
    double M = multiplier;
    // A non-positive stored factor on its own date is replaced by 1, and the field is overwritten
    // as well.
    if (mostRecentDateNum != multiplierDateNum) {
      M = 1;
    }
    if (M <= 0) {
      M = 1;
      multiplier = 1;
    }

    // Compute the number of days that have been recorded

    K = 0;
    // -1 marks a day with no score, so K counts recorded days; 14 or more selects the data-driven
    // path.
    for (ii=0;ii<buffer.size();ii++) {
      if (buffer.get(ii) != -1)
        K++;
    }

    if (K >= 14) {
      phase = 1;
    }
    else
      phase = 0;

    if (phase == 1) {
      // Trimmed scores arrive in descending order and are sorted ascending here for
      // computePercentile; the average is then taken over the trimmed scores, not the raw buffer.
      skew = trimOutliersAndComputeSkew(buffer, iBufferCopy);
      Collections.sort(iBufferCopy);
      aveScore[0] = 0;
      int count = 0;
      for (jj=0;jj<iBufferCopy.size();jj++) {
        if (iBufferCopy.get(jj) != -1) {
          aveScore[0] += iBufferCopy.get(jj);
          count++;
        }
      }
      aveScore[0] /= count;
    }
    else {
      // Short history: each recorded score goes to a UserDiary through isInvalid and is counted in
      // its numDays, then computeLearningScores is handed the arrays, and the spread is reset to
      // 30% of the resulting average.
      UserDiary userDiary = new UserDiary();
      for (ii=0;ii<buffer.size();ii++) {
        iBufferCopy.add(buffer.get(ii));
        if (iBufferCopy.get(ii) != -1) {
          userDiary.numDays++;
          userDiary.isInvalid(iBufferCopy.get(ii));
        }
      }
      userDiary.computeLearningScores(14, aveScore, stdScore);
      stdScore[0] = 0.3*aveScore[0];
    }

    // Compute training zones
    // First scale by the multipler, and then clip to be above 750

    ArrayList<Double> obuffer = new ArrayList<Double>();
    // Skew stays 0 on the short-history path, so that path always lands here; a long history lands
    // here only if its trimmed skew is exactly 0. The nine zones are P1, P5, P25, P50, P75 and
    // P100 plus the midpoints of 25-50, 50-75 and 75-100.
    if (skew == 0)  {

      // If we do not yet have enough data to reliabley identify percentiles,
      // then we estimate them using a normal distribution

      if (phase == 0) {
        // Mean 1000 and spread 300 give P25 = 1000 - 0.6717*300 = 798.49, and the 25-50 midpoint
        // (798.49 + 1000)/2 = 899.245.
        obuffer.add(estimatePercentileFromNormal(  1,aveScore, stdScore));
        obuffer.add(estimatePercentileFromNormal(  5,aveScore, stdScore));
        obuffer.add(estimatePercentileFromNormal( 25,aveScore, stdScore));
        double next = (estimatePercentileFromNormal(25,aveScore, stdScore) +
                estimatePercentileFromNormal(50,aveScore, stdScore))/(double)2;
        obuffer.add(next);
        obuffer.add(estimatePercentileFromNormal( 50,aveScore, stdScore));
        next = (estimatePercentileFromNormal(50,aveScore, stdScore) +
                estimatePercentileFromNormal(75,aveScore, stdScore))/(double)2;
        obuffer.add(next);
        obuffer.add(estimatePercentileFromNormal( 75,aveScore, stdScore));
        next = (estimatePercentileFromNormal(75,aveScore, stdScore) +
                estimatePercentileFromNormal(100,aveScore, stdScore))/(double)2;
        obuffer.add(next);
        obuffer.add(estimatePercentileFromNormal(100,aveScore, stdScore));
      }
      else {
        obuffer.add(computePercentile(  1, iBufferCopy));
        obuffer.add(computePercentile(  5, iBufferCopy));
        obuffer.add(computePercentile( 25, iBufferCopy));
        double next = (computePercentile( 25, iBufferCopy) +
                computePercentile( 50, iBufferCopy))/(double)2;
        obuffer.add(next);
        obuffer.add(computePercentile( 50, iBufferCopy));
        next = (computePercentile( 50, iBufferCopy) +
                computePercentile( 75, iBufferCopy))/(double)2;
        obuffer.add(next);
        obuffer.add(computePercentile( 75, iBufferCopy));
        next = (computePercentile( 75, iBufferCopy) +
                computePercentile(100, iBufferCopy))/(double)2;
        obuffer.add(next);
        obuffer.add(computePercentile(100, iBufferCopy));
      }
    }
    else if (skew > 0) {
      // positive skew - first percentiles wider, last few narrower
      obuffer.add(computePercentile(  1, iBufferCopy)               );
      obuffer.add(computePercentile(  5, iBufferCopy)               );
      obuffer.add(computePercentile( 25, iBufferCopy)               );
      obuffer.add(computePercentile( 50, iBufferCopy)               );
      obuffer.add(computePercentile( 75, iBufferCopy)               );
      // Three extra boundaries at the quarter, half and three-quarter points from P75 to P100,
      // e.g. P75 800 and P100 1200 give 900, 1000 and 1100.
      double next = (3*computePercentile( 75, iBufferCopy) +
                      computePercentile(100, iBufferCopy) ) / 4;
      obuffer.add(next                                              );
      next = (computePercentile( 75, iBufferCopy) +
                      computePercentile(100, iBufferCopy) ) / 2;
      obuffer.add(next                                              );
      next = (computePercentile( 75, iBufferCopy) +
              3*computePercentile(100, iBufferCopy) ) / 4;
      obuffer.add(next                                              );
      obuffer.add(computePercentile(100, iBufferCopy)               );
    }
    else {
      // Skew < 0 - first few percentiles narrower, last percentiles wider
      obuffer.add(computePercentile(  1, iBufferCopy)               );
      obuffer.add(computePercentile(  5, iBufferCopy)               );
      // Two boundaries at the thirds between P5 and P25, e.g. 300 and 600 give 400 and 500; the
      // top uses P95 rather than midpoints.
      double next = (2*computePercentile(  5, iBufferCopy) +
                     computePercentile( 25, iBufferCopy) ) / 3;
      obuffer.add(next                                              );
      next = (  computePercentile(  5, iBufferCopy) +
              2*computePercentile( 25, iBufferCopy) ) / 3;
      obuffer.add(next                                              );
      obuffer.add(computePercentile( 25, iBufferCopy)               );
      obuffer.add(computePercentile( 50, iBufferCopy)               );
      obuffer.add(computePercentile( 75, iBufferCopy)               );
      obuffer.add(computePercentile( 95, iBufferCopy)               );
      obuffer.add(computePercentile(100, iBufferCopy)               );
    }

    // Few recorded days flatten the top: under 8 days elements 7 and 8 copy element 6, and from 8
    // to 14 days element 8 copies element 7, so K = 14 is capped even on the long-history path.
    if (K < 8) {
      obuffer.set(      7, obuffer.get(6));
      obuffer.set(      8, obuffer.get(6));
    }
    else if (K > 7 && K < 15) {
      obuffer.set(      8, obuffer.get(7));
    }

    // The tenth element is the average, scaled and floored below like the zones.
    obuffer.add(aveScore[0]);

    // adjust so no lower than 20% of average, if a new user

    if (phase == 0) {
      // New users only: each zone, but not the appended average, is raised to at least 20% of the
      // average, e.g. 200 for an average of 1000.
      for (ii=0;ii<obuffer.size()-1;ii++)
      {
        if (obuffer.get(ii) < 0.20*aveScore[0]) {
          obuffer.set(ii,0.20*aveScore[0]);
        }
      }
    }

    // scale
    ArrayList<Double> scaledTrainingZones = new ArrayList<Double>();
    for(double tz : obuffer)
    {
      // Scaling follows the 20% clip and the 750 floor follows scaling: a zone of 600 with M = 1.1
      // becomes 660 and then 750.
      double trainingZoneToAdd = Math.max(M*tz,750.0);
      scaledTrainingZones.add(trainingZoneToAdd);
    }
    return scaledTrainingZones;
  }

  //----------------------------------------//
  //   Method: Observe the invalid action   //
  //                                        //
  //    If the diary zone is invalid,       //
  //    record that in the appropriate      //
  //    state variables.                    //
  //                                        //
  //    Adjust the zone index for broader   //
  //    issues, such as needing to move     //
  //    up or down a couple of zones        //
  //    gradually.                          //
  //----------------------------------------//

  public final int isInvalid(int index)
  {
    // oldIndex lets the end of the method spot any adjustment and restart the unchanged run at 1.
    int oldIndex = index;
    if (index == -1) {
      yesterdaysGoal        = 0;
      numDaysGoalUnchanged  = 0;
      numDaysGoalHard       = 0;
      numDaysGoalEasy       = 0;
    }
    else {
      // Repeats compare the raw input with the stored adjusted goal. Example: yesterdaysGoal 4,
      // numDaysGoalUnchanged 2 and input 4 make the count 3, so the goal eases to 3; a following
      // call with 4 no longer matches and restarts the run at 1. Goal 0 is never lowered.
      if (yesterdaysGoal == index) {
        numDaysGoalUnchanged++;
        if (numDaysGoalUnchanged > 2) {
          if (index > 0) {
            index--;
            numDaysGoalUnchanged = 1;
          }
        }
      }
      else
        numDaysGoalUnchanged = 1;

      // A goal above 5 or below 3 on the fourth consecutive call is pulled back to 5 or 3, and
      // that run restarts at 0.
      if (index > 5) {
        numDaysGoalHard++;
        if (numDaysGoalHard > 3) {
          index = 5;
          numDaysGoalHard = 0;
        }
      }
      else
        numDaysGoalHard = 0;

      if (index < 3) {
        numDaysGoalEasy++;
        if (numDaysGoalEasy > 3) {
          index = 3;
          numDaysGoalEasy = 0;
        }
      }
      else
        numDaysGoalEasy = 0;

      yesterdaysGoal = index;

      if (index != oldIndex) {
        numDaysGoalUnchanged = 1;
      }
    }
    return index;
  }

  //--------------------------------------//
  //  Method: Estimate percentile from    //
  //  normal distribution                 //
  //                                      //
  //    Inputs:                           //
  //      aveScore:  Average score        //
  //      stdScore:  Standard deviation   //
  //                                      //
  //    Outputs:    X                     //
  //--------------------------------------//

  private static double estimatePercentileFromNormal(int P,
                double aveScore[],
                double stdScore[])
  {
    double X = 0;
    // P is looked up among seven percentiles; a match gives the mean plus the paired multiple of
    // the spread, floored at 0, and any other P gives 0.
    double Z[] = { -2.3277, -1.6445, -.6717, 0, .6717, 1.6445, 4.09 };
    int    p[] = {   1,   5,  25, 50, 75, 95, 100, };
    for (int ii=0;ii<7+0;ii++) {
      if (p[ii] == P) {
        X = aveScore[0] + Z[ii]*stdScore[0];
        X = Math.max(X, 0);
        break;
      }
    }
    return X;
  }

  //--------------------------------------//
  //  Method: Compute percentile          //
  //                                      //
  //    Inputs:                           //
  //      P:  Percentile requested        //
  //      buffer: Sorted list             //
  //                                      //
  //    Outputs:    X                     //
  //--------------------------------------//

  private static double computePercentile(int P, ArrayList<Double> buffer)
  {
    double X;
    if (P > 100) {
      X = 0;
    }
    else {
      // Linear interpolation on an ascending list: position (N-1)*P/100 splits into whole part k
      // and fraction d. With 11 scores and P = 25 the position is 2.5, giving element 2 plus half
      // the gap to element 3; P = 100 lands on the last element with d = 0. The list needs at
      // least one element.
      double p = (double)P/(double)100;
      int N = buffer.size();
      double k = Math.floor((N-1)*p);
      double d = (N-1)*p - k;
      X = buffer.get((int)k);
      if (d > 0)
        X += (buffer.get((int)(1+k))-buffer.get((int)k))*d;
    }
    return X;
  }

  //--------------------------------------//
  //  Method: Trim the outliers and       //
  //  compute the skew                    //
  //                                      //
  //  Inputs:                             //
  //      ibuffer: Score list, unsorted   //
  //                                      //
  //  Outputs:                            //
  //      obuffer: Score list, trimmed    //
  //      Return value: skew              //
  //--------------------------------------//

  private double trimOutliersAndComputeSkew(ArrayList<Double> ibuffer, ArrayList<Double> obuffer)
  {
    // Throw out less than 2 SD scores

    double thr = computeBaselineScore(ibuffer);
    // Works on a descending copy, so the caller's buffer keeps its order and the highest scores
    // come first.
    ArrayList<Double> activityScores = new ArrayList<Double>();
    int ii;
    for (ii=0;ii<ibuffer.size();ii++) {
      activityScores.add(ibuffer.get(ii));
    }
    Collections.sort(activityScores);
    Collections.reverse(activityScores);

    int K = activityScores.size(), N=0;
    double mean = 0, stdev[] = {0}, skew[] = {0};
    // K becomes the count of scores at or above the baseline, and mean sums only those; unrecorded
    // -1 entries sort last and fall outside K whenever the baseline exceeds -1.
    for (ii=0;ii<activityScores.size();ii++) {
      if (activityScores.get(ii) < thr)
      {
        K = ii;
        break;
      }
      mean += activityScores.get(ii);
    }

    N = K;
    mean /= N;
    computeSkewStats(activityScores, N, skew, stdev);
    double lowerCutoff, higherCutoff;
    // Cutoffs sit 1.911 standard deviations from the mean, with the skewed side widened by a
    // quarter of the skew: mean 1000, sd 200 and skew 0.8 give 617.8 below and 1000 + 382.2*1.2 =
    // 1458.64 above.
    if (skew[0] >= 0) {
      lowerCutoff  = mean - 1.911* stdev[0];
      higherCutoff = mean + 1.911* stdev[0] * (skew[0] / 4 + 1);
    }
    else {
      lowerCutoff  = mean - 1.911*stdev[0]*(1-skew[0] / 4);
      higherCutoff = mean + 1.911*stdev[0];
    }
    // Because the list is descending, high outliers form a prefix ending before H and low ones a
    // suffix from L, so only [H, L) of the first N is kept.
    int L = N, H = 0;
    for (ii=0;ii<N;ii++) {
      if (activityScores.get(ii) > higherCutoff)
        H = ii+1;
      if (activityScores.get(ii) < lowerCutoff)
      {
        L = ii;
        break;
      }
    }

    for (ii=H;ii<L;ii++) {
      obuffer.add(activityScores.get(ii));
    }

    // Scores below the baseline are kept untrimmed, stopping at the first -1, where the unrecorded
    // entries begin in this order.
    for (ii=N;ii<activityScores.size();ii++) {
      if (activityScores.get(ii) != -1)
        obuffer.add(activityScores.get(ii));
      else
        break;
    }

    // Skew is recomputed on the kept scores, and that value chooses the zone layout in
    // computeTrainingZones.
    computeSkewStats(obuffer, obuffer.size(), skew, stdev);

    return skew[0];
  }

  //--------------------------------------//
  //  Method: Compute Skew                //
  //                                      //
  //  Inputs:                             //
  //      activityScores: list of scores  //
  //      N: number of items to include   //
  //                                      //
  //  Outputs:                            //
  //      return value: 0=success         //
  //      skew:   skew parameter          //
  //      stdev:  standard deviation      //
  //--------------------------------------//

  private static int computeSkewStats(ArrayList<Double> activityScores,
                  int N,
                  double skew[],
                  double stdev[])
  {
    int ii;
    double mean;
    double m2 = 0, m3 = 0;

    // Sample standard deviation with N-1, and skew as N*m3 / ((N-1)(N-2)*sd^3) over the first N
    // entries; N must be at least 3 for a finite skew. Results leave through the one-element
    // arrays, and the return value is always 0.
    for (ii=0, mean=0;ii<N;ii++) {
      mean += activityScores.get(ii);
    }
    mean /= N;
    for (ii=0;ii<N;ii++) {
      m2 += Math.pow( activityScores.get(ii) - mean, 2);
      m3 += Math.pow( activityScores.get(ii) - mean, 3);
    }
    stdev[0] = Math.sqrt(m2 / (N-1));
    skew[0] = N*m3/((N-1)*(N-2)*Math.pow(stdev[0],3));

    return 0;
  }

  //---------------------------------------//
  //  Method: Compute Baseline Score
  //
  //  baseline achievable AS is 1/2 of the average of the five
  //  highest scores, capped at 1500
  //---------------------------------------//

  public static double computeBaselineScore(ArrayList<Double> ibuffer)
  {
    ArrayList<Double> activityScores = new ArrayList<Double>();
    for (int ii=0;ii<ibuffer.size();ii++) {
      activityScores.add(ibuffer.get(ii));
    }
    Collections.sort(activityScores);
    Collections.reverse(activityScores);
    double ave = 0;
    double count = 0;
    // Averages the entries above -1 among the five highest, halves the average and caps it at
    // 1500: 2000, 1800, 1600, 1400 and 1200 give 1600 / 2 = 800. The buffer needs at least five
    // entries.
    for (int ii=0;ii<5;ii++) {
      if (activityScores.get(ii) > -1) {
        ave += activityScores.get(ii);
        count++;
      }
    }
    return Math.min(ave/count/2,1500);
  }

}
