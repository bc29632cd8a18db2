/*
 * Defines the Intent action strings the app uses to signal pod connection, sync, pairing,
 * heart-rate and goal events between components. Each value is the package prefix plus a distinct
 * suffix, and receivers match on the value, not on the constant name.
 */
package com.quarinia.reign.communications;

/**
 * Holds static string identifiers for the various broadcasts used within the app.
 */
public class Broadcasts {

    /**
     * Results and readings reported from the pod; BATTERY_LEVEL also serves as the extra key for
     * the level integer inside its own broadcast.
     */
    public final static String PAIRING_RESULT = "com.quarinia.reign.pairing_result";
    public final static String SWIMMING_DETECTION_RESULT = "com.quarinia.reign.swimming_detection_result";
    public final static String ANALYSIS_PROGRESS = "com.quarinia.reign.analysis_progress";
    public final static String SYNC_PROGRESS = "com.quarinia.reign.sync_progress";
    public final static String BATTERY_LEVEL = "com.quarinia.reign.battery_level";
    public final static String FIRMWARE_VERSION_RECEIVED = "com.quarinia.reign.firmware_version_received";
    public final static String DATA_UPDATED = "com.quarinia.reign.data_updated";

    public final static String REQUEST_FIRMWARE_VERSION = "com.quarinia.reign.request_firmware_version";
    public final static String REQUEST_SWIMMING_DETECTION = "com.quarinia.reign.request_swimming_detection";
    public final static String SET_SWIMMING_DETECTION = "com.quarinia.reign.set_swimming_detection";
    public final static String INITIATE_SYNC = "com.quarinia.reign.initiate_sync";
    public final static String INITIATE_PAIRING = "com.quarinia.reign.initiate_pairing";
    public final static String DATA_ANALYSIS_COMPLETE = "com.quarinia.reign.data_analysis_complete";

    /**
     * Connection and sync status events. ReignBluetoothObserver sends REIGN_CONNECTED_EVENT, both
     * disconnect events, WRONG_BONDING_STATE, CONNECTION_TIMEOUT, REIGN_NOT_FOUND, NO_REIGN_PAIRED
     * and BLUETOOTH_DISABLED.
     */
    public final static String REIGN_CONNECTED_EVENT = "com.quarinia.reign.reign_connected_event";
    /**
     * The value ends in reign_syncing rather than the full constant name, so receivers must
     * register for this exact string.
     */
    public final static String REIGN_CURRENTLY_SYNCING = "com.quarinia.reign.reign_syncing";
    public final static String REIGN_DISCONNECT_ERROR_EVENT = "com.quarinia.reign.reign_disconnect_error_event";
    public final static String REIGN_DISCONNECTED_EVENT = "com.quarinia.reign.reign_disconnected_event";
    public final static String REIGN_SYNC_COMPLETE = "com.quarinia.reign.reign_sync_complete";
    public final static String REIGN_SYNC_COMPLETE_NO_DATA = "com.quarinia.reign.sync_complete_no_data";
    public final static String CLOUD_TOKEN_EXPIRED = "com.quarinia.reign.reign_cloud_token_expired";
    public final static String WRONG_BONDING_STATE = "com.quarinia.reign.wrong_bonding_state";
    public final static String CONNECTION_TIMEOUT = "com.quarinia.reign.connection_timeout";
    public final static String REIGN_STATUS_CONNECTING = "com.quarinia.reign.status_connecting";
    public final static String REIGN_NOT_FOUND = "com.quarinia.reign.reign_not_found";
    public final static String POD_RESET = "com.quarinia.reign.pod_reset";
    public final static String NO_REIGN_PAIRED = "com.quarinia.reign.no_reign_paired";
    /**
     * Sent by ReignBluetoothObserver.onInitializationError, that is, whenever the pod service's
     * initialize() fails.
     */
    public final static String BLUETOOTH_DISABLED = "com.quarinia.reign.bluetooth_disabled";
    public final static String UPDATE_BAND_GOAL = "com.quarinia.reign.update_band_goal";
    public final static String END_GO_ZONE_TEST_ERROR = "com.quarinia.reign.end_go_zone_test_error";

    public final static String RR_DATA = "com.quarinia.reign.rr_data";
    public final static String HR_DATA = "com.quarinia.reign.hr_data";
    /**
     * The string value ends in go_zone_time_left, so receivers must filter on that value rather
     * than on anything derived from the constant name.
     */
    public final static String HEART_RATE_TIME = "com.quarinia.reign.go_zone_time_left";
    public final static String INITIATE_GO_ZONE_TEST = "com.quarinia.reign.initiate_go_zone_test";
    public final static String END_GO_ZONE_TEST = "com.quarinia.reign.end_go_zone_test";

    public final static String DAILY_GOAL_ACHIEVED = "com.quarinia.reign.daily_goal_achieved";
    public final static String HR_DETECTED = "com.quarinia.reign.hr_detected";

    public final static String REIGN_CLOUD_DOWNLOAD_EPOCHS_COMPLETE = "com.quarinia.reign.reign_cloud_download_epochs_complete";
    /**
     * The value ends in download_epochs, not download_cloud, so receivers match on that string.
     */
    public final static String DOWNLOAD_CLOUD = "com.quarinia.reign.download_epochs";

}
