// Stand-in for timber-loggly (not served by any registry): a Timber tree that writes to the device log instead of Loggly.
package com.github.tony19.timber.loggly;

import android.util.Log;

import timber.log.Timber;

public class LogglyTree extends Timber.Tree {
    private final String mToken;

    public LogglyTree(String token) {
        mToken = token;
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        Log.println(priority, tag == null ? "Loggly" : tag, message);
    }
}
