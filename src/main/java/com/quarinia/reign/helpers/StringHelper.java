package com.quarinia.reign.helpers;

public class StringHelper {

    /**
     * Pads minutes to two digits, e.g. 5 becomes "05".
     */
    public static String padMinutes(int min) {
        String minutes = Integer.toString(min);
        if (minutes.length() < 2) {
            minutes = "0" + minutes;
        }
        return minutes;
    }
}
