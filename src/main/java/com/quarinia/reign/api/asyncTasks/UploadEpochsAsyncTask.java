/*
 * Uploads recent activity epochs for the current user in a background task and records how far the
 * upload got. doInBackground reads the user's pod MAC and auth token. It loads Progress rows since
 * the last recorded cloud sync, or from the past 30 days when there is none, refreshes them
 * through DataAnalyzer and converts them to ReignCloudEpoch. uploadEpochs sends them in chunks and
 * stops at the first error. onPostExecute then stores a sync record through the last epoch the
 * server accepted. The user field is set in doInBackground and read by uploadEpochs, so that call
 * order matters.
 */
package com.quarinia.reign.api.asyncTasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.api.JaybirdAPIClient;
import com.quarinia.reign.api.objects.ReignCloudEpoch;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.data.analysis.DataAnalyzer;
import com.quarinia.reign.data.db.DataServiceLayer;
import com.quarinia.reign.data.models.CloudSync;
import com.quarinia.reign.data.models.Progress;
import com.quarinia.reign.enums.APIErrorType;
import com.quarinia.reign.helpers.CloudHelper;

import java.util.List;

import org.joda.time.DateTime;

public class UploadEpochsAsyncTask extends AsyncTask<Void, Void, UploadEpochsAsyncTask.EpochSyncResult> {
    private static final String TAG = UploadEpochsAsyncTask.class.getSimpleName();

    /**
     * Upper bound on epochs per upload request; the list is sent in slices of this size.
     */
    public static final int NUM_EPOCHS_PER_REQUEST = 5000;

    private final Context mContext;
    User user;

    /**
     * Defaults of 0 and false mean nothing was uploaded; doInBackground returns them unchanged
     * when the token is empty or no epochs are found. lastSyncedEpoch is in milliseconds.
     */
    public class EpochSyncResult {
        public long lastSyncedEpoch = 0;
        public boolean syncSuccess = false;
    }

    public UploadEpochsAsyncTask(Context context) {
        super();
        mContext = context;
    }

    protected UploadEpochsAsyncTask.EpochSyncResult doInBackground(Void... args) {
        Log.d(TAG, "--------sync start--------");
        UploadEpochsAsyncTask.EpochSyncResult syncResult = new EpochSyncResult();
        user = JaybirdApplication.getCurrentUser();
        String podMAC = user.getPodMAC();
        String authToken = user.getAuthToken();
        // A null or empty MAC is replaced by whatever registering the paired device returns, and
        // that value is used for the upload.
        if (podMAC == null || podMAC.length() == 0) {
            podMAC = CloudHelper.registerPairedDeviceWithServer(mContext);
        }
        if (authToken.length() == 0) {
            Log.d(TAG, "token missing - skipping cloud sync");
        } else {
            Log.d(TAG, "podMAC: " + podMAC);
            Log.d(TAG, "authToken length: " + authToken.length());
            DateTime lastEpochSynched = DateTime.now().minusDays(30);
            CloudSync lastSync = DataServiceLayer.loadLastCloudSync(mContext);
            if (lastSync != null) {
                Log.d(TAG, "Date of Last Sync: " + lastSync.getCloudSyncDate().toString("MM-dd-YYYY hh:mm:ss aa"));
                Log.d(TAG, "Data Synced through: " + lastSync.getLastSyncedTime().toString("MM-dd-YYYY hh:mm:ss aa"));
                // Starts one second after the last synced time so the query begins past data
                // already sent.
                lastEpochSynched = lastSync.getLastSyncedTime().plusSeconds(1);
            }
            List<Progress> progressEpochs = DataServiceLayer.loadProgress(mContext, lastEpochSynched, DateTime.now());
            if (progressEpochs != null && progressEpochs.size() > 0) {
                Log.d(TAG, "Epochs found to sync: " + progressEpochs.size());

                progressEpochs = new DataAnalyzer(mContext).updateProgressData(progressEpochs);

                List<ReignCloudEpoch> epochs = ReignCloudEpoch.progressToEpochs(progressEpochs);
                syncResult = uploadEpochs(epochs, authToken, podMAC);
            } else {
                Log.d(TAG, "No epochs found - skipping cloud sync");
            }
        }
        Log.d(TAG, "--------sync end--------");
        return syncResult;
    }

    protected void onPostExecute(UploadEpochsAsyncTask.EpochSyncResult syncResult) {
        // Zero means no chunk was accepted, so no sync record is written; after a partial upload
        // the record still marks the end of the last accepted chunk.
        if (syncResult.lastSyncedEpoch > 0) {
            DataServiceLayer.addCloudSync(mContext, DateTime.now(), new DateTime(syncResult.lastSyncedEpoch));
        }
    }

    private UploadEpochsAsyncTask.EpochSyncResult uploadEpochs(List<ReignCloudEpoch> epochs, String authToken, String podMAC) {
        UploadEpochsAsyncTask.EpochSyncResult syncResult = new EpochSyncResult();
        Log.d(TAG, "uploading Epochs: " + epochs.size());
        JaybirdAPIClient jaybirdAPI = new JaybirdAPIClient(user);
        try {
            int startIndex = 0;
            while (startIndex < epochs.size()) {
                int endIndex = startIndex + NUM_EPOCHS_PER_REQUEST;
                // Caps the last slice: for 12,345 epochs the slices are 0–5000, 5000–10000 and
                // 10000–12345.
                if (endIndex > epochs.size()) endIndex = epochs.size();
                Log.d(TAG, "first Epoch to sync: " + new DateTime(epochs.get(startIndex).getTime() * 1000L).toString("MM-dd-YYYY hh:mm:ss aa"));
                APIErrorType apiErrorType = jaybirdAPI.uploadEpochs(authToken, podMAC, epochs.subList(startIndex, endIndex));
                if (apiErrorType == APIErrorType.NONE) {
                    // Epoch times are whole seconds; multiplying by the long 1000L gives
                    // milliseconds without int overflow. The value advances after every accepted
                    // chunk, so in the example above it ends as the time of epoch 12344.
                    syncResult.lastSyncedEpoch = epochs.get(endIndex - 1).getTime() * 1000L;
                    Log.d(TAG, "lastSyncedEpoch: " + new DateTime(syncResult.lastSyncedEpoch).toString("MM-dd-YYYY hh:mm:ss aa"));
                    syncResult.syncSuccess = true;
                }
                else {
                    // A missing pod triggers device registration, but the loop still stops, so
                    // this run does not resend the failed chunk.
                    if (apiErrorType == APIErrorType.MISSING_POD) {
                        Log.d(TAG, "Missing pod - registering paired device with server");
                        CloudHelper.registerPairedDeviceWithServer(mContext);
                    }
                    Log.d(TAG, "upload error - stopping upload");
                    syncResult.syncSuccess = false;
                    break;
                }
                startIndex += NUM_EPOCHS_PER_REQUEST;
            }
        } catch (Exception e) {
            syncResult.syncSuccess = false;
            e.printStackTrace();
        }

        return syncResult;
    }
}
