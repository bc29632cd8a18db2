/*
 * Holds the UUID strings for the pod's BLE service and characteristics, kept as text so callers
 * convert them, for example with UUID.fromString, where a UUID is needed.
 */
package com.ixmezo.bcreign.lib;

/**
 * Constants available in the library
 */
public class Constants {
    /*
    *  BLE Service and Characteristics UUID
    */
    public static final String   BT_BATTERY_SERVICE      = "0000180F-0000-1000-8000-00805F9B34FB";
    public static final String   BT_CHAR_ACCELEROMETER   = "FF866E56-FC90-4293-986F-E0FDB95576FB";
    public static final String   BT_CHAR_HEART_RATE       = "FF664483-9264-4E2F-B654-41E4B6D7F3FC";
    public static final String   BT_CHAR_STREAMING        = "FE852B3C-C359-4AA0-9581-51919545B4FC";
    public static final String   BT_CHAR_CONFIGURATION    = "4019366D-7E69-487D-92B9-FB9C218B1734";
    /**
     * The strings mix upper and lower case; UUID.fromString accepts both, but a plain String
     * comparison against a UUID's toString (always lower case) would not match the upper-case
     * entries.
     */
    public static final String   BT_CHAR_BOND_CONTOL = "469a1b8a-0c4e-4f14-99b9-d398af7e11ba";
    public static final String   BT_CHAR_SYNC_FLOW_CONTOL = "3cb20610-6a46-45fc-a36d-8b6b65987878";
    public static final String   BT_CHAR_SYNC_HEADER = "3cb00610-6a46-45fc-a36d-8b6b65987878";
    public static final String   BT_CHAR_SYNC_DATA        = "3cb10610-6a46-45fc-a36d-8b6b65987878";

    // Zero Pro service
    public static final String   BT_ZERO_PRO_SERVICE      = "1b3185f2-f3ed-42e6-85c2-fc4e784ec377";
}
