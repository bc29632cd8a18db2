package com.obrozo.ecg;

import android.os.Handler;
import android.util.Log;

/**
 * The native calls pass no instance handle, so every instance drives the same native state, and a
 * reset by one resets it for all.
 */
public class TGLibECGBasic
{
	/**
	 * The message "what" codes. The value travels in arg1.
	 */
	public static final int MSG_ECG_SMOOTHED_WAVE = 100;
	public static final int MSG_ECG_HEART_RATE = 101;
	public static final int MSG_ECG_R2R_INTERVAL = 102;
	public static final int MSG_ECG_HRV = 103;
	public static final int MSG_ECG_RPEAK_DETECTED = 104;
	
	public Handler ecgHandler;
	
	/* TG_Lib_ECG */
	private boolean logEnabled;
	private boolean isRecording = false;
	private String logMessage = " ";
	/**
	 * 250 is the smallest RR interval ever reported.
	 */
	private int lastRrInterval = 250;
	private boolean handlerAttached = false;
	private int sampleRate = 50;
	/** Algorithms outputs */
	private int smoothedValue = 0;
	private int rrInterval = 0;
	private int heartRate = 0;
	private int hrv = 0;
	private int rPeak = 0;
	/**
	 * HRV is computed every 30 RR intervals unless this is changed.
	 */
	private int hrvInterval = 30;
	
	/** Constructor  
	 * @param hz sample rate of the ECG sensor, 50 is used if it is not positive */
	public TGLibECGBasic(int hz) {
		/** Set logEnabled to true to output additional debugging info. */
		this.logEnabled = false;
		
		/** Choose the algorithm parameters based on your signal source sample rate */
		if (hz <= 0)
		{
			this.sampleRate = 50;
		}
		else
		{
			this.sampleRate = hz;
		}
		
		/** Initialize and reset the algorithm */
		resetECGAnalysis();
	}
	
	/** Feeds one sample into the R-peak-C algorithm.
	 * 
	 * @param data raw ecg data from sensor
	 * @param poorSignalLevel if it's 200, the algorithms run; otherwise they are reset.
	 */
	public void requestECGAnalysis(int data, int poorSignalLevel) {
		// The sample reaches the native algorithm whatever the signal level. A poor signal then
		// resets the algorithm.
		NativeECG.tgECGAddSample(data);

		smoothedValue = NativeECG.tgECGGetSmoothedRaw();

		/** Check if the quality of data is good enough to display ECG */
		if (poorSignalLevel == 200) {
			/**
			 * Send handler to update UI (serving for displaying heart rate, hr
			 * graphs)
			 */
			if (handlerAttached) {
				ecgHandler.obtainMessage(MSG_ECG_SMOOTHED_WAVE, smoothedValue, 0).sendToTarget();
			}

			/** R-peak algorithms calculation starts here */
			if (this.isRPeak() == true) {
				rPeak = 1;
			}
			else if(this.isRPeak() == false) {
				rPeak = 0;
			}

			if (handlerAttached) {
				ecgHandler.obtainMessage(MSG_ECG_RPEAK_DETECTED, rPeak, 0).sendToTarget();
			}
			// A negative value means no interval is available yet.
			rrInterval = NativeECG.tgECGGetRRint();
			/** Check if the rr Interval (RRI) is available */
			if (rrInterval >= 0) {

				// Readings under 250 are replaced by the last accepted one (250 after a reset), so
				// messages never carry less than 250.
				if (rrInterval < 250) {
					rrInterval = lastRrInterval;
				} else {
					lastRrInterval = rrInterval;
				}

				/**
				 * Log the calculated value if logcat boolean value is true
				 * (within TGlib)
				 */
				if (logEnabled) {
					Log.i("TGLibECG", "R-PEAK-C: RRint - " + lastRrInterval);
				}
				/** Update the RR interval UI when the handler attached */
				if (handlerAttached) {
					ecgHandler.obtainMessage(MSG_ECG_R2R_INTERVAL, lastRrInterval, 0).sendToTarget();
				}
			}

			// Heart Rate Calculation
			heartRate = NativeECG.tgECGGetHeartRate();
			
			/** Check if the heart rate is available */
			if (heartRate >= 0) {
				/**
				 * Log the calculated value if logcat boolean value is true
				 * (within TGlib)
				 */
				if (logEnabled) {
					Log.i("TGLibECG", "R-PEAK-C: HR - " + heartRate);
				}
				/** Update the Hear Rate value on UI when the handler attached */
				if (handlerAttached) {
					ecgHandler.obtainMessage(MSG_ECG_HEART_RATE, heartRate, 0).sendToTarget();
				}
			}
			
			if (this.isRPeak() == true) {
				// With an interval of 30, HRV runs on a peak at counts 0, 30, 60 and so on.
				if(getTotalRRintNum() % hrvInterval == 0) {
					// Calculate the RR intervals for HRV calculation
					hrv = NativeECG.tgECGComputeHRVNow();
					
					/**
					 * Log the calculated value if logcat boolean value is true
					 * (within TGlib)
					 */
					if (logEnabled) {
						Log.i("TGLibECG", "R-PEAK-C: Robust HRV - " + hrv);
					}
					/** Update the HRV UI when the handler attached */
					if (handlerAttached) {
						ecgHandler.obtainMessage(MSG_ECG_HRV, hrv, 0).sendToTarget();
					}
				}
			}
		}
		/**
		 * If the signal quality is not good enough, the algorithm will be reset.
		 */
		else
		{
			/** Send handler to update UI (serving for displaying heart rate, hr graphs) */
			if (handlerAttached)
			{
				// 0 is sent so the displayed wave drops to zero while the signal is poor.
				ecgHandler.obtainMessage(MSG_ECG_SMOOTHED_WAVE, 0, 0).sendToTarget();
			}
			
			/** Reset algorithm if signal quality is below threshold */
			resetECGAnalysis();
		}
	}

	
	/**
	 * Return the state of algorithm state. If the return value is 1, it means a R is detected.
	 * @return true if R is detected, false if otherwise
	 */
	private boolean isRPeak() {
		// Only 1 counts as a peak; every other value returns false.
		if (NativeECG.tgECGIsRPeak() == 1) {
			return true;
		}
		else if (NativeECG.tgECGIsRPeak() == 0) {
			return false;
		}
		return false;
	}
	
	/**
	 * Resets the library to its initial state and re-initializes the R-peak-C algorithm.
	 */
	
	public void resetECGAnalysis()
	{
		/** Make logCat print out the debug info if logEnabled is true */
		if (logEnabled)
		{
			Log.i("TGLibECG", "Frequency: " + sampleRate);
		}
		
		/** Clear the last RR interval */
		lastRrInterval = 250;
		
		/** Re-initialize the R-peak-C algorithm */
		NativeECG.tgECGInit(sampleRate);
		
		return;
	}
	
	/** Write Helpful Status Messages to logCat
	 * @param mlogEnabled Enabling the logging
	 */
	public void enableLogCatMessages(boolean mlogEnabled) {
		this.logEnabled = mlogEnabled;
	}
	
	/**
	 * Attaches the Handler to the library so the values are sent to it as messages.
	 * 
	 * @param top Handler to attach to the library
	 */
	public void setHandler(Handler top) {
		// A null handler is ignored, so once a handler is attached it cannot be detached.
		if(top != null) {
			this.ecgHandler = top;
			handlerAttached = true;
		}
	}
	
	/**
	 * Get the total number of RR intervals
	 * @return total RR intervals
	 */
	public int getTotalRRintNum() {
		return NativeECG.tgECGGetTotalRriCount();
	}
	
	/**
	 * Display the stream version of the library
	 * @return 114
	 */
	public int getVersion() {
		return 114;
	}
	
	/**
	 * This function sets how often the HRV calculation occurs.
	 * The HRV is computed on an R-peak whenever the total number of RR intervals
	 * is a multiple of this value.
	 * @param hrvOutputInterval the number of rr intervals between hrv outputs, ignored unless greater than zero.
	 */
	public void setHRVOutputInterval(int hrvOutputInterval) {
		// Rejecting non-positive values keeps the modulo in requestECGAnalysis from dividing by
		// zero.
		if(hrvOutputInterval > 0) {
			this.hrvInterval = hrvOutputInterval;
		}
	}

}
