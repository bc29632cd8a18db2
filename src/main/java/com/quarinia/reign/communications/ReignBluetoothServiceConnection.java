/*
 * Binds to the BcReignService and, on first connection, brings the pod into a usable state. When
 * the binding connects it takes the service from the local binder and initializes it only if the
 * phone's Bluetooth adapter exists and is enabled. It then hands the observer to the service as
 * delegate and acts on the pod's reported state: connect when paired, report idle, mark a pending
 * operation, force a disconnect, or report an unhandled state. The remaining public methods
 * forward single commands to the service and turn its checked exceptions into log lines, and for
 * some of them into an observer callback. Each of them dereferences the service field, which is
 * set only in onServiceConnected.
 */
package com.quarinia.reign.communications;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.ixmezo.bcreign.lib.enums.ReignState;
import com.ixmezo.bcreign.lib.service.BcReignService;

import java.util.Date;

/**
 * Business logic for reign bluetooth service connection
 */
public class ReignBluetoothServiceConnection implements ServiceConnection {

    // ----------------------------------------------------------------------------------------------------
    //
    // CONSTANTS
    //
    // ----------------------------------------------------------------------------------------------------
    private static final String TAG = ReignBluetoothServiceConnection.class.getSimpleName();

    // ----------------------------------------------------------------------------------------------------
    //
    // VARIABLES
    //
    // ----------------------------------------------------------------------------------------------------
    BcReignService mBcReignService;
    /**
     * Receives every failure and status callback from this class. It also becomes the service's
     * delegate once initialization succeeds, and its pendingOperation flag is written directly
     * here.
     */
    ReignBluetoothObserver mBluetoothObserver;

    /**
     * Stays false until initialize() returns true. Once it is true, a later onServiceConnected
     * only refreshes mBcReignService and skips initialization and all state handling.
     */
    boolean isInitialized;

    // ----------------------------------------------------------------------------------------------------
    //
    // CONSTRUCTOR
    //
    // ----------------------------------------------------------------------------------------------------

    /**
     * parameterized constructor
     */
    public ReignBluetoothServiceConnection(ReignBluetoothObserver reignBluetoothObserver) {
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

        // initialize the bc reign service
        if (!isInitialized) {
            // bluetooth must be enabled on the phone
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // If the device has no adapter (null) or Bluetooth is off, initialize() is never
            // called and isInitialized stays false. That leads straight to the initialization
            // error below.
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
                isInitialized = mBcReignService.initialize();

            // Covers both failure paths: Bluetooth unavailable or off, and initialize() returning
            // false. Either way the observer gets onInitializationError and no delegate is set.
            if (!isInitialized) {
                Log.w(TAG, "onServiceConnected: Unable to initialize");
                mBluetoothObserver.onInitializationError();
            } else {
                Log.d(TAG, "onServiceConnected: Initialized");
                // The delegate is attached only after a successful initialize, so the observer
                // receives service events from this point on.
                mBcReignService.setDelegate(mBluetoothObserver);

                // update the pod's current state
                ReignState reignState = mBcReignService.getState();
                Log.d(TAG, "onServiceConnected: Pod state: " + reignState.toString());
                switch (reignState) {
                    // podModel not connected, check if we are paired and then try to connect
                    case REIGN_STATE_NOT_CONNECTED:
                        // The pairing check comes first: an unpaired pod is reported through
                        // onReignNotPaired instead of starting a scan.
                        if (mBcReignService.isPaired()) scanAndConnect();
                        else {
                            Log.w(TAG, "onServiceConnected: Not Paired");
                            mBluetoothObserver.onReignNotPaired();
                        }
                        break;
                    // podModel is connected and idle, inform the bluetoothObserver
                    case REIGN_STATE_IDLE:
                        mBluetoothObserver.onReignAlreadyConnectedAndIdle();
                        break;
                    // podModel is disconnecting, mark the operation as pending
                    case REIGN_STATE_DISCONNECTING:
                        Log.d(TAG, "onServiceConnected: setting pendingOperation true and disconnecting");
                        // Only the flag is set and no call is made to the service, so the
                        // disconnect already in progress is left to finish on its own.
                        mBluetoothObserver.pendingOperation = true;
                        break;
                    case REIGN_STATE_CONNECTING:
                        Log.d(TAG, "onServiceConnected: May be stuck in connecting state, re-connecting");
                        // The flag is set before requesting the disconnect. A pod still reporting
                        // the connecting state is treated as stuck rather than waited on.
                        mBluetoothObserver.pendingOperation = true;
                        mBcReignService.disconnect();
                        break;
                    // podModel doing something else such as data sync or goZone
                    default:
                        Log.d(TAG, "onServiceConnected: Pod in other state, exiting bluetooth operation");
                        // Reached for every ReignState not listed above.
                        mBluetoothObserver.podInUnhandledState();
                    break;
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.d(TAG, "onServiceDisconnected() called with: " + "name = [" + name + "]");
    }

    /**
     * Both failure kinds are only logged. The caller gets no return value or observer callback, so
     * a failed setting change is silent apart from the log.
     */
    public void setSwimmingDetectionSetting(boolean shouldEnable) {
        try {
            mBcReignService.setSwimmingDetectionEnabled(shouldEnable);
        } catch (BcReignService.ReignNotConnectedException rnce) {
            Log.e(TAG, "setSwimmingDetectionSetting: Reign Not Connected Exception: " + rnce.getMessage());
        } catch (BcReignService.ReignNotificationNotEnabled rnne) {
            Log.e(TAG, "setSwimmingDetectionSetting: Reign Notification Not Enabled: " + rnne.getMessage());
        }
    }

    public void setLedConfiguration(BcReignService.LedConfiguration ledConfiguration) {
        try {
            mBcReignService.setLedConfiguration(ledConfiguration);
        } catch (BcReignService.ReignNotConnectedException rnce) {
            Log.e(TAG, "setLedConfiguration: Reign Not Connected Exception: " + rnce.getMessage());
        } catch (BcReignService.ReignNotificationNotEnabled rnne) {
            Log.e(TAG, "setLedConfiguration: Reign Notification Not Enabled: " + rnne.getMessage());
        }
    }

    /**
     * Catches any Exception, including the NullPointerException thrown when this runs before the
     * service has connected. It logs at debug level only.
     */
    public void requestSwimmingDetectionSetting() {
        try {
            mBcReignService.requestSwimmingDetectionFlag();
        } catch (Exception e) {
            Log.d(TAG, "requestSwimmingDetectionSetting: Exception that can happen if onResume is called several times quickly.");
        }
    }

    public void requestLedConfiguration() {
        try {
            mBcReignService.requestLedConfiguration();
        } catch (Exception e) {
            Log.d(TAG, "requestLedConfiguration: Exception that can happen if onResume is called several times quickly.");
        }
    }

    /**
     * Both goals are passed through unchanged. As with the other setters, failures are logged but
     * not reported to the observer.
     */
    public void setActivityGoal(int activityGoal, int tomorrowAcitivityGoal) {
        try {
            mBcReignService.setTargetActivityGoal(activityGoal, tomorrowAcitivityGoal);
        } catch (BcReignService.ReignNotConnectedException rnce) {
            Log.e(TAG, "setActivityGoal: Reign Not Connected Exception: " + rnce.getMessage());
        } catch (BcReignService.ReignNotificationNotEnabled rnne) {
            Log.e(TAG, "setActivityGoal: Reign Notification Not Enabled: " + rnne.getMessage());
        }
    }

    /**
     * Also called from onServiceConnected for a paired, unconnected pod. Both a state error and an
     * overlapping connect attempt end in onReignDidNotConnect, and the log text names
     * onServiceConnected whichever caller triggered it.
     */
    public void scanAndConnect() {
        try {
            mBcReignService.scanAndConnect();
        } catch (BcReignService.ReignStateException rse) {
            Log.e(TAG, "onServiceConnected: ReignStateException while connecting: " + rse.getMessage());
            mBluetoothObserver.onReignDidNotConnect();
        } catch (BcReignService.ReignConnectOverlap rco) {
            Log.e(TAG, "onServiceConnected: ReignConnectOverlap while connecting: " + rco.getMessage());
            mBluetoothObserver.onReignDidNotConnect();
        }
    }

    public void disconnect() {
        // disconnect gracefully: only when connected and not already disconnecting
        try {
            // Skips the call unless the pod is connected and not already disconnecting, so a
            // second disconnect request while one is running does nothing. Any exception,
            // including one from a service that is not yet bound, is caught and logged.
            if (mBcReignService.isConnected() && mBcReignService.getState() != ReignState.REIGN_STATE_DISCONNECTING) {
                mBcReignService.disconnect();
            } else {
                Log.d(TAG, "disconnectGracefully not disconnecting - connected: " + mBcReignService.isConnected() + " state: " + mBcReignService.getState().name());
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error disconnecting gracefully - Error:  " + ex.getMessage());
        }
    }

    public void sync() {
        try {
            // Starting a sync is only a state change on the service. If the service refuses it
            // with ReignStateException, the observer hears onReignDidNotConnect.
            mBcReignService.setState( ReignState.REIGN_STATE_DATA_SYNC );
        } catch (BcReignService.ReignStateException rse) {
            Log.e(TAG, "sync: Reign State Exception: " + rse.getMessage());
            mBluetoothObserver.onReignDidNotConnect();
        }
    }

    public void startGoZone() {
        try {
            // Go Zone runs as the heart-rate state, with the same refusal handling as sync.
            mBcReignService.setState(ReignState.REIGN_STATE_HEART_RATE);
        } catch (BcReignService.ReignStateException rse) {
            Log.e(TAG, "startGoZone: Reign State Exception: " + rse.getMessage());
            mBluetoothObserver.onReignDidNotConnect();
        }
    }

    public void setTime(Date nowDate) {
        try {
            // Unlike the settings methods, a not-connected failure here is reported to the
            // observer as well as logged.
            mBcReignService.setTime(nowDate);
        } catch (BcReignService.ReignNotConnectedException rnce) {
            Log.e(TAG, "setTime: Reign Not Connected Exception: " + rnce.getMessage());
            mBluetoothObserver.onReignDidNotConnect();
        }
    }

    /**
     * Failures are only logged, and nothing is returned from this method.
     */
    public void requestFirmwareVersion() {
        try {
            mBcReignService.requestFirmwareVersion();
        } catch (BcReignService.ReignNotConnectedException rnce) {
            Log.e(TAG, "requestFirmwareVersion: Reign Not Connected Exception: " + rnce.getMessage());
        } catch (BcReignService.ReignNotificationNotEnabled rnne) {
            Log.e(TAG, "requestFirmwareVersion: Reign Notification Not Enabled: " + rnne.getMessage());
        }
    }


}
