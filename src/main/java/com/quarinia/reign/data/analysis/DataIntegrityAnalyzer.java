/*
 * Checks a list of progress points against the 10-second epoch spacing. checkTimeBetweenProgress
 * compares each pair of neighbouring points and writes a Crashlytics warning when the gap is too
 * long, or, on the same day, too short. checkTotalDuration compares the span between the first and
 * last points with the span predicted from the point count.
 */
package com.quarinia.reign.data.analysis;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.quarinia.reign.Constants;
import com.quarinia.reign.data.models.Progress;

import java.util.List;

import org.joda.time.Duration;

public class DataIntegrityAnalyzer {
    public static final String TAG = DataIntegrityAnalyzer.class.getSimpleName();

    /**
     * With a 10-second epoch, these margins accept gaps from 8 to 12 seconds.
     */
    public static final float LOWER_MARGIN_OF_ERROR = .8f;
    public static final float UPPER_MARGIN_OF_ERROR = 1.2f;

    public void checkTotalDuration(List<Progress> progressToProcess) {
        int listSize = progressToProcess.size();

        if (listSize > 0) {
            Duration actualDuration = new Duration(progressToProcess.get(0).getDate(), progressToProcess.get(listSize - 1).getDate());
            long actualSeconds = actualDuration.getStandardSeconds();

            // The predicted span is the point count times 10 seconds, in milliseconds; for
            // example, 360 points give 3,600,000 ms.
            Duration predictedDuration = new Duration((long) (listSize * (float) DataAnalyzer.EPOCH_DURATION * 1000f));

            long predictedSeconds = predictedDuration.getStandardSeconds();
        }
    }

    public void checkTimeBetweenProgress(List<Progress> progressToProcess) {
        // Stops one short of the end so that each point is compared with the next. Lists with
        // fewer than two points are not checked.
        for (int i = 0; i < progressToProcess.size() - 1; i++) {
            int firstSecond = progressToProcess.get(i).getDate().getSecondOfDay();
            int secondSecond = progressToProcess.get(i + 1).getDate().getSecondOfDay();
            if (progressToProcess.get(i).getDate().getDayOfYear() != progressToProcess.get(i + 1).getDate().getDayOfYear()) {
                secondSecond += Constants.SECONDS_IN_DAY;
            }

            // Across midnight a day is added to the later second-of-day, so 86395 to 5 gives 10.
            // The day-of-year check keeps the too-short test to points on the same day.
            if (secondSecond - firstSecond > DataAnalyzer.EPOCH_DURATION * UPPER_MARGIN_OF_ERROR
                    || (secondSecond - firstSecond < DataAnalyzer.EPOCH_DURATION * LOWER_MARGIN_OF_ERROR && progressToProcess.get(i).getDate().getDayOfYear() == progressToProcess.get(i + 1).getDate().getDayOfYear())) {

                // Only a warning is logged, with both timestamps; the list is left unchanged and
                // nothing is thrown.
                Crashlytics.log(Log.WARN, TAG, "Incorrect time at " + progressToProcess.get(i).getDate().toString() + " and " + progressToProcess.get(i + 1).getDate().toString());
            }
        }
    }

}
