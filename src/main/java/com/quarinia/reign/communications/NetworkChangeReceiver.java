package com.quarinia.reign.communications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.payloads.NetworkChangePayload;

/**
 * Tells the screens on the bus that the connection changed, so they show or hide their
 * no-internet banner.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        JaybirdApplication.getBus().post(new NetworkChangePayload());
    }
}
