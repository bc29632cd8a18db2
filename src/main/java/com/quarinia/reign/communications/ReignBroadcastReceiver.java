/*
 * Dispatches app broadcasts by their action string. Pod-related actions (sync, Go Zone test, goal
 * update, firmware version, swimming detection read or set) are each re-sent as an Intent to
 * BluetoothOperationService with a "bluetooth_operation_type" and any needed extras. Data actions
 * chain background work: sync-complete and cloud-download-complete both start DataAnalysisService,
 * analysis-complete starts an epoch upload when a network is available, and download-epochs starts
 * DownloadCloudDataService. The context received in onReceive is kept in a field that every
 * handler uses.
 */
package com.quarinia.reign.communications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.quarinia.reign.api.asyncTasks.UploadEpochsAsyncTask;
import com.quarinia.reign.communications.BluetoothOperations.BluetoothOperation;
import com.quarinia.reign.communications.BluetoothOperations.BluetoothOperationService;
import com.quarinia.reign.communications.BluetoothOperations.HeartRateStreamRunnerBase;
import com.quarinia.reign.data.analysis.DataAnalysisService;
import com.quarinia.reign.data.api.DownloadCloudDataService;
import com.quarinia.reign.data.db.DataServiceLayer;
import com.quarinia.reign.data.models.SyncTime;
import com.quarinia.reign.helpers.NetworkHelper;

import org.joda.time.DateTime;

/**
 * reign broadcast receiver
 */
public class ReignBroadcastReceiver extends BroadcastReceiver {
    public static final String TAG = ReignBroadcastReceiver.class.getSimpleName();

    /**
     * Overwritten on each broadcast. Handlers read it synchronously within the same onReceive
     * call.
     */
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        // set private context in class
        mContext = context;

        // handle action
        switch (intent.getAction()) {
            case "com.quarinia.reign.reign_sync_complete" :
                onSyncComplete();
                break;

            case "com.quarinia.reign.reign_cloud_download_epochs_complete" :
                onReignCloudDownloadEpochsComplete();
                break;

            case "com.quarinia.reign.data_analysis_complete" :
                onAnalysisComplete();
                break;

            case "com.quarinia.reign.download_epochs" :
                onDownloadEpochs();
                break;

            case "com.quarinia.reign.update_band_goal":
                // A missing extra becomes 0, and 0 is forwarded to the service like any other
                // goal.
                int activityGoal = intent.getIntExtra("activity_goal", 0);
                int tomorrowActivityGoal = intent.getIntExtra("tomorrow_activity_goal", 0);
                onUpdateBandGoal(activityGoal,tomorrowActivityGoal);
                break;

            case "com.quarinia.reign.initiate_sync":
                onInitiateSync();
                break;

            case "com.quarinia.reign.initiate_go_zone_test":
                // A missing extra yields null, which is cast and forwarded as is.
                HeartRateStreamRunnerBase.TestType testType = (HeartRateStreamRunnerBase.TestType)intent.getSerializableExtra("go_zone_test_type");
                onInitiateGoZone(testType);
                break;

            case "com.quarinia.reign.request_firmware_version":
                onRequestFirmwareVersion();
                break;

            case "com.quarinia.reign.request_swimming_detection" :
                onRequestSwimmingDetection();
                break;

            case "com.quarinia.reign.set_swimming_detection" :
                // A missing extra means false, so swimming detection is switched off.
                boolean swimmingDetection = intent.getBooleanExtra( "swimming_detection", false );
                onSetSwimmingDetection( swimmingDetection );
                break;
        }
    }

    private void onSetSwimmingDetection(boolean swimmingDetectionSetting) {
        //  send bluetooth operation intent
        Intent setGoalIntent = new Intent(mContext,BluetoothOperationService.class);
        // Uses the same operation type as onRequestSwimmingDetection; the two Intents differ only
        // by this boolean extra.
        setGoalIntent.putExtra("bluetooth_operation_type", BluetoothOperation.SWIMMING_DETECTION);
        setGoalIntent.putExtra("swimming_detection", swimmingDetectionSetting);
        mContext.startService(setGoalIntent);
    }

    /**
     * Carries no swimming_detection extra, which is the only thing separating it from a set
     * request.
     */
    private void onRequestSwimmingDetection() {
        Intent setGoalIntent = new Intent(mContext,BluetoothOperationService.class);
        setGoalIntent.putExtra("bluetooth_operation_type", BluetoothOperation.SWIMMING_DETECTION);
        mContext.startService(setGoalIntent);
    }

    private void onRequestFirmwareVersion() {
        Intent setGoalIntent = new Intent(mContext,BluetoothOperationService.class);
        setGoalIntent.putExtra("bluetooth_operation_type", BluetoothOperation.REQUEST_FIRMWARE_VERSION);
        mContext.startService(setGoalIntent);
    }

    private void onInitiateGoZone(HeartRateStreamRunnerBase.TestType testType) {
        Intent setGoalIntent = new Intent(mContext,BluetoothOperationService.class);
        setGoalIntent.putExtra("bluetooth_operation_type", BluetoothOperation.GO_ZONE);
        // The test type goes through under the same key it arrived with.
        setGoalIntent.putExtra("go_zone_test_type", testType);
        mContext.startService(setGoalIntent);
    }

    private void onInitiateSync() {
        //  send bluetooth operation intent
        Intent setGoalIntent = new Intent(mContext,BluetoothOperationService.class);
        // Only the operation type is sent; the sync itself runs in BluetoothOperationService.
        setGoalIntent.putExtra("bluetooth_operation_type", BluetoothOperation.SYNC);
        mContext.startService(setGoalIntent);
    }

    private void onUpdateBandGoal(int activityGoal, int tomorrowActivityGoal) {
        Log.d(TAG, "onUpdateBandGoal() called with: " + "goal = [" + activityGoal + "], tomorrowGoal = [" + tomorrowActivityGoal + "]");

        //  send bluetooth operation intent
        Intent setGoalIntent = new Intent(mContext,BluetoothOperationService.class);
        // The extra keys match the incoming broadcast, so values pass through unchanged.
        setGoalIntent.putExtra("bluetooth_operation_type", BluetoothOperation.UPDATE_GOAL);
        setGoalIntent.putExtra("activity_goal", activityGoal);
        setGoalIntent.putExtra("tomorrow_activity_goal", tomorrowActivityGoal);
        mContext.startService(setGoalIntent);
    }

    private void onReignCloudDownloadEpochsComplete() {
        Log.d(TAG, "Reign has completed downloading cloud epochs.");
        // Cloud epochs go through the same analysis step as a pod sync.
        Intent dataService = new Intent(mContext, DataAnalysisService.class);
        mContext.startService(dataService);
    }

    private void onDownloadEpochs() {
        Log.d(TAG, "onDownloadEpochs");
        mContext.startService(new Intent(mContext, DownloadCloudDataService.class));
    }

    private void onSyncComplete() {
        Log.d(TAG, "Reign sync has completed");
        Intent dataService = new Intent(mContext, DataAnalysisService.class);
        mContext.startService(dataService);

        // The time recorded is when this broadcast is handled, not when the pod finished
        // transferring.
        SyncTime syncTime = new SyncTime(DateTime.now());
        DataServiceLayer.saveSyncTime(mContext, syncTime);
    }

    private void onAnalysisComplete() {

        // With no network, nothing is uploaded and nothing is queued here; the upload happens only
        // on a later analysis-complete broadcast.
        if(NetworkHelper.isNetworkAvailable(mContext)) {
            UploadEpochsAsyncTask uploadEpochsTask = new UploadEpochsAsyncTask(mContext);
            // Runs on the shared thread pool instead of AsyncTask's default serial executor, so it
            // does not wait behind other queued tasks.
            uploadEpochsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
