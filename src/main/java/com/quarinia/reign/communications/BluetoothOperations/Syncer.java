/*
 * Pulls fitness data from the pod and stores it, blocking the caller of sync() on a latch for up
 * to TIMEOUT seconds. Once the pod connects, SyncObserver sets the pod clock and starts the sync.
 * Each era that arrives becomes Progress points and a Strides record. Era data is parsed on one
 * HandlerThread and buffered, then written through DataServiceLayer once every announced era is
 * in, or when the pod disconnects or gets stuck. Counters, epoch length and buffers are changed
 * only inside runnables posted to mHandler, so they run one at a time in the order they were
 * posted. The latch is released on disconnect (unless an operation is pending), on a failed
 * connection, on an unpaired pod, on an initialization error and on an unhandled pod state.
 */
package com.quarinia.reign.communications.BluetoothOperations;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import com.ixmezo.bcreign.lib.enums.BootMode;
import com.ixmezo.bcreign.lib.model.SyncData;
import com.ixmezo.bcreign.lib.service.BcReignService;
import com.ixmezo.bcreign.lib.service.HardwareBcReignService;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.quarinia.reign.communications.ReignBluetoothObserver;
import com.quarinia.reign.communications.ReignBluetoothServiceConnection;
import com.quarinia.reign.data.db.DataServiceLayer;
import com.quarinia.reign.data.models.Progress;
import com.quarinia.reign.data.models.Strides;
import com.quarinia.reign.enums.ActivityType;
import com.quarinia.reign.helpers.GAHelper;
import com.quarinia.reign.helpers.LogHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

/**
 * Syncs fitness data from the pod and saves the data through the {@link DataServiceLayer}.
 */

@SuppressWarnings("unused")
public class Syncer {
    private static final String TAG = "Syncer";
    private ReignBluetoothServiceConnection mBluetoothServiceConnection;
    private Context mContext;

    /**
     * Every parse and save is posted here, which keeps them in order on the single background
     * thread started in the constructor.
     */
    private final Handler mHandler;

    /**
     * numberOfErasTotal is the era count announced at sync start, numberOfErasPendingSave counts
     * eras received since the last save, and estimatedEpochLength is in seconds.
     */
    private int numberOfErasTotal = 0;
    private int numberOfErasPendingSave = 0;
    private double estimatedEpochLength = 0;

    /**
     * Filled one era at a time and emptied by saveSyncData, whether or not anything was written.
     */
    private List<Progress> progressToSave = new ArrayList<>();
    private List<Strides> stridesToSave = new ArrayList<>();


    public static final String SAVE_DATA_THREAD = "SaveDataThread";

    private CountDownLatch mLatch;

    // how long to wait for the sync to complete
    public static final int TIMEOUT = 120; // in seconds

    @SuppressWarnings({"WeakerAccess", "unused"})
    public Syncer(Context context) {
        mContext = context;

        // start thread on which to parse data
        HandlerThread handlerThread = new HandlerThread(SAVE_DATA_THREAD);
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
    }


    /**
     * Starts a sync, make sure to call any other data operations you want to perform first
     * as it will block until the sync is complete or TIMEOUT passes.
     */
    public void sync() {
        Log.d(TAG, "sync() called with: " + "");
        mLatch = new CountDownLatch(1);
        mBluetoothServiceConnection = new ReignBluetoothServiceConnection(new SyncObserver(mContext));
        mContext.bindService(new Intent(mContext, HardwareBcReignService.class), mBluetoothServiceConnection, Context.BIND_AUTO_CREATE);
        try {
            mLatch.await(TIMEOUT, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void startSync() {
        // The pod clock is set to the phone's current time just before the sync request.
        mBluetoothServiceConnection.setTime(new Date());
        mBluetoothServiceConnection.sync();
    }

    private void addSyncDataToList(SyncData syncData) {
        String json = new Gson().toJson(syncData);
        Log.d(TAG, "Received sync data: " + json);
        // Epoch i is stamped at era start plus round(estimatedEpochLength × i) seconds; with a 3.5
        // s epoch, i = 3 gives 10.5, which rounds to 11 s.
        DateTime eraTime = new DateTime(syncData.eraStartTime);

        List<Progress> progressPoints = new ArrayList<>();
        for (int i = 0; i < syncData.epochData.length ; i++) {
            Progress progress = new Progress();
            // The library activity enum is mapped to ActivityType by constant name; valueOf throws
            // IllegalArgumentException if there is no matching name.
            progress.setActivity(ActivityType.valueOf(syncData.epochData[i].activity.toString()).getValue()); //this enums aren't the same
            progress.setIntensity(syncData.epochData[i].intensity);
            progress.setDuration((float)estimatedEpochLength);
            progress.setDate(eraTime.plusSeconds(Math.round((float) estimatedEpochLength * i)));
            progress.setFlags(syncData.eraFlags);
            progressPoints.add(progress);
        }

        // Check if this era was already saved.
        int halfEraDuration = Math.round((float)(151 / 2));
        List<Strides> existingStrides = DataServiceLayer.loadStrides(mContext, eraTime.minusSeconds(halfEraDuration), eraTime.plusSeconds(halfEraDuration));

        // The era's progress points and strides are buffered only if no Strides record is already
        // stored in that window; otherwise the whole era is dropped and a warning is logged.
        if (existingStrides.size() == 0) {
            progressToSave.addAll(progressPoints);

            Strides newStrides = new Strides(new DateTime(syncData.eraStartTime), syncData.strideData.walkingSteps, syncData.strideData.runningStrides);
            stridesToSave.add(newStrides);
        } else {
            String warningMessage = "Skipping data that was already received previously from pod.";
            Crashlytics.log(Log.WARN, TAG, warningMessage);
            GAHelper.sendEventHit(mContext, "warning", "data_analysis", warningMessage);
        }
    }

    private void saveSyncData() {
        // Progress points are buffered only together with strides, so an empty strides list means
        // nothing to write; no completion broadcast is sent, but the state is still reset.
        if (stridesToSave.size() > 0) {
            DataServiceLayer.saveProgress(mContext, progressToSave);
            DataServiceLayer.saveStridesList(mContext, stridesToSave);

            Log.d(TAG, "Saving data from sync, " + numberOfErasPendingSave + " eras saved.");
            mContext.sendBroadcast(new Intent("com.quarinia.reign.reign_sync_complete"));
        }

        // The reset lets a later sync start clean, and means a save that follows one already done
        // finds empty lists and writes nothing.
        numberOfErasTotal = 0;
        numberOfErasPendingSave = 0;

        progressToSave.clear();
        stridesToSave.clear();
        estimatedEpochLength = 0;
    }

    private class SyncObserver extends ReignBluetoothObserver {
        public SyncObserver(Context context) {
            super(context);
        }

        @Override
        public void onReignConnected(BootMode bootMode, String address) {
            super.onReignConnected(bootMode, address);
            startSync();
        }

        @Override
        public void onReignAlreadyConnectedAndIdle() {
            super.onReignAlreadyConnectedAndIdle();
            startSync();
        }

        @Override
        public void onReignDisconnected(BcReignService.Error error, int errorCode) {
            super.onReignDisconnected(error, errorCode);
            // The save is queued behind any era runnables already posted, so eras received before
            // the disconnect are included.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Reign disconnected, saving: " + numberOfErasPendingSave + "/" + numberOfErasTotal + " eras");
                    saveSyncData();
                }
            });
            if(pendingOperation) {
                mBluetoothServiceConnection.scanAndConnect();
                pendingOperation = false;
            } else {
                mLatch.countDown();
            }
        }

        @Override
        public void onReignDidNotConnect() {
            super.onReignDidNotConnect();
            mLatch.countDown();
        }

        @Override
        public void onReignSyncStarted(final double epochLengthInSec, final int eras) {
            Log.d(TAG, "Number of eras: " + eras);
            Log.d(TAG, "estimatedEpochLengthInSec: " + epochLengthInSec);
            if (epochLengthInSec == 0) {
                Log.w(TAG, "onReignSyncStarted: epoch length of 0");
                LogHelper.sendLogglyData(mContext, "onReignSyncStarted - epoch duration 0");
            }

            // Storing these on the worker thread orders them ahead of the era runnables posted
            // after them; a zero-era sync only broadcasts that there is no data.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    numberOfErasTotal = eras;
                    estimatedEpochLength = epochLengthInSec;

                    if (numberOfErasTotal == 0) {
                        mContext.sendBroadcast(new Intent("com.quarinia.reign.sync_complete_no_data"));
                    }
                }
            });
        }

        @Override
        public void onReignSyncDataReceived(final SyncData syncData) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                    addSyncDataToList(syncData);

                    numberOfErasPendingSave++;

                    // The write happens when the count reaches the total; with 4 eras, the fourth
                    // one saves all four. If the total is still 0, each era is saved as soon as it
                    // arrives.
                    if (numberOfErasPendingSave >= numberOfErasTotal) {
                        saveSyncData();
                    }
                }
            });
        }

        @Override
        public void onReignSyncActivityProgress(int i) {
            super.onReignSyncActivityProgress(i);
            Log.d(TAG, "Sync progress: " + i);

            // Only multiples of 10 (0, 10, 20, …) are broadcast; other values are only logged.
            if (i % 10 == 0) {
                Intent intent = new Intent();
                intent.setAction("com.quarinia.reign.sync_progress");
                intent.putExtra("com.quarinia.reign.sync_progress", i);
                mContext.sendBroadcast(intent);
            }
        }

        @Override
        public void onReignIsStuck() {
            Log.d(TAG, "Reign stuck in bad state, disconnecting");
            // Buffered eras are saved before the disconnect, whose own save then finds the lists
            // empty.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    saveSyncData();
                }
            });
            mBluetoothServiceConnection.disconnect();
        }

        @Override
        public void onReignSyncFinished() {
            super.onReignSyncFinished();
            // Saving and releasing the latch are left to onReignDisconnected.
            mBluetoothServiceConnection.disconnect();
        }

        @Override
        public void onInitializationError() {
            super.onInitializationError();
            mLatch.countDown();
        }

        @Override
        public void podInUnhandledState() {
            super.podInUnhandledState();
            // Of the failure callbacks, only this one also sends the no-data broadcast.
            mContext.sendBroadcast(new Intent("com.quarinia.reign.sync_complete_no_data"));
            mLatch.countDown();
        }

        @Override
        public void onReignNotPaired() {
            super.onReignNotPaired();
            mLatch.countDown();
        }
    }
}
