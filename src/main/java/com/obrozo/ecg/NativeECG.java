package com.obrozo.ecg;

import android.app.Activity;

/**
 * Every native entry point is static. If the library cannot be loaded, initialising this class
 * throws UnsatisfiedLinkError.
 */
public class NativeECG extends Activity {

	static {
        // The library must be loaded before any native method is called; the static block runs on
        // first use of the class.
        System.loadLibrary("TGECG");
    }
/**
 * 
 * R-peak-C algorithms written in C. 
 * 
 */
	
	/**
	 * tgECGInit() - Init Function for R-Peak-C algorithms
	 * @param Freq sample rate in Hz
	 */
    public static native void tgECGInit(int Freq);

    /**
	 * tgECGAddSample() - Add Function called after tgECGInit()
     * Add new ECG sample into R-peak-C algorithm 
     */
    public static native void tgECGAddSample(int data);
    
    /**
     * tgECGGetSmoothedRaw() - Get Function called after tgECGInit()
     * @return the current ECG smoothed Raw Data 
     */
    public static native int tgECGGetSmoothedRaw();

    /**
     * tgECGIsRPeak() - Run the algorithm to calculate R-peak and
     * 			Return Function called after tgECGInit()
     * @return 1 if R-peak is detected, 0 otherwise
     */
    public static native int tgECGIsRPeak();

    /**
     * tgECGGetRRint() -Get Function called after tgECGInit()
     * @return the current RR interval, negative number if none is available
     */
    public static native int tgECGGetRRint();
    
    /**
     * tgECGGetHeartRate() -Get Function called after tgECGInit()
     * @return current heart rate, negative if no HeartRate calculated
     */
    public static native int tgECGGetHeartRate();

    /**
     * tgECGComputeHRV() -Compute an estimate of the HRV based on the last N RR intervals,
     * 		Function called after tgECGInit()
     * @param numRRIntervals The number of most recent RR intervals to calculate HRV from
     * @return HRV number
     */
    public static native int tgECGComputeHRV(int numRRIntervals);
    
    /**
     * tgECGComputeHRVNow() -Compute the HRV now,
     * 		Function called after tgECGInit()
     * @return HRV number
     */
    public static native int tgECGComputeHRVNow();
    
    /**
     * tgECGGetHRV() -Return the most recently computed HRV,
     * 		Function called after tgECGInit()
     * @return HRV number
     */
    public static native int tgECGGetHRV();
    
    /**
     * tgECGGetTotalRriCount() - Get Function called after tgECGInit()
     * @return the total number of R-peak RR intervals so far 
     */
    public static native int tgECGGetTotalRriCount();
    
    /**
     * tgECGGetRelaxation() -Return the most recently computed Relaxation,
     * 		Function called after tgECGInit()
     * @return Relaxation number
     */
    public static native int tgECGGetRelaxation();
    
    /**
     * tgECGGetRespiration() -Return the most recently computed Respiration,
     * 		Function called after tgECGInit()
     * @return Respiration number
     */
    public static native int tgECGGetRespiration();
    
    
}
