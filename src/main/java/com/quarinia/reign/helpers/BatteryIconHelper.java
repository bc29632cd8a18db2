/*
 * Picks one of eleven battery drawables by rounding the percentage to the nearest ten.
 */
package com.quarinia.reign.helpers;

import com.quarinia.reign.R;

/**
 * Handles battery icon selection based on battery level from Reign
 */

public class BatteryIconHelper {

    public static int getBatteryIconResourceId(int batteryPercent) {

        int iconResId;

        // Math.round rounds halves up: 44 gives 4.4 and battery_40, while 45 gives 4.5 and
        // battery_50. Values of 95 or more, or any value that rounds outside 0 to 9, fall to the
        // default icon.
        switch(Math.round((float)batteryPercent/10)) {
            case 0:
                iconResId = R.drawable.battery_0;
                break;
            case 1:
                iconResId = R.drawable.battery_10;
                break;
            case 2:
                iconResId = R.drawable.battery_20;
                break;
            case 3:
                iconResId = R.drawable.battery_30;
                break;
            case 4:
                iconResId = R.drawable.battery_40;
                break;
            case 5:
                iconResId = R.drawable.battery_50;
                break;
            case 6:
                iconResId = R.drawable.battery_60;
                break;
            case 7:
                iconResId = R.drawable.battery_70;
                break;
            case 8:
                iconResId = R.drawable.battery_80;
                break;
            case 9:
                iconResId = R.drawable.battery_90;
                break;
            default:
                iconResId = R.drawable.battery_100;
                break;
        }

        return iconResId;

    }

}
