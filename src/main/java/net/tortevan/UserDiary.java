/*
 * Keeps a user's running movement-score statistics on top of Diary, plus static helpers for
 * heart-rate intervals and smoothing. The map constructor restores the fields from a nested map,
 * using a default for each field that is missing. isInvalid(double) folds each new score into
 * runningMean and runningStdDev. computeLearningScores turns those into a mean and standard
 * deviation, blended with a prior that setDefaultScores can seed. The interval helpers form a
 * pipeline: correctEctopicBeats cleans raw intervals, interpolateHrData resamples them every 500
 * ms, and computeLfHfRatio returns the ratio of low-band to high-band power.
 */
package net.tortevan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class UserDiary extends Diary
{
	// Number of previous beats compared against when correcting ectopic beats.
	private static final int M = 4;
	
	// Running standard deviation information.
	public double runningStdDev;
	
	/**
	 * Both are read by the map constructor and fall back to 0 when the entry is missing or cannot
	 * be parsed.
	 */
	public int osVersion;
	public int initialisedUser;

	public UserDiary(String _databaseType, double _runningMean, int _numDays, int _mostRecentDateNum,
			double _runningStdDev, int _osVersion, int _initialisedUser, ArrayList<Double> _buffer) 
	{
		super(_databaseType, _runningMean, _numDays, _mostRecentDateNum, _buffer);
		
		runningStdDev = _runningStdDev;
		osVersion = _osVersion;
		initialisedUser = _initialisedUser;
	}
	
	public UserDiary() {			
		super("User", 0, 0, 0);
		
		runningStdDev = 0;
		osVersion = 0;
		initialisedUser = 0;
	}
	
	/**
	 * A null database, or one with no entry under the User type name, leaves dd empty, so every
	 * field gets its default.
	 */
	public UserDiary(Map<String, Map<String, Object>> userDatabase)
	{
		super(userDatabase, DatabaseType.DatabaseTypeUser);
		
		String databaseType = diaryTypeNames[DatabaseType.DatabaseTypeUser.ordinal()];
				
		Map<String, Object> dd = new HashMap<String, Object>();
		
		if (userDatabase != null)
		{
			if (userDatabase.get(databaseType) != null)
				dd = userDatabase.get(databaseType);
		}
				
        // Each field has its own try block, so one missing or malformed entry does not reset the
        // others; the broad catch covers both a null value and a parse failure.
        try                                     { runningStdDev    			= Double.parseDouble(dd.get("runningStdDev").toString()); }
        catch (Exception e) {                     runningStdDev    			= 0; }
        try                                     { osVersion       			= parseRoundedInt(dd.get("osVersion").toString()); }
        catch (Exception e) {                     osVersion    			= 0; }
        try                                     { initialisedUser 			= parseRoundedInt(dd.get("initialisedUser").toString()); }
        catch (Exception e) {                     initialisedUser    	= 0; }
	}
	
	//=======================================================
	//    Processing hrData
	//=======================================================
	
	public static double computeLfHfRatio(int FFTLEN, ArrayList<Double> timeSampHrData)
	{
		// The input list is changed in place: the mean is subtracted and zeros are appended until
		// it holds FFTLEN values.
		double HFRatio = 0, LHFreq = 0.4, HFreq = 0.15, LFreq = 0.04;
			
		double aveHr = 0;
		double HFPower = Double.MIN_VALUE, LFPower = 0;
		
		int interpDataLen = timeSampHrData.size();
		
		double PI = 3.1415926535897932385;
		
//		input / output for Fourier transform routine
		double[] reRe = new double[FFTLEN];
		double[] imRe = new double[FFTLEN];
		
		ArrayList<Double> window = new ArrayList<Double>();
		
		// Remove the average of the data and apply a Hann window.
		for (int idx = 0; idx < interpDataLen; idx++)
			aveHr += timeSampHrData.get(idx);
		aveHr = aveHr/(double)(interpDataLen);
			
		for (int idx = 0; idx < interpDataLen; idx++)
		{			
			timeSampHrData.set(idx, timeSampHrData.get(idx) - aveHr - 1e-10);
			// The Hann window spans only the real samples, and the padded positions get weight 0.
			window.add(0.5*(1-Math.cos(2*PI*idx/(interpDataLen-1))));
		}
		
		// Zero-pad the data up to FFTLEN.
		for (int idx = interpDataLen; idx < FFTLEN; idx++)
		{
			timeSampHrData.add(0.0);
			window.add(0.0);
		}
				
		// Getting the fft of the data, only upto fmax. The sign of the imaginary part doesn't matter since we only want the power.
		
		for (int kk = 0; kk < FFTLEN/2; kk++)
		{
			// Samples are 500 ms apart, so bin kk lies at 2*kk/FFTLEN Hz. With FFTLEN 256, the LF
			// band covers kk 6 to 19 and the HF band covers kk 20 to 51.
			double freq = (2*kk)/(double)(FFTLEN);
			
			if (freq >= LFreq && freq <= LHFreq)
			{					
				reRe[kk] = 0;
                imRe[kk] = 0;
							
				// A direct DFT is computed only for bins inside 0.04 to 0.4 Hz, costing FFTLEN
				// steps per bin.
				for (int nn = 0; nn < FFTLEN; nn++)
				{
					reRe[kk] = reRe[kk] + timeSampHrData.get(nn)*window.get(nn)*Math.cos((kk)*(-2)*nn*PI/FFTLEN)/FFTLEN;
					imRe[kk] = imRe[kk] + timeSampHrData.get(nn)*window.get(nn)*Math.sin((kk)*(-2)*nn*PI/FFTLEN)/FFTLEN;
				}
					
				// The power is doubled to count the mirrored negative-frequency bin.
				double power = 2*(reRe[kk]*reRe[kk] + imRe[kk]*imRe[kk]);
							
				// A bin falling exactly on 0.15 Hz is added to both sums.
				if (freq >= HFreq) // High frequency or Parasympathetic
					HFPower = HFPower + power;
				if (freq <= HFreq) // Sympathetic
					LFPower = LFPower + power;		
			}
		}
						
		HFRatio = Math.min(8, LFPower/HFPower);
				
		return HFRatio;
	}
		
	/**
	 * Needs at least two entries, and three when the first two are both below 500. hrvOut always
	 * holds exactly kOut values, so hrvOut.get(kOut) right after an add reads the value just
	 * added.
	 */
	public static ArrayList<Integer> correctEctopicBeats(ArrayList<Integer> rawHrvData)
	{
		// Remove ectopic beats and get outputHrv data
		ArrayList<Integer> hrvOut = new ArrayList<Integer>();
		
		int morO;
		int morD;
		int dataLen = rawHrvData.size();
		int kIn = 1;
		int kOut = 0;
		
		double[] ratios = new double[M];
		double[] ratiosN = new double[M-1];
		double[] meanCandidates = new double[2*M-1];
		double[] candidateScores = new double[2*M-1];
				
		// Case if intially abnormaly large or two ectopic beats in
		// a row
		if (rawHrvData.get(0) > 2308)
		{
			// Only index 0 is consumed here (kIn stays 1), and it is split into two integer
			// halves.
			hrvOut.add(rawHrvData.get(0) / 2);
			hrvOut.add(rawHrvData.get(0) / 2);
			kOut += 2;
		}
		else if ((rawHrvData.get(0) < 500) && (rawHrvData.get(1) < 500))
		{
			hrvOut.add(rawHrvData.get(0) + rawHrvData.get(1));
			hrvOut.add(rawHrvData.get(2));
			kIn += 2;
			kOut += 2;
		}
		else
		{
			hrvOut.add(rawHrvData.get(0));
			hrvOut.add(rawHrvData.get(1));
			kIn++;
			kOut += 2;
		}
			
		// Case if the first beat is nearly twice as long as the second
		if ((double) hrvOut.get(0) / hrvOut.get(1) > 1.8)
		{
			hrvOut.add(hrvOut.get(1));
			hrvOut.set(0, hrvOut.get(0) / 2);
			hrvOut.set(1, hrvOut.get(0));
			kOut++;
		}
		
		// Remove the rest of the ectopic beats		
		while(kIn < dataLen - 2)
		{
			// This compares against up to M recent outputs, or fewer near the start.
			if (kOut - M < 0)
				morO = kOut;
			else
				morO = M;
			boolean ectopicFlag = false;
			boolean sortAsc = true, sortDesc = true;
			double absThresh1 = 0.75;
			double rr_max = 0;
			boolean absFlag = false;
									
			for (int i = 1; i <= morO; i++)
			{
				// Relative change of the current raw interval from each recent output; a rise
				// above 40% or a drop beyond 30% marks it as ectopic.
				ratios[i - 1] = ((double)(rawHrvData.get(kIn) - hrvOut.get(kOut-i)) / hrvOut.get(kOut-i));
				if (ratios[i - 1] > 0.4 || ratios[i - 1] < -0.3) ectopicFlag = true;
				if (Math.abs(ratios[i - 1]) > rr_max) rr_max = Math.abs(ratios[i - 1]);
			}	
						
			if (ectopicFlag)
			{
				for (int i = 2; i <= morO; i++)
				{
					if (kIn < dataLen - 1)
					{
						ratiosN[i - 2] = ((double)(rawHrvData.get(kIn + 1) - hrvOut.get(kOut - i + 1)) / hrvOut.get(kOut - i + 1));
						if (Math.abs(ratiosN[i-2]) > 0.4)
							absFlag = true;
					}
					else
						ratiosN[i - 2] = 0;
				}
												
				// A next-beat change larger than 100% clears absFlag again.
				for (int i = 2; i <= morO; i++)
					if (Math.abs(ratiosN[i-2]) > 1) absFlag = false;
					
				for (int i = 1; i < morO; i++)
				{
					if (ratios[i] < ratios[i-1]) sortAsc = false;
					if (ratios[i] > ratios[i-1]) sortDesc = false;
				}
				
				// Estimated removed points from ectopic beat
				for (int i = 0; i < M; i++) meanCandidates[i] = 0;
				// Candidates: 0 splits the current value in two; 1 to 3 are the current plus next
				// value divided by 1, 2 or 3; 4 to 6 are the sum of three values divided by 1, 2
				// or 3.
				meanCandidates[0] = (rawHrvData.get(kIn) / 2.);
					
				if (kIn < dataLen - 1)
					for (int i=1; i<= M - 1; i++)
						meanCandidates[i] =  ((double)(rawHrvData.get(kIn) + 
                                     rawHrvData.get(kIn + 1)) / i);
				else
					for (int i = 1; i <= M - 1; i++)
						meanCandidates[i] = rawHrvData.get(kIn);

				if (kIn < dataLen - 2)
					for (int i = M; i <= 2*M-2; i++)
						meanCandidates[i] = ((double)(rawHrvData.get(kIn) + 
                                           rawHrvData.get(kIn + 1) + 
                                           rawHrvData.get(kIn + 2)) / (i-M+1));
				else 
					for (int i = M; i <= 2*M-2; i++)
						meanCandidates[i] = rawHrvData.get(kIn);
					
				if (kOut - M < 0) morD = kOut;
				else morD = M;
				
				for (int i=0; i <= 2*M-2; i++)
					candidateScores[i] = 0;
					
				// Each score is the mean relative distance between a candidate and the last morD
				// outputs.
				for (int i=0; i <= 2*M-2; i++)
				{
					for (int j = 1; j <= morD; j++)
						candidateScores[i] = candidateScores[i] +
                             (Math.abs(meanCandidates[i] - hrvOut.get(kOut-j)) / hrvOut.get(kOut-j));
					candidateScores[i] = candidateScores[i] / morD;
				}
					
				double minScore=1000;
					
				// Used when no candidate score is below minScore.
				int scorePos = morD + 1;
				for (int i = 0; i <= (2*M)-2; i++)
				{
					if (Math.abs(candidateScores[i]) < minScore)
					{
						minScore = Math.abs(candidateScores[i]);
						scorePos = i;
					}
				}
					
				if ((rr_max > absThresh1) || !(sortAsc && sortDesc))
				{										
					if (!absFlag)
					{
						// The replacement is used only when the best candidate fits recent history
						// better than the raw value fits the last output.
						if (Math.abs(candidateScores[scorePos]) < Math.abs(ratios[0]))
						{
							switch(scorePos) {
								case 0:
								{
									hrvOut.add((rawHrvData.get(kIn) / 2));
									hrvOut.add((rawHrvData.get(kIn) / 2));
									kOut += 2;
									kIn++;
									break;
								}
								case 1:
								{
									hrvOut.add((rawHrvData.get(kIn) + 
											rawHrvData.get(kIn + 1)));
									kOut++;
									kIn += 2;
									break;
								}
								case 2:
								{
									hrvOut.add((rawHrvData.get(kIn) + 
										rawHrvData.get(kIn + 1)) / 2);
									// The second value takes the remainder, so the sum is kept:
									// 701 + 600 gives 650 and 651.
									hrvOut.add(rawHrvData.get(kIn) - hrvOut.get(kOut) + 
											rawHrvData.get(kIn + 1));
									kOut += 2;
									kIn += 2;
									break;
								}
								case 3:
								{
									// The pair is split into thirds, and the last third takes the
									// remainder: 700 + 500 gives 400, 400, 400.
									hrvOut.add((rawHrvData.get(kIn) +
											rawHrvData.get(kIn + 1) ) / 3);
									hrvOut.add(hrvOut.get(kOut));
									hrvOut.add((rawHrvData.get(kIn) + 
											rawHrvData.get(kIn + 1) - 
											(hrvOut.get(kOut) * 2)));
									kOut += 3;
									kIn += 2;
									break;
								}
								case 4:
								{
									hrvOut.add(rawHrvData.get(kIn) +
											rawHrvData.get(kIn + 1) +
											rawHrvData.get(kIn + 2));
									kOut++;
									kIn += 3;
									break;
								}
								case 5:
								{
									hrvOut.add((rawHrvData.get(kIn) +
											rawHrvData.get(kIn + 1) +
											rawHrvData.get(kIn + 2)) / 2);
									hrvOut.add(rawHrvData.get(kIn) +
											rawHrvData.get(kIn + 1) + 
											rawHrvData.get(kIn + 2) - 
											hrvOut.get(kOut));
									kOut +=2;
									kIn += 3;
									break;
								}
								case 6:
								{
									hrvOut.add((rawHrvData.get(kIn) +
											rawHrvData.get(kIn + 1) +
											rawHrvData.get(kIn + 2)) / 3);
									hrvOut.add(hrvOut.get(kOut));
									hrvOut.add((rawHrvData.get(kIn) + 
											rawHrvData.get(kIn + 1) + 
											rawHrvData.get(kIn + 2) - 
											(hrvOut.get(kOut) * 2)));
									kOut += 3;
									kIn += 3;
									break;
								}
								default:
								{
									hrvOut.add(rawHrvData.get(kIn));
									kOut++;
									kIn++;
									break;
								}
							}
						}
						else
						{
							hrvOut.add(rawHrvData.get(kIn));
							kOut++;	
							kIn++;
						}
					}	
					else
					{
						hrvOut.add(rawHrvData.get(kIn));
						kOut++;	
						kIn++;
					}
				}
				else
				{
					hrvOut.add(rawHrvData.get(kIn));
					kOut++;	
					kIn++;
				}
			}
			else
			{
				hrvOut.add(rawHrvData.get(kIn));
				kOut++;	
				kIn++;
			}
		}
	
		// Trailing raw values are copied unchecked; kOut is no longer needed here.
		while (kIn < dataLen)
		{
			hrvOut.add(rawHrvData.get(kIn));
			kIn++;
		}
		
		return hrvOut;
	}

	public static ArrayList<Double> interpolateHrData(int FFTLEN, ArrayList<Integer> corrHrData)
	{
		// Now interpolate the HRV data so we can carry out the Fourier transform
		
		ArrayList<Double> timeSampHrData = new ArrayList<Double>();
		
		int pos = 0;
		int dataLen = corrHrData.size();
		
		ArrayList<Integer> sampleTimes = new ArrayList<Integer>();
		ArrayList<Integer> csHrvData = new ArrayList<Integer>();
		
		// Computing Time samps of inputHrv data using cumulative addition
		csHrvData.add(0);
		
		// csHrvData[i] is the sum of intervals 1..i, so beat 0 sits at time 0.
		for (int idx = 1; idx < dataLen; idx++)
			csHrvData.add((csHrvData.get(idx - 1) + corrHrData.get(idx)));
		
		// Sample every 500 ms.
		for (int idx = 0; idx < FFTLEN; idx++)
			sampleTimes.add(idx*1000/2);
		
		// Example: [800, 1000, 900] gives times [0, 1000, 1900]. Sample 500 gives 800 + 500*0.2 =
		// 900, sample 1000 gives 1000 exactly, and sample 1500 gives about 944.
		for (int idx = 0; idx < FFTLEN; idx++)
		{
			// Get to the correct point
			while (csHrvData.get(pos) < sampleTimes.get(idx))
			{
				pos++;
				if (pos == dataLen)
					break;
			}
		
			double timeSampHr, delta;
			
			// Once the samples pass the last beat, the loop stops, so the result can be shorter
			// than FFTLEN; computeLfHfRatio pads it.
			if (pos < dataLen)
			{
				if (csHrvData.get(pos).equals(sampleTimes.get(idx)))
					timeSampHr = corrHrData.get(pos);
				else
				{
					// The slope is the change in interval per millisecond between beats pos-1 and
					// pos. pos is at least 1 here, because time 0 always matches the first sample
					// exactly.
					delta = (double)(corrHrData.get(pos) - corrHrData.get(pos - 1)) / 
							corrHrData.get(pos);
					
					timeSampHr = corrHrData.get(pos - 1) + 
							((double)(sampleTimes.get(idx) - 
							csHrvData.get(pos - 1)) * delta);
				}
			
				timeSampHrData.add(timeSampHr);
			}
			else
				break;
		}
		
		return timeSampHrData;

	}

	//=======================================================
	//    Moving Average Filter
	//=======================================================
	
	public static double movingAverage(int mode, ArrayList<Double> buffer)
	{
		// This function uses a weighted moving average over the 15 buffered days.
		// Movement time is weighted more the recenter the value so that the previous day says a lot about the following day, vice versa.
		
		// Validate that the buffer is correct size.
		
		int movingAveCount = 0;
		double movingAve = 0;
		ArrayList<Integer> filterWeights = new ArrayList<Integer>();
		
		// Mode 1 weights the last seven days equally. Any other mode uses weights that roughly
		// double toward the newest entry.
		if (mode == 1)
		{
			int[] al = {0,0,0,0,0,0,0,0,1,1,1,1,1,1,1};
			for(int idx : al)
			{
				filterWeights.add(idx);
			}
		}
		else
		{
			int[] al = {0,0,0,0,0,0,0,1,2,3,6,13,25,50,100};
			for(int idx : al)
			{
				filterWeights.add(idx);
			}
		}
				
		// First check that the sizes of buffer and filterWeights are the same, if not then return -1.
				
		if (buffer.size() != filterWeights.size())
		{
			movingAve = -1;
		}
		else
		{
			for (int idx = 0; idx < filterWeights.size(); idx++)
			{
				// Entries of -1 are skipped and their weight is dropped. Example, mode 2 with only
				// the last two days present at 400 and 500: (50*400 + 100*500)/150 ≈ 466.7.
				if (buffer.get(idx) != -1)
				{
					movingAveCount += filterWeights.get(idx);
					movingAve += filterWeights.get(idx)*buffer.get(idx);
				}			
			}
		
			movingAve = movingAve/(double)(movingAveCount);
			// When every weighted entry is -1, the division gives NaN, which is replaced by 0.
			if (movingAveCount == 0) movingAve = 0;
		}		
		
		return movingAve;
	}
	
	//=======================================================
	//    UserDataStore Initialisation
	//=======================================================
	
	public static double setDefaultScores(double[] aveScore, double[] stdScore)
	{
		// The arrays act as out-parameters; only element 0 is written.
		aveScore[0] = 2.8;
		stdScore[0] = 1.8;
		
		return 0;
	}
	
	//=======================================================
	//    Movement score functions
	//=======================================================

	public final int isInvalid(double rawScore)
	{
		// This is a Welford update: runningStdDev ends up holding the sum of squared deviations,
		// which computeLearningScores divides by n-1. numDays must already count this score.
		double rs = runningMean;
		double rvarS = runningStdDev;
		double n = numDays;
				
		double oldrs = rs;
			
		rs = rs + (rawScore - rs)/n;
			
		// Example: mean 3, n now 2, score 5 gives a mean of 4 and a sum of 2*1 = 2.
		if (n > 1)
			rvarS = rvarS + (rawScore - oldrs)*(rawScore - rs);
		else
			rvarS = 0;

		// Update
		runningMean = rs;
		runningStdDev = rvarS;
		
		return 1;
	}
	
	//=======================================================
	//    Movement score functions
	//=======================================================

	public final int computeLearningScores(int LEARNING_LEN, double[] aveScore, double[] stdScore)
	{
		double rs = runningMean;
		double rvarS = runningStdDev;
		
		double n = numDays;
		double aveB = 0;        //To store variable before update
		double varAB = 0;       //To store variable A before update
		double varBB = 0;       //To store variable B before update
		double stdScoreTmp = 0; //Temporary Standard deviation
		// aveScore[0] and stdScore[0] serve as the prior on input and receive the result.
		if (n < LEARNING_LEN)
		{											
			aveB = aveScore[0];
			
			// If we are still in the learning period then update using prior knowledge.
			aveScore[0] = (n*rs + aveScore[0]*(LEARNING_LEN-n))/(double)(LEARNING_LEN);
			
			// With one night or fewer the prior standard deviation is left unchanged.
			if (n > 1)
			{
				varAB = rvarS / (n - 1);
				varBB = Math.pow(stdScore[0], 2);
				
				// Update standard deviation using covariance arguments, employing the mathematics of the sum of variances.
				stdScoreTmp = (n*varAB + (LEARNING_LEN - n)*varBB)/(double)(LEARNING_LEN) + Math.pow(rs-aveB, 2)*n*(LEARNING_LEN - n)/Math.pow(LEARNING_LEN, 2);
				stdScore[0] = Math.sqrt(stdScoreTmp);
			}
		}
		else
		{
			// After the learning period, only the observed mean and sample standard deviation are
			// used.
			aveScore[0] = rs;
			stdScore[0] = Math.sqrt(rvarS/(n - 1));
		}
		return 1;
	}

}
