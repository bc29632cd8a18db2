// Stand-in for the native heart-rate library TGECG behind com.obrozo.ecg.NativeECG, which no
// registry serves (host side): a Robolectric shadow that does the library's work in Java from the
// samples it is given: R-peak detection, RR interval, heart rate and HRV. Robolectric already
// ignores System.loadLibrary; only the members that TGLibECGBasic calls are implemented.
package com.quarinia.reign.stubs;

import com.obrozo.ecg.NativeECG;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

/**
 * R peaks are local maxima of the smoothed signal above half of the tallest recent peak, at least
 * 250 ms apart. The heart rate is taken from the mean of the last four RR intervals, the HRV is
 * the RMSSD of the RR intervals in milliseconds.
 */
@Implements(NativeECG.class)
public class ShadowNativeECG {
    private static final int MIN_RR_MS = 250;
    private static final int RR_FOR_HEART_RATE = 4;

    private static int sFreq = 50;
    private static int sSampleIndex;
    private static int[] sWindow = new int[3];
    private static int sPrevious;
    private static int sBeforePrevious;
    private static int sTallestPeak;
    private static int sLastPeakIndex = -1;
    private static boolean sRPeak;
    private static int sHrv;
    private static final List<Integer> sRrIntervals = new ArrayList<>();

    @Resetter
    public static void reset() {
        tgECGInit(50);
    }

    @Implementation
    public static void tgECGInit(int freq) {
        sFreq = freq > 0 ? freq : 50;
        sSampleIndex = 0;
        sWindow = new int[3];
        sPrevious = 0;
        sBeforePrevious = 0;
        sTallestPeak = 0;
        sLastPeakIndex = -1;
        sRPeak = false;
        sHrv = 0;
        sRrIntervals.clear();
    }

    @Implementation
    public static void tgECGAddSample(int data) {
        sWindow[sSampleIndex % sWindow.length] = data;
        sSampleIndex++;
        int smoothed = tgECGGetSmoothedRaw();
        // The previous sample is a peak when it is higher than both of its neighbours
        sRPeak = false;
        int peakIndex = sSampleIndex - 2;
        if (sPrevious > sBeforePrevious && sPrevious >= smoothed && sPrevious > 0) {
            sTallestPeak = Math.max(sTallestPeak * 7 / 8, sPrevious);
            boolean farEnough = sLastPeakIndex < 0 || (peakIndex - sLastPeakIndex) * 1000 / sFreq >= MIN_RR_MS;
            if (sPrevious * 2 > sTallestPeak && farEnough) {
                if (sLastPeakIndex >= 0) {
                    sRrIntervals.add((peakIndex - sLastPeakIndex) * 1000 / sFreq);
                }
                sLastPeakIndex = peakIndex;
                sRPeak = true;
            }
        }
        sBeforePrevious = sPrevious;
        sPrevious = smoothed;
    }

    @Implementation
    public static int tgECGGetSmoothedRaw() {
        int count = Math.min(sSampleIndex, sWindow.length);
        if (count == 0) {
            return 0;
        }
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += sWindow[i];
        }
        return sum / count;
    }

    @Implementation
    public static int tgECGIsRPeak() {
        return sRPeak ? 1 : 0;
    }

    @Implementation
    public static int tgECGGetRRint() {
        return sRrIntervals.isEmpty() ? -1 : sRrIntervals.get(sRrIntervals.size() - 1);
    }

    @Implementation
    public static int tgECGGetHeartRate() {
        if (sRrIntervals.isEmpty()) {
            return -1;
        }
        int count = Math.min(RR_FOR_HEART_RATE, sRrIntervals.size());
        int sum = 0;
        for (int i = sRrIntervals.size() - count; i < sRrIntervals.size(); i++) {
            sum += sRrIntervals.get(i);
        }
        return Math.round(60000f * count / sum);
    }

    @Implementation
    public static int tgECGComputeHRVNow() {
        if (sRrIntervals.size() < 2) {
            return sHrv;
        }
        double sumOfSquares = 0;
        for (int i = 1; i < sRrIntervals.size(); i++) {
            int difference = sRrIntervals.get(i) - sRrIntervals.get(i - 1);
            sumOfSquares += difference * difference;
        }
        sHrv = (int) Math.round(Math.sqrt(sumOfSquares / (sRrIntervals.size() - 1)));
        return sHrv;
    }

    @Implementation
    public static int tgECGGetTotalRriCount() {
        return sRrIntervals.size();
    }
}
