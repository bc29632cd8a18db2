/*
 * Callback contract for DashboardDataLoader. Each method receives the payloads of one load call
 * and is invoked from that task's onPostExecute, so it runs on the main thread. Activity and
 * historical loads deliver their two payloads in a single call.
 */
package com.quarinia.reign.data;

import com.quarinia.reign.payloads.ActivityDataPayload;
import com.quarinia.reign.payloads.ActivitySecondaryDataPayload;
import com.quarinia.reign.payloads.GoZoneDataPayload;
import com.quarinia.reign.payloads.GoZoneTrendChartPayload;
import com.quarinia.reign.payloads.SleepDataPayload;
import com.quarinia.reign.payloads.SleepTrendChartPayload;

public interface IDashboardDataLoaderListener {

    void onActivityPayloadsLoaded(ActivityDataPayload activityPayload, ActivitySecondaryDataPayload secondaryPayload);
    void onSleepPayloadLoaded(SleepDataPayload sleepDataPayload);
    void onGoZonePayloadLoaded(GoZoneDataPayload goZoneDataPayload);
    void onHistoricalChartsLoaded(SleepTrendChartPayload sleepPayload, GoZoneTrendChartPayload goZonePayload);
}
