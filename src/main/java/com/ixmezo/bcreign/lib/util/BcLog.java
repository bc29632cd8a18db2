/*
 * Thin wrapper over android.util.Log that adds printf-style formatting, with each level gated by
 * the DEBUG constant.
 */
package com.ixmezo.bcreign.lib.util;

import android.util.Log;

public class BcLog {
    private static final boolean DEBUG = true;
    private static final boolean LOG_LEVEL = true;

    public static void d(String tag, String msg, Object... args) {
        if (DEBUG){
            // With no args the message is logged as-is, so a stray '%' cannot make String.format
            // throw; with args it is a format string, e.g. d(tag, "n=%d", 3) logs "n=3".
            Log.d(tag, args.length == 0 ? msg : String.format(msg, args));
        }
    }

    public static void e(String tag, String msg, Object... args) {
        if (DEBUG){
            Log.e(tag, args.length == 0 ? msg : String.format(msg, args));
        }
    }

    public static void w(String tag, String msg, Object... args) {
        if (DEBUG){
            Log.w(tag, args.length == 0 ? msg : String.format(msg, args));
        }
    }

    public static void i(String tag, String msg, Object... args) {
        if (DEBUG){
            Log.i(tag, args.length == 0 ? msg : String.format(msg, args));
        }
    }

}
