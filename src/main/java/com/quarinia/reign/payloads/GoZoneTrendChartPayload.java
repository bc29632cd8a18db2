/*
 * Pairs go zone scores with dates; both lists are kept by reference, and matching them by index
 * relies on the caller passing lists of equal length.
 */
package com.quarinia.reign.payloads;

import java.util.List;

import org.joda.time.LocalDate;

public class GoZoneTrendChartPayload {
    private List<Float> mGoZoneScores;
    private List<LocalDate> mDates;

    public GoZoneTrendChartPayload(List<Float> goZoneScores, List<LocalDate> dates) {
        mGoZoneScores = goZoneScores;
        mDates = dates;
    }

    public List<Float> getGoZoneScores() {
        return mGoZoneScores;
    }

    public List<LocalDate> getDates() {
        return mDates;
    }
}
