/*
 * Pairs sleep lengths in hours with dates; the lists are stored by reference and are not checked
 * to be of equal length.
 */
package com.quarinia.reign.payloads;

import java.util.List;

import org.joda.time.LocalDate;

public class SleepTrendChartPayload {
    private List<Float> mSleepLengthsInHours;
    private List<LocalDate> mDates;

    public SleepTrendChartPayload(List<Float> sleepLengthsInHours, List<LocalDate> dates) {
        mSleepLengthsInHours = sleepLengthsInHours;
        mDates = dates;
    }

    public List<Float> getSleepLengthsInHours() {
        return mSleepLengthsInHours;
    }

    public List<LocalDate> getDates() {
        return mDates;
    }
}
