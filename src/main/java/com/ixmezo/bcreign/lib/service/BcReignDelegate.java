package com.ixmezo.bcreign.lib.service;

import com.ixmezo.bcreign.lib.enums.BootMode;
import com.ixmezo.bcreign.lib.enums.OtauStatus;
import com.ixmezo.bcreign.lib.enums.ReignState;
import com.ixmezo.bcreign.lib.model.HrData;
import com.ixmezo.bcreign.lib.model.StreamData;
import com.ixmezo.bcreign.lib.model.SyncData;

/**
 * Represents the call-back methods you can receive in
 * your Activities, A/V components, etc.
 */
public interface BcReignDelegate {

    /**
     * Called after a successful connection. The pod is then ready to use.
     * @param bootMode boot mode of the connected device
     * @param address of the connected device
     */
    void onReignConnected(BootMode bootMode, String address);

    /**
     * Called when no connection to a REIGN device
     * could be established.
     */
    void onReignDidNotConnect();

    /**
     * Called after a disconnect.
     * @param lastError The last Error
     * @param errorCode The status code of the last error.
     */
    void onReignDisconnected(BcReignService.Error lastError, int errorCode);

    /**
     * Called when the state is changed
     * @param newState The state we have changed to
     */
    void onReignStateChanged(ReignState newState);

    /**
     * Called when streaming data is available
     * @param streamData packet
     */
    void onReignActivityStreamDataReceived(StreamData streamData);

    /**
     * Called when heart rate streaming data is available
     * @param stream packet
     */
    void onReignHRStreamDataReceived(HrData stream);

    /**
     * Called when heart rate streaming data is detected
     * @param isWornOnWrist whether the pod is worn on the wrist
     */
    void onReignHRStreamDataDetected(boolean isWornOnWrist);

    /**
     * Called during the data sync operation to indicate
     * a new batch of data is arriving.
     * @param syncData packet
     */
    void onReignSyncDataReceived(SyncData syncData);

    /**
     * Called when acceleration data was received.
     *
     * @param x The x value
     * @param y The y value
     * @param z The z value
     */
    void onReignAccelerationDataReceived(int x, int y, int z);


    /**
     * Called when a data sync starts.
     *
     * @param epochLengthInSec The estimated length of an epoch in seconds
     * @param num_eras The estimated number of eras to be transmitted
     */
    void onReignSyncStarted(double epochLengthInSec, int num_eras);

    /**
     * Called after a series of activities have been received to
     * indicate the current progress of the sync in comparison
     * to the estimation above
     * @param current_activity progress value.
     */
    void onReignSyncActivityProgress(int current_activity);

    /**
     * Called when the data sync has finished.
     */
    void onReignSyncFinished();

    /**
     * Called when the battery level has been updated
     * @param percent_full as a percentage
     */
    void onReignBatteryLevelUpdated(int percent_full);

    /**
     * Called when the firmware version of the pod has been received.
     * @param version firmware version
     */
    void onReignFwVersionReceived(BcReignService.Version version);

    /**
     * Called when the LED configuration has been received.
     *
     * @param ledConfiguration received from pod
     */
    void onLedConfigurationReceived(BcReignService.LedConfiguration ledConfiguration);

    /**
     * Called when the BcReign service has detected that
     * the current bonding of the remote device is incorrect.
     */
    void onReignWrongBondingDetected();

    /**
     * Called when the pairing state changes (see {@link BcReignService#initiatePairing()})
     * @param state current state of the pairing procedure
     * @param currentIndex current number of the pairing tries
     */
    void onReignDidUpdatePairingState(BcReignService.PairingState state, int currentIndex);

    /**
     * Called when the swimming detection flag has been received
     * @param isSwimmingDetecionEnabled current state of swim detection
     */
    void onSwimmingDetectionFlagReceived(boolean isSwimmingDetecionEnabled);

    /**
     * Receives progress and status of the OTAU
     */
    void onOtauStatusChanged(OtauStatus.State state, int progress, OtauStatus.Error error);
}
