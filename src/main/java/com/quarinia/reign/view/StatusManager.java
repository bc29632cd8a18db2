/*
 * Turns status broadcast actions into status changes on a listener. handleBroadcast switches on
 * the intent's action: failure and completion actions hide the status, progress actions show a
 * label with a percentage, and actions not listed cause no call. Label strings come from the given
 * Context, and both constructor arguments are used on every listed action.
 */
package com.quarinia.reign.view;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quarinia.reign.R;
import com.quarinia.reign.helpers.DashboardFragmentHelper;

public class StatusManager {

    public static final String TAG = StatusManager.class.getSimpleName();

    public interface StatusManagerListener {
        void setStatus(String statusText);
        void hideStatus();
    }

    Context mContext;
    StatusManagerListener mListener;

    /**
     * Constructor
     *
     * @param listener
     * @param context
     */
    public StatusManager(StatusManagerListener listener, Context context) {
        mListener = listener;
        mContext = context;
    }

    /**
     * Handles status broadcasts.  Will inform listener of status update
     * when applicable.
     *
     * @param intent
     */
    public void handleBroadcast(Intent intent) {
        Log.d(TAG, "Status Broadcast Received: " + intent.getAction());

        // Switching on a String throws NullPointerException when the action is null, so every
        // intent passed in must carry an action.
        switch (intent.getAction()) {
            // Disconnects, errors and finished work clear the status
            case "com.quarinia.reign.reign_disconnect_error_event":
            case "com.quarinia.reign.bluetooth_disabled":
            case "com.quarinia.reign.no_reign_paired":
            case "com.quarinia.reign.wrong_bonding_state":
            case "com.quarinia.reign.connection_timeout":
            case "com.quarinia.reign.reign_not_found":
            case "com.quarinia.reign.data_analysis_complete":
            case "com.quarinia.reign.sync_complete_no_data":
                mListener.hideStatus();
                break;

            case "com.quarinia.reign.sync_progress":
                // The extra key matches the action string, and a missing extra reads as 0 before
                // it goes through syncProgressToChunk.
                int percent = intent.getIntExtra("com.quarinia.reign.sync_progress", 0);
                mListener.setStatus(mContext.getString(R.string.syncing) + " - "
                        + DashboardFragmentHelper.syncProgressToChunk(percent) + "%");
                break;

            case "com.quarinia.reign.reign_sync_complete":
                // Reaching sync completion starts analysis, so the status shows analyzing at 0%
                // until analysis progress arrives.
                mListener.setStatus(mContext.getString(R.string.reign_bt_status_analyzing) + " - 0%");
                break;

            case "com.quarinia.reign.analysis_progress":
                int progress = intent.getIntExtra("com.quarinia.reign.analysis_progress", 0);
                mListener.setStatus(mContext.getString(R.string.reign_bt_status_analyzing) + " - "
                        + DashboardFragmentHelper.syncProgressToChunk(progress) + "%");
                break;

            case "com.quarinia.reign.reign_syncing":
                // This status shows no percentage, since this action carries no progress extra
                // here.
                mListener.setStatus(mContext.getString(R.string.syncing));
                break;
        }
    }


}
