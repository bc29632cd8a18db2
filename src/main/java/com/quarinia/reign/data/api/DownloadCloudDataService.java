/*
 * Background worker that syncs the last 24 hours of cloud data for the current user each time it
 * receives an intent. It downloads epochs only when the local store looks incomplete, then asks
 * for the latest score unless today's GoZone info is already stored. mStartTime, mEndTime and
 * mUser are set at the top of onHandleIntent and read by every later method and callback, so
 * nothing else may run first. A successful score fetch saves the goal recommendation and GoZone
 * info for the server's date and chains one more request for the day before.
 */
package com.quarinia.reign.data.api;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.quarinia.reign.Constants;
import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.api.JaybirdAPIClient;
import com.quarinia.reign.api.callbacks.ReignCloudEpochCallback;
import com.quarinia.reign.api.callbacks.ReignCloudTorteVanCallback;
import com.quarinia.reign.api.objects.ReignCloudEpoch;
import com.quarinia.reign.api.objects.ReignCloudTorteVan;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.data.analysis.DataAnalyzer;
import com.quarinia.reign.data.db.DataServiceLayer;
import com.quarinia.reign.data.models.ActivityGoalRecommendation;
import com.quarinia.reign.data.models.GoZoneInfo;
import com.quarinia.reign.data.models.Progress;
import com.quarinia.reign.enums.APIErrorType;
import com.quarinia.reign.helpers.DateHelpers;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class DownloadCloudDataService extends IntentService {
    public static final String TAG = DownloadCloudDataService.class.getSimpleName();
    public static final int HOURS_TO_CHECK_FOR_DATA = 24;
    public static final float PERCENT_OF_EPOCHS = 0.9f;

    /**
     * The window is rebuilt for each intent and ends at the time the intent is handled.
     */
    private DateTime mStartTime;
    private DateTime mEndTime;
    private User mUser;

    public DownloadCloudDataService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mStartTime = DateTime.now().minusHours(HOURS_TO_CHECK_FOR_DATA);
        mEndTime = DateTime.now();
        mUser = JaybirdApplication.getCurrentUser();
        if (!areLocalEpochsPresent()) {
            downloadEpochs();
        }
        downloadGoZoneScore();
    }

    private boolean areLocalEpochsPresent() {
        boolean isEpochsPresent = false;
        int epochsPresent = DataServiceLayer.countProgress(getApplicationContext(), mStartTime, mEndTime);
        DateTime timeOfLastSync = DataServiceLayer.getTimeOfLastSync(getApplicationContext());
        // With no recorded sync the method returns false, so epochs are always downloaded.
        if (timeOfLastSync != null) {
            // The span runs from 24 hours ago up to the last sync, truncated to whole hours. A
            // sync 10 hours ago gives 14 hours, so the expected count is 14 × minutes per hour ×
            // epochs per minute × 0.9. A sync older than 24 hours gives a negative span, which the
            // Math.max below turns into 0.
            Duration timeSinceLastSync = new Duration(DateTime.now().minusHours(HOURS_TO_CHECK_FOR_DATA), timeOfLastSync);
            // Six epochs per minute.
            int numExpectedEpochs = Math.round(timeSinceLastSync.getStandardHours() * Constants.MINUTES_IN_HOUR * Constants.AVERAGE_EPOCHS_PER_MIN * PERCENT_OF_EPOCHS);
            Log.d(TAG, String.format("Look for epochs: %d has epochs: %d", numExpectedEpochs, epochsPresent));

            // The test is strict: the local count must exceed the expectation, so with a zero
            // expectation a single stored epoch is enough.
            isEpochsPresent = (epochsPresent > Math.max(0, numExpectedEpochs));
        }
        return isEpochsPresent;
    }

    private void downloadEpochs() {
        JaybirdAPIClient client = new JaybirdAPIClient(mUser);
        // The API takes the window in seconds, hence the division of the millisecond values by
        // 1000.
        client.getUserEpochs(mStartTime.getMillis() / 1000, mEndTime.getMillis() / 1000, mUser.getAuthToken(), new ReignCloudEpochCallback() {
            @Override
            public void onGetEpochSuccess(List<ReignCloudEpoch> reignCloudEpochGetResponse) {
                Log.d(TAG, "onGetEpochSuccess success - saving epochs: " + reignCloudEpochGetResponse.size());
                // Stored calculations are cleared only after the new epochs are saved, and the
                // completion broadcast follows; an empty response does neither.
                if (reignCloudEpochGetResponse.size() > 0) {
                    List<Progress> progresses = new ArrayList<Progress>();
                    for (int i = 0; i < reignCloudEpochGetResponse.size(); i++) {
                        progresses.add((reignCloudEpochGetResponse.get(i)).toProgress());
                    }
                    DataServiceLayer.saveProgress(getApplicationContext(), progresses);
                    Log.d(TAG, "epochs saved from cloud");
                    DataAnalyzer dataAnalyzer = new DataAnalyzer(getApplicationContext());
                    dataAnalyzer.clearStoredCalculations();
                    getApplicationContext().sendBroadcast(new Intent("com.quarinia.reign.reign_cloud_download_epochs_complete"));
                } else {
                    Log.d(TAG, "no epochs to save");
                }
            }

            @Override
            public void onGetEpochError(APIErrorType errorType) {
                // A failed download is only logged; the service does not try again.
                Log.d(TAG, "Failed to save epochs from cloud");
            }
        });
    }

    public void downloadGoZoneScore() {
        GoZoneInfo expectedGoZoneInfo = DataServiceLayer.loadLatestGoZoneInfo(getApplicationContext());
        // The server is asked only when no GoZone info is stored or the stored entry is not dated
        // today.
        if (expectedGoZoneInfo == null || !DateHelpers.equalsToday(expectedGoZoneInfo.getDate())) {
            getLastScoreFromServer(mUser.getAuthToken());
        }
    }

    private void getLastScoreFromServer(final String authToken) {
        JaybirdAPIClient client = new JaybirdAPIClient(mUser);
        // The same request as getScoresFromServer, but with "last" where that method passes a date
        // string.
        client.getTorteVanForDate(authToken, "any", "last", new ReignCloudTorteVanCallback() {
            @Override
            public void onGetTorteVanSuccess(ReignCloudTorteVan response) {

                // This parsed date stamps both saved records and sets the day used by the
                // follow-up request.
                final DateTime testDate = DateHelpers.parseServerDate(response.getUserDate());
                ActivityGoalRecommendation activityGoalRenewal = new ActivityGoalRecommendation(
                        testDate, response.getActivityGoal(), response.getDefaultActivityGoal(), 0);
                DataServiceLayer.saveActivityGoalRecommendation(getApplicationContext(), activityGoalRenewal);
                GoZoneInfo goZoneInfo = new GoZoneInfo(testDate, response.getGoZoneScore());
                DataServiceLayer.saveGoZoneInfo(getApplicationContext(), goZoneInfo);

                // Without a user state the TorteVan is neither rebuilt nor backed up, but the
                // scores are still saved.
                if (response.getUserState() != null) {
                    Log.d(TAG, "Initializing TorteVan from DB: " + response.getUserState() + " for date: " + testDate);
                    // TorteVan is rebuilt from the server state and backed up, only when a
                    // state is returned.
                    JaybirdApplication.getTorteVan(response.getUserState());
                    JaybirdApplication.backupTorteVan();
                    Log.d(TAG, "TorteVan DB: " + JaybirdApplication.getTorteVan().getTorteVanDB());
                    Log.d(TAG, "TorteVan state: " + JaybirdApplication.getTorteVan().isUserInitialized());
                }

                // This request runs asynchronously, so the data_updated broadcast below goes out
                // before the previous day's scores are saved.
                getScoresFromServer(testDate.minusDays(1), authToken);

                getApplicationContext().sendBroadcast(new Intent("com.quarinia.reign.data_updated"));

            }

            @Override
            public void onGetTorteVanError(APIErrorType errorType) {
                Log.w(TAG, "Error getting TorteVan: " + errorType.toString());
                // The broadcast is sent on failure as well as on success.
                getApplicationContext().sendBroadcast(new Intent("com.quarinia.reign.data_updated"));
            }
        });
    }

    private void getScoresFromServer(final DateTime testDate, final String authToken) {
        JaybirdAPIClient client = new JaybirdAPIClient(mUser);
        // The date is sent as year-month-day text, and the same DateTime stamps the saved records.
        String testDateStr = testDate.toString("YYYY-MM-dd");
        client.getTorteVanForDate(authToken, "any", testDateStr, new ReignCloudTorteVanCallback() {
            @Override
            public void onGetTorteVanSuccess(ReignCloudTorteVan response) {
                ActivityGoalRecommendation activityGoalRenewal = new ActivityGoalRecommendation(
                        testDate, response.getActivityGoal(), response.getDefaultActivityGoal(), 0);
                DataServiceLayer.saveActivityGoalRecommendation(getApplicationContext(), activityGoalRenewal);
                GoZoneInfo goZoneInfo = new GoZoneInfo(testDate, response.getGoZoneScore());
                DataServiceLayer.saveGoZoneInfo(getApplicationContext(), goZoneInfo);
            }

            @Override
            public void onGetTorteVanError(APIErrorType errorType) {
            }
        });
    }
}
