/*
 * A base delegate for BcReignService callbacks that turns pod events into app-wide broadcasts,
 * sent through the Context given at construction. Many callbacks only log or have empty bodies for
 * subclasses to override. Connection, disconnection, not-found, bonding and battery events each
 * send a broadcast from Broadcasts. Disconnects are sorted by error and code into a generic error
 * broadcast plus a more specific one. Subclasses must implement onReignIsStuck, which is called
 * once battery updates pass a fixed count.
 */
package com.quarinia.reign.communications;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixmezo.bcreign.lib.enums.BootMode;
import com.ixmezo.bcreign.lib.enums.OtauStatus;
import com.ixmezo.bcreign.lib.enums.ReignState;
import com.ixmezo.bcreign.lib.model.HrData;
import com.ixmezo.bcreign.lib.model.StreamData;
import com.ixmezo.bcreign.lib.model.SyncData;
import com.ixmezo.bcreign.lib.service.BcReignDelegate;
import com.ixmezo.bcreign.lib.service.BcReignService;
import com.quarinia.reign.helpers.GAHelper;
import com.quarinia.reign.helpers.LogHelper;

public abstract class ReignBluetoothObserver implements BcReignDelegate {

    private static final String TAG = ReignBluetoothObserver.class.getSimpleName();

    /**
     * Used for every broadcast and passed to the logging and analytics helpers.
     */
    private Context mContext;

    // Counts battery updates received; too many of them means the pod may be stuck.
    private int mNumberOfBatteryUpdates = 0;

    public boolean pendingOperation = false;

    public ReignBluetoothObserver(Context c) {
        mContext = c;
    }

    /**
     * Empty by default; subclasses override it to react.
     */
    public void podInUnhandledState() {

    }

    /**
     * Called by ReignActivityGoalBluetoothServiceConnection when it finds the pod already idle at
     * bind time; empty unless overridden.
     */
    public void onReignAlreadyConnectedAndIdle() {

    }

    /**
     * Any failure of the service's initialize() is reported as BLUETOOTH_DISABLED.
     */
    public void onInitializationError() {
        mContext.sendBroadcast(new Intent(Broadcasts.BLUETOOTH_DISABLED));
    }

    public void onReignNotPaired() {
        mContext.sendBroadcast(new Intent(Broadcasts.NO_REIGN_PAIRED));
    }

    @Override
    public void onReignStateChanged(ReignState state) {
        Log.d(TAG, "onReignStateChanged() called with: reignState = [" + state + "]");
    }

    @Override
    public void onReignConnected(BootMode bootMode, String s) {
        Log.d(TAG, "onReignConnected() called with: bootMode = [" + bootMode + "], s = [" + s + "]");
        Intent connectedIntent = new Intent();
        connectedIntent.setAction(Broadcasts.REIGN_CONNECTED_EVENT);
        mContext.sendBroadcast(connectedIntent);
    }

    @Override
    public void onReignAccelerationDataReceived(int x, int y, int z) {

    }

    @Override
    public void onReignDidNotConnect() {
        Log.d(TAG, "BcReign didn't connect. Check pod is in range and advertising.");
        mContext.sendBroadcast(new Intent(Broadcasts.REIGN_NOT_FOUND));
    }

    @Override
    public void onReignDisconnected(BcReignService.Error error, int errorCode) {
        Log.d(TAG, "onReignDisconnected() called with: error = [" + error + "], errorCode = [" + errorCode + "]");

        // Error codes handled here: 5 = wrong bonding state, 15 = encryption error

        if (error != null && error != BcReignService.Error.NO_ERROR) {

            // A real error is logged remotely and to analytics and announced by the generic
            // disconnect-error broadcast. Only then is it passed to handleError for a more
            // specific broadcast.
            LogHelper.sendLogglyData(mContext, "Reign Disconnected with error - " + errorCode + " " + error.name());
            GAHelper.sendEventHit(mContext, "sync", "disconnect", "Error Code: " + errorCode);

            mContext.sendBroadcast(new Intent(Broadcasts.REIGN_DISCONNECT_ERROR_EVENT));
            handleError(error, errorCode);

        } else if( errorCode == 15) {
            // Reached when the error is null or NO_ERROR but the code is 15. It is treated as
            // ENCRYPTION_ERROR, so receivers get REIGN_DISCONNECT_ERROR_EVENT followed by
            // WRONG_BONDING_STATE.
            Log.d(TAG, "onReignDisconnected() called encryption errorCode and null error");
            LogHelper.sendLogglyData(mContext, "Reign Disconnected with encryption error");
            GAHelper.sendEventHit(mContext, "sync", "disconnect", "Error Code: " + errorCode);

            mContext.sendBroadcast(new Intent(Broadcasts.REIGN_DISCONNECT_ERROR_EVENT));
            handleError(BcReignService.Error.ENCRYPTION_ERROR, 15);
        } else {
            // Every other case counts as a normal disconnect, for example NO_ERROR with code 0, or
            // a null error with code 5.
            mContext.sendBroadcast(new Intent(Broadcasts.REIGN_DISCONNECTED_EVENT));
        }
    }

    private void handleError(BcReignService.Error error, int errorCode) {
        // Both callers pass a non-null error: the first branch checks for it and the second passes
        // a constant.
        Log.d(TAG, "OnReignDisconnected Error: " + error.toString() + " , code: " + errorCode);
        switch (error) {
            case UNKNOWN_ERROR:
                // For UNKNOWN_ERROR, only code 5 adds WRONG_BONDING_STATE; other codes leave just
                // the generic error broadcast.
                switch (errorCode) {
                    case 5:
                        // wrong bonding state
                        mContext.sendBroadcast(new Intent(Broadcasts.WRONG_BONDING_STATE));
                        break;
                }
                break;
            case ENCRYPTION_ERROR:
                mContext.sendBroadcast(new Intent(Broadcasts.WRONG_BONDING_STATE));
                break;
            case CONNECTION_TIMEOUT:
                mContext.sendBroadcast(new Intent(Broadcasts.CONNECTION_TIMEOUT));
                break;
            case NO_ERROR:
                break;
            default:
                break;
        }
    }

    @Override
    public void onReignFwVersionReceived(BcReignService.Version version) {
        Log.d(TAG, "onReignFwVersionReceived() called with: version = [" + version + "]");
    }

    @Override
    public void onReignSyncStarted(double epochLengthInSec, int eras) {

    }

    @Override
    public void onReignSyncFinished() {

    }

    @Override
    public void onReignSyncActivityProgress(int progress) {

    }

    @Override
    public void onReignSyncDataReceived(SyncData syncData) {

    }

    @Override
    public void onOtauStatusChanged(OtauStatus.State state, int i, OtauStatus.Error error) {

    }

    @Override
    public void onReignHRStreamDataDetected(boolean b) {

    }

    @Override
    public void onReignActivityStreamDataReceived(StreamData streamData) {

    }

    @Override
    public void onReignHRStreamDataReceived(HrData hrData) {

    }

    @Override
    public void onSwimmingDetectionFlagReceived(boolean swimmingEnabled) {

    }

    @Override
    public void onLedConfigurationReceived(BcReignService.LedConfiguration ledConfiguration) {
        Log.d(TAG, "onLedConfigurationReceived() called with: ledConfiguration = [" + ledConfiguration + "]");
    }

    @Override
    public void onReignBatteryLevelUpdated(int batteryLevel) {
        Log.d(TAG, "onReignBatteryLevelUpdated() called with: batteryLevel = [" + batteryLevel + "]");
        // The level is broadcast before the stuck check, so receivers get every reading, including
        // the ones that trigger onReignIsStuck.
        Intent batteryIntent = new Intent();
        batteryIntent.setAction(Broadcasts.BATTERY_LEVEL);
        batteryIntent.putExtra(Broadcasts.BATTERY_LEVEL, batteryLevel);
        mContext.sendBroadcast(batteryIntent);

        // The post-increment compares the old count, so updates 1 to 11 pass (old values 0 to 10)
        // and the 12th, with old value 11, is the first to call onReignIsStuck. The counter is
        // never reset, so every later update calls it again.
        if (mNumberOfBatteryUpdates++ > 10) {
            Log.w(TAG, "onReignBatteryLevelUpdated: Too many battery updates received, pod may be stuck.");

            // subclasses decide how to recover from a stuck pod
            onReignIsStuck();
        }
    }

    /**
     * Every subclass must supply this; the battery handler calls it once updates pass the
     * threshold.
     */
    abstract public void onReignIsStuck();

    @Override
    public void onReignDidUpdatePairingState(BcReignService.PairingState pairingState, int i) {
        Log.d(TAG, "onReignDidUpdatePairingState() called with: pairingState = [" + pairingState + "], i = [" + i + "]");
    }

    @Override
    public void onReignWrongBondingDetected() {
        Log.d(TAG, "BcReign could not bond. Check the pod is not already bonded, remove bonding and try to pair again.");
        // Sends the same broadcast as the code-5 and encryption disconnect paths, so receivers
        // handle every bonding failure the same way.
        mContext.sendBroadcast(new Intent(Broadcasts.WRONG_BONDING_STATE));
    }
}
