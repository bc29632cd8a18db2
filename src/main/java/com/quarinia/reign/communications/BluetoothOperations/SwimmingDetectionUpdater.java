/*
 * Reads the pod's swimming detection flag and, when asked, writes a new value first, blocking the
 * caller until the pod answers, the link ends or fails, or TIMEOUT seconds pass. The public
 * methods set mModify and mSwimmingSetting and then call startConnection, which binds the hardware
 * service with a SwimmingObserver and waits on a fresh latch. Once the pod is connected, whether
 * just now or already idle, the observer calls requestOrSetFlag. The flag the pod reports is
 * broadcast under SWIMMING_DETECTION. Each call builds a new latch and a new service connection.
 */
package com.quarinia.reign.communications.BluetoothOperations;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixmezo.bcreign.lib.enums.BootMode;
import com.ixmezo.bcreign.lib.service.BcReignService;
import com.ixmezo.bcreign.lib.service.HardwareBcReignService;
import com.quarinia.reign.communications.ReignBluetoothObserver;
import com.quarinia.reign.communications.ReignBluetoothServiceConnection;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Connects to a pod to read the swimming detection setting, optionally changing it first, and
 * broadcasts the setting reported by the pod.
 */
@SuppressWarnings("unused")
public class SwimmingDetectionUpdater {
    private static final String TAG = "SwimmingDetectionUpdater";

    private ReignBluetoothServiceConnection mBluetoothServiceConnection;

    private Context mContext;

    private boolean mModify = false;

    private boolean mSwimmingSetting;

    private CountDownLatch mLatch;

    // how long to wait for the pod to answer
    public static final int TIMEOUT = 60; // in seconds

    // Identifier for swimming detection results so we can send disbatch broadcasts for other
    // parts of the app that need to know.
    public static final String SWIMMING_DETECTION = "swimming_detection";

    @SuppressWarnings("WeakerAccess")
    public SwimmingDetectionUpdater(Context context) {
        mContext = context;
    }

    public void requestSetting() {
        mModify = false;
        startConnection();
    }

    public void updateSetting(boolean setting) {
        mModify = true;
        mSwimmingSetting = setting;
        startConnection();
    }

    private void startConnection() {
        // The latch is created before binding so that any observer callback can release it; await
        // returns after one countdown or after TIMEOUT seconds, and the caller cannot tell which.
        mLatch = new CountDownLatch(1);
        mBluetoothServiceConnection = new ReignBluetoothServiceConnection(new SwimmingObserver(mContext));
        mContext.bindService(new Intent(mContext, HardwareBcReignService.class), mBluetoothServiceConnection, Context.BIND_AUTO_CREATE);

        try {
            mLatch.await(TIMEOUT, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // An interrupt is only printed, and the method returns as if the wait had ended.
            e.printStackTrace();
        }
    }

    private void requestOrSetFlag() {
        // A write is always followed by a read, so the broadcast carries the value the pod reports
        // back, not the value passed in.
        if (mModify) {
            mBluetoothServiceConnection.setSwimmingDetectionSetting(mSwimmingSetting);
        }
        mBluetoothServiceConnection.requestSwimmingDetectionSetting();
    }

    private class SwimmingObserver extends ReignBluetoothObserver {
        /**
         * Pass in the context
         *
         * @param context Use Application Context
         */
        public SwimmingObserver(Context context) {
            super(context);
        }

        @Override
        public void onReignConnected(BootMode bootMode, String address) {
            super.onReignConnected(bootMode, address);
            requestOrSetFlag();
        }

        @Override
        public void onReignAlreadyConnectedAndIdle() {
            super.onReignAlreadyConnectedAndIdle();
            requestOrSetFlag();
        }

        @Override
        public void onSwimmingDetectionFlagReceived(boolean b) {
            super.onSwimmingDetectionFlagReceived(b);
            Log.d(TAG, "onSwimmingDetectionFlagReceived() called with: b = [" + b + "]");
            Intent i = new Intent("com.quarinia.reign.swimming_detection_result");
            i.putExtra(SWIMMING_DETECTION, b);
            mContext.sendBroadcast(i);

            // The waiting caller is released only after the result broadcast has been sent.
            mLatch.countDown();
        }

        @Override
        public void onReignIsStuck() {
            // The latch is not counted down here; the caller is released only once
            // onReignDisconnected runs.
            mBluetoothServiceConnection.disconnect();
        }

        @Override
        public void onReignDisconnected(BcReignService.Error error, int i) {
            super.onReignDisconnected(error, i);
            Log.d(TAG, "onReignDisconnected() called with: error = [" + error + "], i = [" + i + "]");
            // pendingOperation comes from the base observer; when it is set, the code reconnects
            // instead of releasing the latch, and the caller keeps waiting for a later callback or
            // the timeout.
            if(pendingOperation) {
                mBluetoothServiceConnection.scanAndConnect();
                pendingOperation = false;
            } else {
                mLatch.countDown();
            }
        }

        @Override
        public void onInitializationError() {
            super.onInitializationError();
            mLatch.countDown();
        }

        @Override
        public void onReignDidNotConnect() {
            super.onReignDidNotConnect();
            mLatch.countDown();
        }

        @Override
        public void podInUnhandledState() {
            super.podInUnhandledState();
            mLatch.countDown();
        }

        @Override
        public void onReignNotPaired() {
            super.onReignNotPaired();
            mLatch.countDown();
        }
    }
}
