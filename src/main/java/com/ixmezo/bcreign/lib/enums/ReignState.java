package com.ixmezo.bcreign.lib.enums;

/**
 * All the possible states for the library, whether the service is running or not
 */
public enum ReignState {
    REIGN_STATE_NOT_CONNECTED,
    REIGN_STATE_CONNECTING, // Currently waiting for the pod to connect
    REIGN_STATE_IDLE, // Connected to a pod but no synchronization or streaming
    REIGN_STATE_DATA_SYNC, // Data synchronization in progress
    REIGN_STATE_ACCELEROMETER,
    REIGN_STATE_HEART_RATE,
    REIGN_STATE_DISCONNECTING,

   // OTAU States
    REIGN_STATE_OTA_CHECKSUM,
    REIGN_STATE_READ_CSKEYS,
    REIGN_STATE_OTA_RECONNECTING,
    REIGN_STATE_OTA_BONDING,
    REIGN_STATE_OTA_BOOTLOADER_VERSION,
    REIGN_STATE_OTA_IDLE,
    REIGN_STATE_OTA_IN_PROGRESS,
    REIGN_STATE_OTA_COMPLETED,
    REIGN_STATE_OTA_RECOVERY_PHASE_1_END,
    REIGN_STATE_OTA_RECOVERY_PHASE_2_END;

    /**
     * Relies on the OTAU states being declared contiguously from OTA_CHECKSUM to
     * OTA_RECOVERY_PHASE_2_END, READ_CSKEYS included. A new OTAU state must be declared inside
     * that range.
     */
    public boolean isOtauState(){
        return (this.ordinal() >= REIGN_STATE_OTA_CHECKSUM.ordinal() && this.ordinal() <= REIGN_STATE_OTA_RECOVERY_PHASE_2_END.ordinal());
    }
}
