/*
 * Groups two enums for over-the-air update reporting: State names the stages of an update, and
 * Error pairs each failure with a numeric code and a user-facing message that says how to recover.
 */
package com.ixmezo.bcreign.lib.enums;

/**
 * Contains the OTAU Status class to represent the OTAU state and the OTAU Errors to represent the possible errors.
 */
public class OtauStatus {
    /**
     * Eight stages, with OTAU_STATE_FAILED, OTAU_STATE_RESETING and OTAU_STATE_RECOVERY_COMPLETE
     * placed after the normal sequence.
     */
    public enum State {
        OTAU_STATE_IDLE,
        OTAU_STATE_STARTING,
        OTAU_STATE_IN_PROGRESS,
        OTAU_STATE_COMPLETE,
        OTAU_STATE_PAIRING,

        OTAU_STATE_FAILED,
        OTAU_STATE_RESETING,
        OTAU_STATE_RECOVERY_COMPLETE
        }

    /**
     * The numeric code is not the ordinal: NO_ERROR is declared last, so its ordinal is 12 while
     * its code is 0, and IMAGE_CHECKSUM_MISMATCH has ordinal 0 but code 1, so lookups by code must
     * use getCode.
     */
    public enum Error {
        IMAGE_CHECKSUM_MISMATCH(1, "Provided image checksum doesn't match the calculated one. Download files again, reconnect and restart OTAU."),
        KEYS_CHECKSUM_MISMATCH(2, "Provided key file checksum doesn't match the calculated one. Download files again, reconnect and restart OTAU."),
        /**
         * Messages for bonding errors (codes 3 and 10) ask for the pod to be repaired, file errors
         * ask for a fresh download, and the rest ask for a reconnect and restart.
         */
        DEVICE_DATA_BONDING_NEEDED(3, "Couldn't read device data because device isn't bonded. Need to repair the pod before reconnecting and starting the OTAU again."),
        DEVICE_DATA_TIMEOUT(4, "Couldn't read device data. Try to reconnect and restart OTAU again."),
        OTAU_PARAMETERS_NOT_PREPARED(5, "Couldn't start OTAU because the parameters are not prepared. Try to reconnect and restart OTAU again."),
        DEVICE_DATA_UNAVAILABLE(6, "Device data not found. Try to reconnect and restart OTAU again. "),
        RECONNECTION_TIMEOUT(7, "Couldn't reconnect to the pod after rebooting to OTAU mode. Try to reconnect and restart OTAU."),
        BOOTLOADER_VERSION_TIMEOUT(8, "Couldn't read the bootloader version on the pod. Try to reconnect and restart OTAU."),
        PAIRING_FAILED(9, "Couldn't start bond to the pod in OTAU mode. Make sure the user does not reject the pairing request, try to reconnect and restart OTAU again."),
        BONDING_FAILED(10, "Pod is bonded but rejected the link key. Need to repair the pod before reconnecting and starting OTAU again."),
        INVALID_IMAGE(11, "Invalid FW image file. Download files again, reconnect and restart OTAU."),
        INVALID_KEYFILE(12, "Invalid keys file. Download files again, reconnect and restart OTAU."),
        NO_ERROR(0, "No error.");

        /**
         * Assigned only in the constructor.
         */
        private int code;
        private String message;

        Error(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        /**
         * Codes run 1 to 12 for failures and 0 for NO_ERROR; none repeat.
         */
        public int getCode() {
            return code;
        }
    }
}
