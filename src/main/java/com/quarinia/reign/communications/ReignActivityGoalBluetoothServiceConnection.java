/*
 * Receives the BcReignService binder and initializes the service on the first connection that
 * succeeds. It then registers the observer as the service's delegate and, depending on the pod's
 * state, starts a scan-and-connect or notifies the observer. Initialization failure and an
 * unpaired pod are reported to the observer instead.
 */
package com.quarinia.reign.communications;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.ixmezo.bcreign.lib.enums.ReignState;
import com.ixmezo.bcreign.lib.service.BcReignService;

/**
 * Binds to the BcReignService, initializes it once and connects to the paired pod
 * or reports its state to the given observer.
 */
public class ReignActivityGoalBluetoothServiceConnection implements ServiceConnection {

    private static final String TAG = ReignActivityGoalBluetoothServiceConnection.class.getSimpleName();

    /**
     * Assigned on every connection, including reconnections after initialization has already
     * succeeded.
     */
    BcReignService mBcReignService;
    ReignBluetoothObserver mBluetoothObserver;
    /**
     * Remains false while initialize() fails, so each later connection retries; once true, later
     * connections only refresh mBcReignService.
     */
    boolean isInitialized;

    public ReignActivityGoalBluetoothServiceConnection(ReignBluetoothObserver bluetoothObserver) {
        mBluetoothObserver = bluetoothObserver;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d(TAG, "onServiceConnected() called with: name = [" + name + "], service = [" + service + "]");
        // The binder must be BcReignService's LocalBinder; any other binder type fails this cast.
        mBcReignService = ((BcReignService.LocalBinder) service).getService();

        if(!isInitialized) {
            isInitialized = mBcReignService.initialize();
            if (isInitialized) {
                Log.d(TAG, "onServiceConnected: Initialized");
                // The delegate is set before scanAndConnect is called, so callbacks triggered by
                // that scan reach the observer.
                mBcReignService.setDelegate(mBluetoothObserver);

                ReignState state = mBcReignService.getState();
                Log.d(TAG, "onServiceConnected: Pod state: "+state.toString());
                // States other than not-connected and idle return here without notifying the
                // observer.
                switch(state){
                    case REIGN_STATE_NOT_CONNECTED:
                        if (mBcReignService.isPaired()) {
                            mBcReignService.scanAndConnect();
                        } else {
                            Log.w(TAG, "onServiceConnected: Not Paired");
                            mBluetoothObserver.onReignNotPaired();
                        }
                        break;
                    case REIGN_STATE_IDLE:
                        mBluetoothObserver.onReignAlreadyConnectedAndIdle();
                        break;
                    default:
                        return;
                }
            } else {
                Log.w(TAG, "onServiceConnected: Unable to initialize");
                mBluetoothObserver.onInitializationError();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Leaves mBcReignService and isInitialized unchanged, so a rebind does not run
        // initialization again.
        Log.d(TAG, "onServiceDisconnected() called with: name = [" + name + "]");
    }
}
