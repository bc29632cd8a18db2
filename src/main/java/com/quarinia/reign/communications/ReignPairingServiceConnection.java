/*
 * Binds to BcReignService for pairing a pod. The observer is set as delegate before initialize().
 * If initialization succeeds, the pod's state is handled: a pod that is not connected starts
 * pairing, an idle pod is disconnected and the observer's pending flag is set, and any other state
 * is only sent to LogHelper. Unlike the Bluetooth connection, it neither checks the adapter nor
 * remembers initialization, so every connection runs initialize() again. The other methods forward
 * to the service and depend on onServiceConnected having run.
 */
package com.quarinia.reign.communications;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.ixmezo.bcreign.lib.enums.ReignState;
import com.ixmezo.bcreign.lib.service.BcReignService;
import com.quarinia.reign.helpers.LogHelper;

/**
 * Business logic for reign pairing
 */
public class ReignPairingServiceConnection implements ServiceConnection {
    // ----------------------------------------------------------------------------------------------------
    //
    // CONSTANTS
    //
    // ----------------------------------------------------------------------------------------------------
    private static final String TAG = ReignPairingServiceConnection.class.getSimpleName();

    // ----------------------------------------------------------------------------------------------------
    //
    // VARIABLES
    //
    // ----------------------------------------------------------------------------------------------------
    Context mContext;
    /**
     * Null until onServiceConnected runs. Every later method dereferences it without a check.
     */
    BcReignService mBcReignService;
    ReignBluetoothObserver mBluetoothObserver;

    // ----------------------------------------------------------------------------------------------------
    //
    // CONSTRUCTOR
    //
    // ----------------------------------------------------------------------------------------------------

    /**
     * parameterized constructor
     */
    public ReignPairingServiceConnection(Context context, ReignBluetoothObserver reignBluetoothObserver) {
        mContext = context;
        mBluetoothObserver = reignBluetoothObserver;
    }

    // ----------------------------------------------------------------------------------------------------
    //
    // METHODS
    //
    // ----------------------------------------------------------------------------------------------------

    /*
     * (non-Javadoc)
     * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
     */
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder service) {
        Log.d(TAG, "onServiceConnected() called with: " + "name = [" + componentName + "], service = [" + service + "]");

        // Cast the bcReignService to the local binder service
        mBcReignService = ((BcReignService.LocalBinder) service).getService();
        // The delegate is set before initialize(), so the observer is attached even when
        // initialization fails and may receive callbacks raised during it.
        mBcReignService.setDelegate(mBluetoothObserver);

        // initialize the bc reign service
        if (mBcReignService.initialize()) {
            // update the pod's current state
            ReignState reignState = mBcReignService.getState();
            Log.d(TAG, "onServiceConnected: Pod state: " + reignState.toString());
            switch (reignState) {
                // podModel not connected, start pairing
                case REIGN_STATE_NOT_CONNECTED:
                    initiatePairing();
                    break;
                // podModel connected and idle, disconnect and mark the operation as pending
                case REIGN_STATE_IDLE:
                    // The disconnect is requested first and the flag set after.
                    mBcReignService.disconnect();
                    mBluetoothObserver.pendingOperation = true;
                    break;
                // podModel in any other state, report it
                default:
                    // The observer is not told about other states, so pairing simply does not
                    // start.
                    LogHelper.sendLogglyData(mContext,"Pairing Error State: " + reignState.toString());
                    break;
            }
        } else {
            Log.w(TAG, "onServiceConnected: Unable to initialize");
            mBluetoothObserver.onInitializationError();
        }
    }

    public void clearDelegate() {
        // Detaches the observer from the service so that later service events no longer reach it.
        mBcReignService.setDelegate(null);
    }

    /*
     * (non-Javadoc)
     * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.d(TAG, "onServiceDisconnected() called with: " + "name = [" + name + "]");
    }


    public void initiatePairing() {
        // Called directly without checking the pod state, and no exceptions are caught here.
        mBcReignService.initiatePairing();
    }

    public void setStreamingEnabled(boolean enabled) {
        // Forwarded unchanged, with no connection check.
        mBcReignService.setStreamingEnabled(enabled);
    }

    public void disconnect() {
        // disconnect gracefully: only when connected and not already disconnecting
        try {
            // Same guard as the Bluetooth connection: no call when the pod is disconnected or
            // already disconnecting. Any exception, including one from an unbound service, is
            // logged rather than thrown.
            if (mBcReignService.isConnected() && mBcReignService.getState() != ReignState.REIGN_STATE_DISCONNECTING) {
                mBcReignService.disconnect();
            } else {
                Log.d(TAG, "disconnectGracefully not disconnecting - connected: " + mBcReignService.isConnected() + " state: " + mBcReignService.getState().name());
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error disconnecting gracefully - Error:  " + ex.getMessage());
        }
    }

}
