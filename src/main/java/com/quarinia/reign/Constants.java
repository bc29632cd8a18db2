/*
 * Holds the app's shared constants: time conversion factors, SharedPreferences file and key names,
 * sync and epoch figures, keys handed to third-party SDKs at startup, and key names for firmware
 * configuration. JaybirdApplication reads the settings names and SDK values.
 */
package com.quarinia.reign;

public class Constants {

    /**
     * General Stuff
     */
    public static final String MDASH = "\u2014";
    /**
     * Float, so a millisecond count divides without integer truncation, e.g. 2500 / 1000.0f = 2.5
     * seconds.
     */
    public static final float MILLISECONDS_PER_SECOND = 1000.0f;
    public static final float CM_PER_M = 100.0f;
    public static final int SECONDS_IN_MINUTE = 60;
    public static final int MINUTES_PER_HOUR = 60;
    /**
     * 24 × 60 × 60 × 1000; as a float it gives fractional days, e.g. 43,200,000 / this = 0.5.
     */
    public static final float MILLISECONDS_PER_DAY = 86400000.0f;
    /**
     * Mean year length counting leap years, so days / DAYS_PER_YEAR gives fractional years.
     */
    public static final float DAYS_PER_YEAR = 365.242f;
    /**
     * 60 × 1000.
     */
    public static final int MILLISECONDS_PER_MINUTE = 60000;
    /**
     * Same value as MINUTES_PER_HOUR.
     */
    public static final int MINUTES_IN_HOUR = 60;
    /**
     * 24 × 60.
     */
    public static final int MINUTES_IN_DAY = 1440;
    /**
     * 24 × 3600.
     */
    public static final int SECONDS_IN_DAY = 86400;
    /**
     * 60 × 60.
     */
    public static final int SECONDS_IN_HOUR = 3600;

    /**
     * Keys
     */

    public static final String SHARE_MESSAGE = "share_message";
    public static final String SHARE_BITMAP = "share_bitmap";

    /**
     * App Settings File
     */
    public static final String APP_SETTINGS_FILE = "app_settings";
    /**
     * Read by JaybirdApplication.getAppVersion, which falls back to 0, and written by
     * setAppVersion.
     */
    public static final String APP_VERSION_KEY = "app_version";

    /**
     * SYNC Settings
     */
    public static final int SECONDS_MINIMUM_BETWEEN_SYNC = 900; // 15 Minutes

    /**
     * REIGN SYNC Data
     */
    public static final float AVERAGE_EPOCHS_PER_MIN = 6.0f;
    /**
     * 60 / EPOCH_DURATION = 6, which equals AVERAGE_EPOCHS_PER_MIN.
     */
    public static final float EPOCH_DURATION = 10.0f;
    /**
     * ERA_DURATION / EPOCH_DURATION = 150 / 10 = 15 epochs per era.
     */
    public static final float ERA_DURATION = 150.0f;
    public static final boolean ENABLE_RECOVER_OTA = true;
    /**
     * Passed to LogglyTree when JaybirdApplication starts.
     */
    public static final String LOGGLY_API_KEY = "YOUR_LOGGLY_API_KEY";
    /**
     * Passed to Timber.tag right after the Loggly tree is planted.
     */
    public static final String LOGGLY_TAG = "ReignAndroid";
    /**
     * This key and the secret below together build the TwitterAuthConfig given to Fabric.
     */
    public static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    public static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

    /**
     * This key and the app ID below are passed to Intercom.initialize.
     */
    public static final String INTERCOM_API_KEY = "YOUR_INTERCOM_API_KEY";
    public static final String INTRERCOM_APP_ID = "YOUR_INTERCOM_APP_ID";

    /**
     * REIGN Settings File
     */
    public static final String BCREIGN_SETTINGS_FILE = "bc_reign_lib_dat";
    /**
     * Key stored inside BCREIGN_SETTINGS_FILE.
     */
    public static final String BCREIGN_PAIREDDEVICE_KEY = "bc_reign_paired_device_address";

    /**
     * REPORTING
     */
    public static final String REPORT_TYPE_SYNC = "ANDROID_SYNC_LOG";

    /**
     * FIRMWARE / OTA
     */
    public static final String APP_CONFIG_VERSION_KEY = "VERSION_NUMBER_FILE";
    /**
     * These names are keys in firmware configuration data, not SharedPreferences files.
     */
    public static final String APP_CONFIG_IMAGE_KEY = "VERSION_IMAGE_FILE";
    public static final String APP_CONFIG_IMAGE_CHECKSUM_KEY = "VERSION_IMAGE_CHECKSUM_FILE";
    public static final String APP_CONFIG_CSKEYS_KEY = "VERSION_CSKEYS_FILE";
    public static final String APP_CONFIG_CSKEYS_CHECKSUM_KEY = "VERSION_CSKEYS_CHECKSUM_FILE";
    public static final String APP_CONFIG_MIN_CLIENT_KEY = "MIN_CLIENT_VERSION_CODE";
    public static final String APP_CONFIG_VERSIONS_ARRAY_KEY = "FW_VERSIONS";


    /**
     * Fit Data User Profile Settings
     **/

    public static final String ACHIEVEMENTS_SETTINGS_FILE = "achievements_file";
    /**
     * Keys stored inside ACHIEVEMENTS_SETTINGS_FILE.
     */
    public static final String ACHIEVEMENTS_TOTALS_KEY = "achievements_totals";
    public static final String ACHIEVEMENTS_RECORDS_KEY = "achievements_records";
    public static final String ACHIEVEMENTS_GOALS_KEY = "achievements_goals";

    public static final String ACHIEVEMENTS_NEW_RECORD_DISTANCE_KEY = "achievements_new_record_distance";
    public static final String ACHIEVEMENTS_NEW_RECORD_TIME_KEY = "achievements_new_record_time";
    public static final String ACHIEVEMENTS_NEW_RECORD_POINTS_KEY = "achievements_new_record_points";
    public static final String ACHIEVEMENTS_NEW_RECORD_STEPS_KEY = "achievements_new_record_steps";

    /**
     * USER Stuff
     */

    public static final String RA_BACKUP_SETTINGS_FILE = "ra_user_db_settings";
    /**
     * Key inside RA_BACKUP_SETTINGS_FILE. JaybirdApplication.removeTorteVan clears that whole
     * file, so anything else stored there is lost too.
     */
    public static final String RA_BACKUP_USER_DB = "ra_user_db";
}
