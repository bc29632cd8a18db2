package com.ixmezo.bcreign.lib.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;

import com.ixmezo.bcreign.lib.Constants;
import com.ixmezo.bcreign.lib.enums.ActivityType;
import com.ixmezo.bcreign.lib.enums.BootMode;
import com.ixmezo.bcreign.lib.enums.ConfigurationKey;
import com.ixmezo.bcreign.lib.enums.OtauStatus;
import com.ixmezo.bcreign.lib.enums.ReignState;
import com.ixmezo.bcreign.lib.model.DeviceDB;
import com.ixmezo.bcreign.lib.model.EpochData;
import com.ixmezo.bcreign.lib.model.GattActionQueue;
import com.ixmezo.bcreign.lib.model.HrData;
import com.ixmezo.bcreign.lib.model.NotificationsIssueWorkaround;
import com.ixmezo.bcreign.lib.model.StreamData;
import com.ixmezo.bcreign.lib.model.StrideData;
import com.ixmezo.bcreign.lib.model.SyncData;
import com.ixmezo.bcreign.lib.util.BcLog;
import com.obrozo.ecg.TGLibECGBasic;

import hirondelle.date4j.DateTime;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * This service handles BLE connections (scanning, pairing, connecting and updating HR),
 * calculates the HR stream and triggers OTA updates.
 */
public class HardwareBcReignService extends Service implements BcReignService {

    // State machine
    private volatile ReignState mState = ReignState.REIGN_STATE_NOT_CONNECTED;

    // Constants
    private static final String TAG = HardwareBcReignService.class.getSimpleName();
    /**
     * Library version returned by getLibraryVersion and logged when the service is constructed.
     */
    private static final BcReignService.Version VERSION = new BcReignService.Version(3, 8, 3);
    /**
     * Pods whose firmware is at least this version are sent the CONFIG_COMMAND_DISCONNECT write
     * instead of a local GATT disconnect, both in setState(DISCONNECTING) and when a pairing bond
     * finishes.
     */
    private static final BcReignService.Version HAS_RESET_FW_VERSION = new BcReignService.Version(3, 7, 5);
    /**
     * Name of the private SharedPreferences file; the key below holds the paired pod's address,
     * and its absence is what isPaired reports as not paired.
     */
    private static final String BC_REIGN_LIBRARY_DATA = "bc_reign_lib_dat";
    private static final String BC_REIGN_PAIRED_DEVICE_ADDRESS = "bc_reign_paired_device_address";
    /**
     * Scan results whose name contains this are logged; during pairing only an exact match is
     * queued as a candidate, and the candidate comparator ranks exact matches first.
     */
    private static final String REIGN_NAME = "REIGN";
    /**
     * Name advertised by a pod in OTAU mode: SCAN_FOR_OTA connects only to it, and
     * checkOtauBonding acts only when the connected device carries it.
     */
    private static final String REIGN_OTAU_NAME = "REIGN OTAU";
    /**
     * Time the heart-rate test runs before the pod is disconnected, unless onPairedDeviceMatch has
     * already moved the state away from HEART_RATE.
     */
    private static final int PAIRING_TIMEOUT_MS = 5000;
    /**
     * Used both as the default timeout of scanAndConnect and as the fixed length of the pairing
     * scan in scanForPairingCandidates.
     */
    public static final int SCAN_TIMEOUT_MS = 15000;
    private static final String DEVICE_DATABASE_FILENAME = "device.db";
    /**
     * Disconnect and operation status codes compared by setLastError to pick the Error reported to
     * the delegate.
     */
    private static final int CONNECTION_REJECTED_DUE_TO_SECURITY_REASONS = 14;
    private static final int GATT_AUTHENTICATION_FAILURE = 5;
    private static final int GATT_REMOTE_USER_TERMINATED_CONNECTION = 19;
    private static final int GATT_CONNECTION_TERMINATED_BY_LOCAL_HOST = 22;
    private static final int GATT_CONNECTION_TIMEOUT = 8;
    private static final int GATT_UNSUPPORTED_FEATURE_OR_PARAMETER_VALUE = 17;
    /**
     * Pause, in milliseconds, after stopping a scan before connecting and after a disconnect
     * before closing the GATT handle; it blocks whichever thread runs the callback.
     */
    private static final int SLEEP_TIME = 500;
    private static final int BOUNDING_TIMEOUT = 10000;
    /**
     * Delay after which WrongStateTask fails an OTAU step whose state has not been left.
     */
    private static final int READ_DEVICE_DATA_TIMEOUT_MS = 8000;
    /**
     * A sync NACK is sent when no data frame arrives for this many milliseconds.
     */
    private static final int INACTIVITY_TO_MS = 1000;
    /**
     * Epochs per era: written as ERA_LENGTH by setConfiguration and used in the sync start-time
     * and era-time arithmetic.
     */
    private static final int NUM_EPOCHS_IN_ERA = 15;
    /**
     * Eras per sync window: sent in the start command, an ACK is written whenever an era id is a
     * multiple of it, and it caps how many repeated NACKs for one era are suppressed.
     */
    private static final int SYNC_WINDOW_SIZE = 24;

    // Configuration commands and ids
    private static final byte CONFIG_COMMAND_DISCONNECT = -60;
    /**
     * Configuration commands are written as the first byte to mCharConfiguration; READ is followed
     * by a config id, and the pod answers with an indication whose first byte is that id, parsed
     * by handleConfigurationIndication.
     */
    private static final byte CONFIG_COMMAND_READ = -64;
    private static final byte CONFIG_COMMAND_SAVE = -62;
    private static final byte CONFIG_COMMAND_SAVE_AND_RESET = -63;
    private static final byte CONFIG_COMMAND_SET_TIME = 0;
    /**
     * Single-byte value written to the bond control characteristic to start bonding during
     * pairing.
     */
    private static final byte CONFIG_ENABLE_BONDING = 1;
    /**
     * Config ids: each is both the id placed after CONFIG_COMMAND_READ and the first byte of the
     * matching indication; the goal, LED and swimming ids are also written first when setting
     * those values.
     */
    private static final byte CONFIG_ID_FW_VERSION = 11;
    private static final byte CONFIG_ID_GOAL = 10;
    private static final byte CONFIG_ID_LED_CONFIG = 12;
    private static final byte CONFIG_ID_SWIMMING = 13;

    // Sync flow control commands
    private static final byte FLOW_COMMAND_ACK = 1;
    /**
     * Flow control commands are written to mCharSyncFlowCtrl as [command, era id low byte, era id
     * high byte]; START instead carries the window size as its second byte.
     */
    private static final byte FLOW_COMMAND_END = 3;
    private static final byte FLOW_COMMAND_NACK = 2;
    private static final byte FLOW_COMMAND_START = 0;

    // Device services and characteristics
    private BluetoothGattService mZeroProService;
    /**
     * UUIDs of the ZeroPro characteristics, compared in onCharacteristicWrite to tell this
     * service's write completions from the OTAU manager's.
     */
    private List<BluetoothGattCharacteristic> zeroProChars;
    private BluetoothGattCharacteristic mServiceChangedChar;
    private BluetoothGattCharacteristic mCharHeartRate;
    private BluetoothGattCharacteristic mCharAccelerometer;
    private BluetoothGattCharacteristic mCharConfiguration;
    private BluetoothGattCharacteristic mCharStreaming;
    private BluetoothGattCharacteristic mCharBattery;
    private BluetoothGattCharacteristic mCharSyncHeader;
    private BluetoothGattCharacteristic mCharSyncData;
    private BluetoothGattCharacteristic mCharSyncFlowCtrl;
    private BluetoothGattCharacteristic mCharBondCtrl;

    // Era flags
    public static int ERA_FLAG_CHARGING = 1;
    /**
     * Bit values within SyncData.eraFlags, which handleSyncDataFrame takes from the high nibble of
     * an era's first payload byte.
     */
    public static int ERA_FLAG_HEART_RATE = 2;

    /**
     * Signal quality passed to the ECG library with each short-packet sample until a long packet
     * replaces it.
     */
    private static final int DEFAULT_POOR_SIGNAL = 0;
    /**
     * Heart-rate notifications of exactly this length are long packets; two of them are
     * reassembled into longHrPacket, which is twice this size.
     */
    private static final int LONG_HR_PACKET_SIZE = 11;
    /**
     * A poorSignal equal to this counts as HR data detected, and during pairing as a match for the
     * candidate being tested.
     */
    private static final int STRONG_SIGNAL_VALUE = 200;
    // Callbacks
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Listens for bond state changes (registered in onCreate); only a bond made during OTA
        // bonding or a pairing bond continues the flow, and a lost bond ends any OTAU state with a
        // failure.
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered only for ACTION_BOND_STATE_CHANGED, so any other action
            // falls through untouched.
            String action =  intent.getAction();

            if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                Log.d(TAG, "Received bonding event: " + bondState);
                switch (bondState) {
                    case BluetoothDevice.BOND_BONDED:
                        // Queued actions are flushed and services rediscovered so that
                        // onServicesDiscovered runs again with the device now reported as bonded.
                        if (mState == ReignState.REIGN_STATE_OTA_BONDING || bondingToPairedDevice) {
                            BcLog.d(TAG, "Bonded to device!");
                            mGattQueue.flush();
                            if (mState == ReignState.REIGN_STATE_OTA_BONDING) {
                                // Cancels the WrongStateTask that checkOtauBonding started when
                                // bonding began.
                                mWrongStateTask.cancel();
                            }
                            // Service discovery is posted to the main-thread handler rather than
                            // run inside the broadcast.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // discoverServices->onServicesDiscovered
                                    mBluetoothGatt.discoverServices();
                                }
                            });
                        }
                        break;
                    case BluetoothDevice.BOND_NONE:
                        // Losing the bond in any OTAU state forces NOT_CONNECTED, clears recovery
                        // and reports the OTAU as failed with BONDING_FAILED.
                        if (mState.isOtauState()) {
                            setState(ReignState.REIGN_STATE_NOT_CONNECTED, true);
                            mRecoveryPhase = RecoveryPhase.NONE;
                            mDelegate.onOtauStatusChanged(OtauStatus.State.OTAU_STATE_FAILED, 0, OtauStatus.Error.BONDING_FAILED);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };
    /**
     * Binder handed to clients in onBind.
     */
    private final IBinder mBinder = new LocalBinder(this);
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Created on each connection and set to null on disconnect; the scan callback treats a
     * non-null queue as a connection still in use and ignores results.
     */
    private GattActionQueue mGattQueue;
    private BcReignDelegate mDelegate;
    // Threading support
    private Handler handler;
    /**
     * True from writing CONFIG_ENABLE_BONDING during pairing until the pairing is stored; it
     * changes what bonding events, service discovery and the firmware version reply do.
     */
    private boolean bondingToPairedDevice = false;
    /**
     * Marks the firmware version request issued by the library, so that the reply drives the
     * connect or pairing flow instead of being reported through onReignFwVersionReceived.
     */
    private boolean mInternalFwVersionRequest = false;
    /**
     * Non-null exactly while pairing is in progress (isPairing); also suppresses HR stream reports
     * and the sync header handling.
     */
    private PriorityQueue<BluetoothDevice> pairingCandidates = null;
    /**
     * Number of candidates found by the pairing scan, used for the TESTING progress value.
     */
    private int pairingCandidatesCount;
    private BluetoothManager mBluetoothManager;
    /**
     * Set by scanAndConnect and initiatePairing and cleared by stopScanning; scan results lead to
     * a connection only while it is set.
     */
    private volatile boolean scanning;
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Runs the connect and disconnect paths: a connection stops scanning, binds a new action
        // queue and starts discovery; a disconnect cleans up all per-connection state and then
        // picks one continuation (pairing, OTAU reboot, OTA bonding, workaround or plain report).
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                BcLog.d(TAG, "onConnectionStateChange : STATE_CONNECTED");
                stopScanning();
                mBluetoothGatt = gatt;
                // A fresh queue for this connection; actions queued for an earlier connection are
                // not carried over.
                mGattQueue = new GattActionQueue(mBluetoothGatt, handler);
                // The connection succeeded, so the scanAndConnect timeout must not fire.
                mScanFailedTask.cancel();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        BcLog.d(TAG, "Connected to device, starting service discovery...");
                        mBluetoothGatt.discoverServices();
                    }
                });
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                BcLog.d(TAG, "onConnectionStateChange : STATE_DISCONNECTED (status = %d)", status);
                // Refresh device
                try {
                    // Calls the hidden refresh method through reflection to drop the cached
                    // service list; any failure is only logged.
                    Method localMethod = gatt.getClass().getMethod("refresh");
                    if (localMethod != null) {
                        localMethod.invoke(gatt);
                    }
                } catch (Exception localException) {
                    Log.e(TAG, "An exception occurred while refreshing device");
                }
                // Pairing logic
                final String btAddress = mBluetoothGatt.getDevice().getAddress();

                // Wait before closing the handle; the GATT object is then released and nulled so
                // isConnected reports false.
                sleep(SLEEP_TIME);
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                }
                mGattQueue = null;
                // The OTAU manager is told so it can drop its own connection state before the
                // flows below possibly reconnect.
                OtauManager.getInstance().onDeviceDisconnected();
                mFwVersion = null;
                // Drops any sync in progress, cancelling its inactivity timer, and then clears
                // every cached characteristic handle.
                resetDataSync();
                resetCharacteristics();
                // Records the disconnect status; a disconnect while still CONNECTING is reported
                // as CONNECTION_FAILED_ERROR whatever the status.
                setLastError(status, null);
                final BcReignService.Error reportError;
                if (mState != ReignState.REIGN_STATE_CONNECTING) {
                    reportError = lastError;
                } else {
                    reportError = BcReignService.Error.CONNECTION_FAILED_ERROR;
                }
                // The values to report are copied before the stored error is reset, so the next
                // disconnect starts from NO_ERROR.
                final int reportStatus = lastErrorStatus;
                lastError = BcReignService.Error.NO_ERROR;
                lastErrorStatus = 0;

                // Pairing continues from here: still scanning means the disconnect came from
                // initiatePairing closing an earlier connection; bondingToPairedDevice means the
                // bonded pod dropped after the disconnect command; otherwise the tested candidate
                // failed and the next one is tried or pairing fails.
                if (isPairing()) {
                    if (scanning) {
                        // Continue scanning
                        setState(ReignState.REIGN_STATE_NOT_CONNECTED, true);
                        // NOT_CONNECTED is forced first because scanForPairingCandidates sets
                        // CONNECTING, which setState accepts only from NOT_CONNECTED.
                        scanForPairingCandidates();
                    } else if (bondingToPairedDevice) {
                        // Mark device as paired
                        pairDevice(btAddress);
                        // Cleared after the address is stored so later bonding events and
                        // discoveries no longer follow the pairing path.
                        bondingToPairedDevice = false;
                        setState(ReignState.REIGN_STATE_NOT_CONNECTED, true);
                        mDelegate.onReignDidUpdatePairingState(PairingState.COMPLETE, 100);
                    } else if (pairingCandidates.size() > 0) {
                        // Try with next device
                        setState(ReignState.REIGN_STATE_NOT_CONNECTED, true);
                        // Going through NOT_CONNECTED lets setState accept CONNECTING again for
                        // the next candidate.
                        setState(ReignState.REIGN_STATE_CONNECTING);
                        tryNextDevice();

                    } else {
                        // Ran out of devices to try
                        if (mDelegate != null) {
                            // With no candidates left, pairing is ended by clearing the queue,
                            // which also makes isPairing false.
                            pairingCandidates = null;
                            setState(ReignState.REIGN_STATE_NOT_CONNECTED, true);
                            mDelegate.onReignDidUpdatePairingState(PairingState.FAILED, 0);
                        }
                    }
                } else if (rebootedToOtau) {
                    // Scan automatically when the device reboots to OTAU mode
                    scanning = false;
                    // Both flags are cleared before scanAndConnect, which throws if scanning is
                    // still set; the state is left at OTA_RECONNECTING, which scanAndConnect keeps
                    // instead of moving to CONNECTING.
                    rebootedToOtau = false;
                    scanAndConnect();
                } else if (mState == ReignState.REIGN_STATE_OTA_BONDING) {
                    // Losing the link during OTA bonding cancels the bonding timeout and reports
                    // PAIRING_FAILED.
                    mWrongStateTask.cancel();
                    setState(ReignState.REIGN_STATE_NOT_CONNECTED, true);
                    mDelegate.onOtauStatusChanged(OtauStatus.State.OTAU_STATE_FAILED, 0, OtauStatus.Error.PAIRING_FAILED);
                } else if (mNotificationsIssueWorkaround.isRunning()) {
                    // Check the results of the workaround
                    mNotificationsIssueWorkaround.run(NotificationsIssueWorkaround.Event.DISCONNECTED);
                    // The workaround has seen the disconnect; the recovery phase end states decide
                    // whether to reconnect in normal mode or to report recovery complete.
                    switch (mState) {
                        case REIGN_STATE_OTA_RECOVERY_PHASE_1_END:
                            // Reconnect to the pod in normal mode
                            try {
                                startRecovery(RecoveryPhase.RECONNECT_NORMAL);
                            } catch (NoSuchAlgorithmException ex) {
                                BcLog.e(TAG, "Critical error: " + ex.getMessage());
                            }
                            break;
                        case REIGN_STATE_OTA_RECOVERY_PHASE_2_END:
                            // End recovery
                            setState(ReignState.REIGN_STATE_NOT_CONNECTED, true);
                            mDelegate.onOtauStatusChanged(OtauStatus.State.OTAU_STATE_RECOVERY_COMPLETE, 0, OtauStatus.Error.NO_ERROR);
                            break;
                        default:
                            // Outside recovery the delegate hears of the disconnection only while
                            // the workaround is waiting for its first connection.
                            if (mNotificationsIssueWorkaround.getState() == NotificationsIssueWorkaround.State.WAITING_FIRST_CONNECTION) {
                                // Let the host app know about the disconnection
                                mDelegate.onReignDisconnected(reportError, reportStatus);
                            }
                            break;
                    }
                } else {
                    // Plain disconnect: OTAU states are left as they are and not reported here,
                    // since their own flows handle them.
                    if (mDelegate != null && !mState.isOtauState()) {
                        mRecoveryPhase = RecoveryPhase.NONE;
                        setState(ReignState.REIGN_STATE_NOT_CONNECTED, true);
                        mDelegate.onReignDisconnected(reportError, reportStatus);
                    }
                }
            }
        }

        // Descriptor reads only record an error status and let the action queue move on.
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            setLastError(status, descriptor.getCharacteristic());
            mGattQueue.actionFinished();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Every notification is shown to the OTAU manager first, then matched by object
            // identity against the cached handles; a notification from any other characteristic is
            // ignored here.
            OtauManager.getInstance().onCharacteristicChanged(characteristic);
            // Generic data access handling
            if (characteristic == mCharAccelerometer) {
                Log.d(TAG, "onCharacteristicChanged - accelerometer");
                handleAccelerometerData(characteristic);
            } else if (characteristic == mCharStreaming) {
                Log.d(TAG, "onCharacteristicChanged - streaming");
                handleActivityStreamData(characteristic);
            } else if (characteristic == mCharConfiguration) {
                Log.d(TAG, "onCharacteristicChanged - configuration");
                handleConfigurationIndication(characteristic);
            } else if (characteristic == mCharBattery) {
                Log.d(TAG, "onCharacteristicChanged - battery");
                handleBatteryNotification(characteristic);
            } else if (characteristic == mCharSyncData) {
                Log.d(TAG, "onCharacteristicChanged - sync data");
                handleSyncDataFrame(characteristic);
            } else if (characteristic == mCharHeartRate) {
                Log.d(TAG, "onCharacteristicChanged - heart rate");
                handleHeartRateData(characteristic);
            }
        }

        // Finishes the queued write, then routes the result: characteristics outside the ZeroPro
        // list belong to the OTAU manager; ZeroPro writes only act on success.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BcLog.d(TAG, "onCharacteristicWrite " + characteristic.getUuid().toString() + " status: " + status);
            // The queue is advanced before the result is handled, so actions queued below run
            // after any already waiting.
            mGattQueue.actionFinished();
            // Writes to characteristics outside the ZeroPro service go to the OTAU manager
            boolean ours = false;
            // zeroProChars is null before discovery and after a disconnect, so then every write
            // result goes to the OTAU manager.
            if (zeroProChars != null) {
                for (BluetoothGattCharacteristic zeroProChar : zeroProChars) {
                    if (zeroProChar != null && zeroProChar.getUuid().equals(characteristic.getUuid())) {
                        ours = true;
                        break;
                    }
                }
            }
            if (!ours) {
                OtauManager.getInstance().onCharacteristicWrite(characteristic, status);
            } else {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    BcLog.e(TAG, "Write error: %d for characteristic %s", status, characteristic.getUuid().toString());
                } else {
                    // Data access handling
                    if (characteristic == mCharSyncFlowCtrl) {
                        // Completion of an ACK, NACK, START or END write drives the era delivery
                        // in handleFlowControlWrite.
                        handleFlowControlWrite(status);
                    } else if (characteristic == mCharBondCtrl) {
                        // Once bonded, send save command
                        byte[] command = new byte[] {CONFIG_COMMAND_SAVE};
                        // After the bond control write succeeds, a save command is queued so the
                        // pod keeps its bonding setting.
                        mGattQueue.add(new GattActionQueue.WriteGattAction(mCharConfiguration, command));
                    }
                }
            }
        }

        // Read completions go to the OTAU manager as well; only the sync header read continues a
        // flow here.
        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            setLastError(status, characteristic);
            OtauManager.getInstance().onCharacteristicRead(characteristic, status);
            // Data Access handling
            //  Note: onCharacteristicRead is not used for notifications
            mGattQueue.actionFinished();
            // The sync header read queued by setState(DATA_SYNC) is where a sync really starts.
            if (characteristic == mCharSyncHeader) {
                handleSyncHeader(characteristic);
            }
        }

        // Caches every ZeroPro characteristic handle; returns false and leaves them untouched when
        // the service is absent. The list stores the values the fields hold right now, and
        // mCharBattery is only set by the battery step that runs after this one.
        private boolean discoverZeroProService (BluetoothGatt gatt) {
            boolean result = false;
            mZeroProService = gatt.getService(UUID.fromString(Constants.BT_ZERO_PRO_SERVICE));
            if (mZeroProService != null) {
                result = true;
                BcLog.d(TAG, "Found ZeroPro service");
                mCharHeartRate = mZeroProService.getCharacteristic(UUID.fromString(Constants.BT_CHAR_HEART_RATE));
                mCharAccelerometer = mZeroProService.getCharacteristic(UUID.fromString(Constants.BT_CHAR_ACCELEROMETER));
                mCharConfiguration = mZeroProService.getCharacteristic(UUID.fromString(Constants.BT_CHAR_CONFIGURATION));
                mCharStreaming = mZeroProService.getCharacteristic(UUID.fromString(Constants.BT_CHAR_STREAMING));
                mCharSyncHeader = mZeroProService.getCharacteristic(UUID.fromString(Constants.BT_CHAR_SYNC_HEADER));
                mCharSyncData = mZeroProService.getCharacteristic(UUID.fromString(Constants.BT_CHAR_SYNC_DATA));
                mCharSyncFlowCtrl = mZeroProService.getCharacteristic(UUID.fromString(Constants.BT_CHAR_SYNC_FLOW_CONTOL));
                mCharBondCtrl = mZeroProService.getCharacteristic(UUID.fromString(Constants.BT_CHAR_BOND_CONTOL));
                // Entries may be null for characteristics a pod lacks; onCharacteristicWrite skips
                // null entries.
                zeroProChars = Arrays.asList(mCharHeartRate, mCharAccelerometer,
                        mCharStreaming, mCharConfiguration, mCharBattery,
                        mCharSyncData, mCharSyncHeader, mCharSyncFlowCtrl, mCharBondCtrl);
            }
            return result;
        }

        // Finds the standard Battery Level characteristic (0x2A19) and queues enabling its
        // notifications, except while pairing; mCharBattery is assigned inside the condition.
        private void discoverBatteryService (BluetoothGatt gatt) {
            final BluetoothGattService batteryService = gatt.getService(UUID.fromString(Constants.BT_BATTERY_SERVICE));
            if (!isPairing() && (batteryService != null) && (mCharBattery = batteryService.getCharacteristic(GattActionQueue.getFullUuid("2a19"))) != null) {
                if (mCharBattery.getDescriptor(GattActionQueue.UUID_CLIENT_CHAR_CONFIG) == null) {
                    Log.e(TAG, "Can't enable notifications on the battery service");
                } else {
                    mGattQueue.add(new GattActionQueue.EnableNotificationGattAction(mCharBattery));
                }
                BcLog.d(TAG, "Found Battery service, char = %s", mCharBattery);
            } else {
                if (batteryService == null) {
                    BcLog.e(TAG, "Couldn't find the Battery service!");
                } else if (mCharBattery == null) {
                    BcLog.e(TAG, "Couldn't find the Battery characteristic!");
                }
            }
        }

        // Runs the discovery steps in fixed order, unless the workaround is running and its
        // CONNECTED event says the pod should not be set up now.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BcLog.d(TAG, "onServicesDiscovered");
            // Do not add actions for the queue during the OTAU reconnection and recovery
            if (!mNotificationsIssueWorkaround.isRunning() || mNotificationsIssueWorkaround.run(NotificationsIssueWorkaround.Event.CONNECTED)) {
                // The handle is refreshed here because discovery can also follow a bonding event.
                mBluetoothGatt = gatt;
                Log.d(TAG, "Bluetooth gatt device status: " + gatt.getDevice().getBondState());

                // The boot mode step must come last: onBootModeDetected queues actions on handles
                // found in step 0 and relies on the OTAU manager having seen the services in step
                // 3.
                final int NUM_OF_AUX_SERVICES = 5; // ZeroPro, Battery, Bonding control, OTAU and reading of boot mode
                for (int discoveryStep = 0; discoveryStep < NUM_OF_AUX_SERVICES; discoveryStep++) {
                    BcLog.d(TAG, "Discovery step: %s", discoveryStep);
                    switch (discoveryStep) {
                        case 0:
                            // Check ZeroPro service and characteristics
                            if (!discoverZeroProService(gatt)) {
                                BcLog.e(TAG, "Couldn't find the ZeroPro service!");
                            }
                            break;
                        case 1:
                            // Check Battery Service and characteristics
                            discoverBatteryService(gatt);
                            break;
                        case 2:
                            // A pod supporting bonding must be bonded outside of pairing
                            if (!isPairing() && mCharBondCtrl != null && gatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE) {
                                // A pod with bond control that is not bonded is refused outside
                                // pairing: status 15 is recorded (mapped to ENCRYPTION_ERROR),
                                // DISCONNECTING is forced, and returning skips the OTAU and boot
                                // mode steps.
                                setLastError(15, null);
                                setState(ReignState.REIGN_STATE_DISCONNECTING, true);
                                return;
                            }
                            break;
                        // The OTAU manager receives the full service list, the bond state and
                        // whether the pod supports bonding.
                        case 3:
                            // Check OTAU services and characteristics
                            OtauManager.getInstance().onServicesDiscovered(HardwareBcReignService.this, gatt.getServices(), gatt.getDevice().getBondState(), mCharBondCtrl != null);
                            break; // case
                        // Reads the boot mode the OTAU manager worked out in step 3.
                        case 4:
                            // Read boot mode
                            onBootModeDetected(OtauManager.getInstance().getBootMode()); // Must go at the end
                            break;
                        default:
                            BcLog.e(TAG, "Invalid discovery step " + discoveryStep);
                    }
                }
            }
        }

        // Finishes a queued notification or indication change and turns the new descriptor value
        // into state changes for the characteristic it belongs to.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      int status) {
            BcLog.d(TAG, "onDescriptorWrite " + descriptor.getCharacteristic().getUuid() + " status = " + status);
            // The status is recorded and the OTAU manager informed before the queue advances.
            setLastError(status, descriptor.getCharacteristic());
            OtauManager.getInstance().onDescriptorWrite(descriptor, status);
            // Device access handling
            mGattQueue.actionFinished();
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            // The written value is read back from the local descriptor; any value other than the
            // disable value counts as notifying.
            boolean notifying = isNotifying(descriptor);
            if ((status != BluetoothGatt.GATT_SUCCESS)) {
                BcLog.e(TAG, "Error changing notification mState for %s (0x%02X)", characteristic.getUuid(), status);
            } else {
                BcLog.d(TAG, "Notification %s on %s", notifying ? "began" : "stopped", characteristic.getUuid());
                // The accelerometer descriptor decides between ACCELEROMETER and IDLE; setState is
                // skipped when already there, since it throws on an unchanged state, and the
                // delegate is told either way.
                if (characteristic == mCharAccelerometer) {
                    ReignState state = notifying ? ReignState.REIGN_STATE_ACCELEROMETER : ReignState.REIGN_STATE_IDLE;
                    if (mState != state) {
                        setState(state);
                    }
                    if (mDelegate != null) {
                        mDelegate.onReignStateChanged(mState);
                    }
                } else if (characteristic == mCharSyncData) {
                    // Handle Sync Data updates
                    if (!notifying && mDelegate != null) {
                        // Turning sync data notifications off tells the delegate the current
                        // state, for example IDLE after a finished sync.
                        mDelegate.onReignStateChanged(mState);
                    }
                } else if (characteristic == mCharConfiguration) {
                    // Configuration indications being enabled marks the end of connection setup in
                    // application mode, so the pod becomes IDLE; during recovery this is also
                    // where the second OTA starts.
                    if (mDelegate != null && !isPairing()) {
                        setState(ReignState.REIGN_STATE_IDLE);
                        // Recovery state machine
                        if (mRecoveryPhase == RecoveryPhase.RECONNECT_NORMAL) {
                            try {
                                startRecovery(RecoveryPhase.SECOND_OTA);
                            } catch (NoSuchAlgorithmException e) {
                                BcLog.e(TAG, "Critical error : " + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    };
    /**
     * Scan results lead to a connection only in CONNECTING or OTA_RECONNECTING, only for named
     * devices and only while no connection is open; which device is wanted depends on the recovery
     * phase.
     */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // Logging only; the connection decisions below use their own name and address
                    // tests.
                    if (device.getName() != null && device.getName().contains(REIGN_NAME)) {
                        BcLog.d(TAG, "Found device: address = %s, name = %s, rssi = %d", device.getAddress(), device.getName(), rssi);
                    }

                    if (mState != ReignState.REIGN_STATE_CONNECTING && mState != ReignState.REIGN_STATE_OTA_RECONNECTING) {
                        // Ignore the scan result: it was canceled.
                        BcLog.w(TAG, "Scan was cancelled. Ignoring result.");
                    } else {
                        // Devices with no advertised name are skipped in every phase.
                        if (device.getName() != null) {

                            // Ignore devices showing up while a connection is still in use
                            if (mGattQueue != null) {
                                BcLog.w(TAG, "mGattQueue is not null, exiting...");
                            } else {
                                // Connect to devices according to the recovery phase state
                                final String pairedDeviceAddress = getPairedDeviceBluetoothAddress();
                                // Names a pairing candidate must match exactly.
                                final ArrayList<String> deviceNames = new ArrayList<String>();
                                deviceNames.add(REIGN_NAME);
                                switch (mRecoveryPhase) {
                                    case NONE:
                                        // Handle pairing operations
                                        if (pairingCandidates != null || pairedDeviceAddress == null) {
                                            // Candidates are collected only while pairing with no
                                            // stored address (initiatePairing removes the stored
                                            // one); PriorityQueue.contains uses equals, so a
                                            // device seen twice is queued once.
                                            if (pairingCandidates != null && pairedDeviceAddress == null) {
                                                if (!device.getAddress().equals("") && deviceNames.contains(device.getName())
                                                        && !pairingCandidates.contains(device)) {
                                                    pairingCandidates.offer(device);
                                                }
                                            } else {
                                                // Both remaining cases are inconsistent pairing
                                                // states and are only logged.
                                                if (pairedDeviceAddress == null && pairingCandidates == null) {
                                                    Log.e(TAG, "Critical error: no pairing device found and not searching for new candidates.");
                                                } else {
                                                    Log.e(TAG, "Critical error: paired device fond but searching for new candidates.");
                                                }
                                            }
                                        } else {
                                            // Only connect to the device if we are scanning
                                            if (isScanning() && device.getAddress().equals(pairedDeviceAddress)) {
                                                // Normal reconnection to the stored address: the
                                                // OTAU timeout is cancelled, scanning stops before
                                                // the connection is made, and the sleep holds this
                                                // callback thread briefly.
                                                mWrongStateTask.cancel();
                                                stopScanning();
                                                sleep(SLEEP_TIME);
                                                connectDevice(device);
                                            }
                                        }
                                        break;
                                    // Recovery scan: the first device advertising the OTAU name is
                                    // taken and the phase returns to NONE, so the rest of the flow
                                    // runs as a normal OTAU connection.
                                    case SCAN_FOR_OTA:
                                        // Only connect to the device if we are scanning
                                        if (isScanning() && device.getName().equals(REIGN_OTAU_NAME)) {
                                            mWrongStateTask.cancel();
                                            stopScanning();
                                            mRecoveryPhase = RecoveryPhase.NONE;
                                            sleep(SLEEP_TIME);
                                            connectDevice(device);
                                        }
                                        break;
                                    // Both recovery reconnections accept only the address recorded
                                    // in mRecoveryAddress, compared without case.
                                    case SECOND_OTA:
                                    case RECONNECT_NORMAL:
                                        // Only connect to the device if we are scanning
                                        if (isScanning()) {
                                            // Only reconnect to the pod being recovered
                                            if (device.getAddress().equalsIgnoreCase(mRecoveryAddress)) {
                                                stopScanning();
                                                sleep(SLEEP_TIME);
                                                connectDevice(device);
                                            }
                                        }
                                        break;
                                }
                            }
                        }
                    }
                }
            };
    /**
     * Current step of the recovery flow; NONE outside recovery. It changes how scan results, the
     * OTAU reset event and version replies are handled.
     */
    private volatile RecoveryPhase mRecoveryPhase = RecoveryPhase.NONE;
    /**
     * Set by rebootToOtauMode so the expected disconnect restarts scanning and setLastError
     * ignores the remote-terminated status.
     */
    private boolean rebootedToOtau;
    /**
     * Pending inactivity NACK; replaced on every data frame.
     */
    private TimerTask mInactivityTask;
    /**
     * State of the sync in progress; replaced by resetDataSync.
     */
    private SyncProcess mSyncData;
    // Firmware version
    private BcReignService.Version mFwVersion;
    /**
     * Address to reconnect to between recovery passes.
     */
    private String mRecoveryAddress;
    /**
     * OTA passes still to run and passes in total; onOtauStatusChanged uses both to scale progress
     * across passes, and OTA_COMPLETED decrements the first.
     */
    private int mOtauToGo = 0;
    private int mTotalOtau = 0;
    /**
     * Firmware and key files kept by saveOtauFiles for the flashing step, which may run on a later
     * connection.
     */
    private byte[] mImageFile;
    private byte[] mKeysFile;
    /**
     * Set when the service is destroyed mid-flash; the OTA completion then stops the service.
     */
    private boolean destroyAfterOta = false;
    /**
     * ECG library that turns short-packet samples into heart-rate messages delivered to
     * heartRateHandler.
     */
    private TGLibECGBasic tglLib;
    /**
     * Reassembly buffer: the first long packet fills the first half, the next fills the second
     * half.
     */
    private byte[] longHrPacket = new byte[LONG_HR_PACKET_SIZE * 2];
    // Poor signal ranges from 0-200, 0 meaning that the signal quality is perfect
    private int poorSignal = DEFAULT_POOR_SIGNAL;
    /**
     * Holds the latest heart rate and RR interval together; each report hands the delegate a new
     * copy.
     */
    private HrData lastHrData = new HrData(0, 0);
    /**
     * Error and raw status of the latest failure, reported with the next disconnect and then
     * reset.
     */
    private Error lastError = Error.NO_ERROR;
    private int lastErrorStatus = 0;
    private DeviceDB deviceDatabase;
    /**
     * Helper that, while running, takes over the handling of connect and disconnect events around
     * OTAU resets.
     */
    private NotificationsIssueWorkaround mNotificationsIssueWorkaround = new NotificationsIssueWorkaround(this);
    // TGLib handler
    private Handler heartRateHandler = new Handler() {
        // Receives ECG library messages; heart-rate and RR-interval messages update lastHrData and
        // are reported together, except while pairing.
        @Override
        public void handleMessage(Message msg) {
            boolean newHrData = false;
            switch (msg.what) {
                case TGLibECGBasic.MSG_ECG_SMOOTHED_WAVE:
                    break;
                case TGLibECGBasic.MSG_ECG_HEART_RATE:
                    BcLog.d(TAG, "HeartRate: " + msg.arg1 + "\n");
                    // arg1 carries the value for each message type.
                    lastHrData.heartRate = msg.arg1;
                    newHrData = true;
                    break;
                case TGLibECGBasic.MSG_ECG_R2R_INTERVAL:
                    BcLog.d(TAG, "RRInt: " + msg.arg1 + "\n");
                    BcLog.d(TAG, "HeartBeatCount: " + tglLib.getTotalRRintNum() + "\n");
                    lastHrData.rrInterval = msg.arg1;
                    newHrData = true;
                    break;
                case TGLibECGBasic.MSG_ECG_HRV:
                    BcLog.d(TAG, "" + msg.arg1 + "\n");
                    break;
                case TGLibECGBasic.MSG_ECG_RPEAK_DETECTED:
                    // arg1 = 0: R-peak is not detected
                    // arg1 = 1: R-peak is detected
                    if (msg.arg1 == 1)
                        BcLog.d(TAG, "R-peak is detected\n");
                    break;
                default:
                    BcLog.d(TAG, "Unkbown data");
                    break;
            }
            if (newHrData) {
                // Reports are suppressed while pairing, where the heart-rate characteristic is
                // only used for the signal test.
                if ((pairingCandidates == null) && (mDelegate != null)) {
                    BcLog.d(TAG, String.format("Reporting HR data : %d -- %d", lastHrData.heartRate, lastHrData.rrInterval));
                    mDelegate.onReignHRStreamDataReceived(new HrData(lastHrData.heartRate, lastHrData.rrInterval));
                }
            }
            super.handleMessage(msg);
        }

    };
    /**
     * Single instances, so start and cancel work on the same posted runnable.
     */
    private ScanFailedTask mScanFailedTask = new ScanFailedTask();
    private WrongStateTask mWrongStateTask = new WrongStateTask();

    /**
     * Logs the library version on construction.
     */
    public HardwareBcReignService() {
        BcLog.d(TAG, "HardwareBcReignService " + getLibraryVersion());
    }

    @Override
    public Version getLibraryVersion() {
        return VERSION;
    }

    // Device state
    private void checkOtauBonding() {
        // Bonding in OTAU mode runs on the main thread and only from API 19, where createBond is
        // public; an unbonded pod starts bonding under a timeout, one that is bonding keeps
        // OTA_BONDING, and a bonded one goes straight to the bootloader version read.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Check bonding mState
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Only a pod advertising the OTAU name is handled; any other device is left as
                    // it is.
                    if (mBluetoothGatt.getDevice().getName().equals(REIGN_OTAU_NAME)) {
                        switch (mBluetoothGatt.getDevice().getBondState()) {
                            case BluetoothDevice.BOND_NONE:
                                BcLog.d(TAG, "Device not bonded. Starting to bond.");
                                // The timeout is armed before the state changes; the bond event in
                                // mReceiver or the bonded case below cancels it.
                                mWrongStateTask.start(ReignState.REIGN_STATE_OTA_BONDING);
                                setState(ReignState.REIGN_STATE_OTA_BONDING);
                                // A false result is only logged; the timeout still ends the
                                // attempt.
                                if (!mBluetoothGatt.getDevice().createBond()) {
                                    BcLog.e(TAG, "Bonding could not start.");
                                }
                                break;
                            case BluetoothDevice.BOND_BONDING:
                                BcLog.d(TAG, "Device is bonding.");
                                if (mState == ReignState.REIGN_STATE_OTA_BONDING) {
                                    mWrongStateTask.cancel();
                                } else {
                                    setState(ReignState.REIGN_STATE_OTA_BONDING);
                                }
                                break;
                            case BluetoothDevice.BOND_BONDED:
                                BcLog.d(TAG, "No bonding needed: the device is already bonded.");
                                if (mState == ReignState.REIGN_STATE_OTA_BONDING) {
                                    mWrongStateTask.cancel();
                                }
                                // A bonded pod needs no pairing step and goes to reading its
                                // bootloader version.
                                readBootloaderVersion();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        });
    }

    // ZeroPro Service Callbacks
    private void handleFlowControlWrite(int status) {
        // Handles completion of a flow-control write; an empty queue means the write was a START,
        // END or NACK, or an ACK with nothing waiting, and only logs.
        if (mSyncData.ackedFramesQueue.size() == 0) {
            BcLog.d(TAG, "SYNC: Got Flow Control command response");
        } else {
            BcLog.d(TAG, "SYNC: Got ACK response for EraID %d, status = %d", mSyncData.ackEraIdInProgress, status);

            // A failed ACK write restarts the window from the era after the last acknowledged one
            // and drops the queued eras.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                sendSyncNack(mSyncData.lastSuccessfullyAckedEraID + 1);
                mSyncData.ackedFramesQueue.clear();
            } else {
                // ackEraIdInProgress is zero only before any ACK was sent in this sync.
                if (mSyncData.ackEraIdInProgress != 0) {
                    // Write status = 0 => Ack was successful, add the data to the result
                    BcLog.d(TAG, "SYNC: %d eras in queue", mSyncData.ackedFramesQueue.size());
                    if (mSyncData.inactivityTimer != null) {
                        mSyncData.inactivityTimer.purge();
                    }
                    // The ACK is confirmed, so every queued era up to this id can be delivered.
                    mSyncData.lastSuccessfullyAckedEraID = mSyncData.ackEraIdInProgress;

                    // Eras are delivered in queue order; the first era beyond the acknowledged id
                    // stops delivery, and the delivered eras ahead of it are removed so it stays
                    // queued.
                    for (int i = 0; i < mSyncData.ackedFramesQueue.size(); i++) {
                        TimedEra era = mSyncData.ackedFramesQueue.get(i);
                        if (era.eraID > mSyncData.ackEraIdInProgress) {
                            BcLog.d(TAG, "SYNC: Found queued era with EraID %d, ignoring", era.eraID);
                            // Remove acked elements from the queue
                            for (int j = 0; j < i; j++) {
                                mSyncData.ackedFramesQueue.remove(0); // FIFO queue
                            }
                            return;
                        }
                        // Hand the acked era over to the delegate
                        BcLog.d(TAG, "SYNC: Saving EraID %d", era.eraID);

                        if (mDelegate != null) {
                            mDelegate.onReignSyncDataReceived(era.data);
                        }

                        // Delivering the last era ends the sync: END is written, the state returns
                        // to IDLE and the delegate is told.
                        if (era.eraID == mSyncData.eras) {
                            // End of sync
                            sendEndSync(mSyncData.lastSuccessfullyAckedEraID);
                            setState(ReignState.REIGN_STATE_IDLE);
                            if (mDelegate != null) {
                                mDelegate.onReignSyncFinished();
                            }
                            break;
                        }

                    }
                    // Everything queued was delivered, or the sync ended.
                    mSyncData.ackedFramesQueue.clear();

                } else {
                    BcLog.d(TAG, "SYNC: No ACK EraID in progress");
                }
            }
        }
    }

    /**
     * Reads the sync header: byte 0 mode, bytes 1-2 era count, bytes 3-10 a 64-bit storage time
     * delta in four little-endian 16-bit words, bytes 11-14 the total epoch count, byte 15 the
     * current epoch index and byte 16 the sample index within it.
     */
    private void handleSyncHeader(BluetoothGattCharacteristic characteristic) {
        int mode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

        int eras = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1);
        // Example: words 0x0001, 0x0002, 0, 0 give 1 + (2 << 16) = 131073.
        long storageTimeDelta = ((long) characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 3).intValue() << 0) +
                ((long) characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 5).intValue() << 16) +
                ((long) characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 7).intValue() << 32) +
                ((long) characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 9).intValue() << 48);
        int storageTotalEpochCnt = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 11);
        int storageCurrentEpochIndex = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 15);
        int storageEpochSampleCntIndex = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 16);

        // The header is ignored during pairing.
        if (pairingCandidates == null) {
            if (mDelegate != null) {
                mDelegate.onReignStateChanged(mState);
            }
            // With nothing stored, the sync is started and ended at once, reporting a 10 second
            // epoch and zero eras.
            if (eras == 0) {
                // No data to sync => terminate sync process
                if (mDelegate != null) {
                    mDelegate.onReignSyncStarted(10.0, 0);
                }
                sendEndSync(0);
                setState(ReignState.REIGN_STATE_IDLE);
                if (mDelegate != null) {
                    mDelegate.onReignSyncFinished();
                }
            } else {
                // A fresh SyncProcess starts with era 1 expected and parity 0.
                resetDataSync();
                mSyncData.eras = eras;
                // Each era arrives as two notifications.
                mSyncData.remainingNotifications = eras * 2;
                // Epoch length in seconds, falling back to 10 when either input is zero. Example:
                // a delta of 20,000,000,000 over 2000 epochs gives 10,000,000 / 1,000,000 = 10.0.
                mSyncData.epochLength = (storageTimeDelta == 0 || storageTotalEpochCnt == 0) ? 10 : (((double) storageTimeDelta / (double) storageTotalEpochCnt) / 1000000.0);
                // Start time is now minus the stored time in epochs times the epoch length.
                // Example: 4 eras, epoch index 3, sample index 125, 10 second epochs: (60 + 3 +
                // 0.5) * 1000 * 10 = 635,000 ms before now.
                mSyncData.startTime = new Date(new Date().getTime() - (int) (1000 * (eras * NUM_EPOCHS_IN_ERA + storageCurrentEpochIndex + ((double) storageEpochSampleCntIndex / 250)) * mSyncData.epochLength));
                BcLog.d(TAG, "storageTimeDelta: %d, storageTotalEpochCnt: %d, eras = %d, epoch length = %f",
                        storageTimeDelta, storageTotalEpochCnt, eras, mSyncData.epochLength);
                BcLog.d(TAG, "msyncData.startTime = " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(mSyncData.startTime));
                // The start command written next is [FLOW_COMMAND_START, SYNC_WINDOW_SIZE]; its
                // completion only logs, and frames then arrive on the sync data characteristic.
                BcLog.d(TAG, "SYNC: Start command, window = %d", SYNC_WINDOW_SIZE);
                // Get sync data: start command
                mGattQueue.add(new GattActionQueue.WriteGattAction(mCharSyncFlowCtrl, new byte[]{FLOW_COMMAND_START, SYNC_WINDOW_SIZE}));
                if (mDelegate != null) {
                    mDelegate.onReignSyncStarted(mSyncData.epochLength, eras);
                }
            }
        }
    }

    /**
     * Parses one half of an era: bytes 0-1 are the era id and byte 2 the parity; the payload is
     * bytes 3-18 for parity 0 and bytes 3-10 for parity 1, and copyOfRange pads with zeros when
     * the frame is shorter than that end.
     */
    private void handleSyncDataFrame(BluetoothGattCharacteristic characteristic) {
        byte[] rawValue = characteristic.getValue();
        if (rawValue == null || rawValue.length < 3) {
            BcLog.d(TAG, "Data frame too short, ignoring");
            return;
        }
        // Get era id
        int eraID = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        // Values shorter than 3 bytes were rejected above, so these fixed offsets are present.
        int parity = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);

        // Get data
        byte[] payload = Arrays.copyOfRange(characteristic.getValue(), 3, parity == 0 ? 19 : 11);
        BcLog.d(TAG, "Got data frame, EraID = %d.%d, raw = ", eraID, parity);
        StringBuilder buf = new StringBuilder();
        buf.append(String.format("", characteristic.getValue()[0]));
        for (int i = 1; i < characteristic.getValue().length; i++) {
            buf.append(String.format("", characteristic.getValue()[i]));
        }
        buf.append("]");
        BcLog.d(TAG, buf.toString());

        // Check parity
        if (eraID == mSyncData.expectedEraID && parity == 0) {
            // A first half of the expected era is stored and the second half awaited; setting the
            // counter to the window size makes the next NACK go out even if it names the same era.
            mSyncData.lastSentNackCounter = SYNC_WINDOW_SIZE; // Accept nack again
            mSyncData.expectedParity = 1;
            mSyncData.currentSyncFrame = payload;
        } else if (eraID == mSyncData.expectedEraID && parity == mSyncData.expectedParity) {
            // Previous was parity 0 and we are in sync
            if (mSyncData.currentSyncFrame != null) {
                // Good case: Both parts are present
                byte[] part1 = mSyncData.currentSyncFrame;
                // The second half holds four stride counts.
                byte[] part2 = payload;
                // Low nibble of the first byte: number of epochs in the era
                int epochTimeLength = Math.min(part1[0] & 0x0f, part1.length - 1);

                // epochTimeLength above is the low nibble of the first byte, capped at 15 entries;
                // the high nibble becomes the era flags. Example: 0x2F gives flags 2 and 15
                // epochs.
                SyncData d = new SyncData();
                d.eraFlags = (part1[0] & 0xf0) >>> 4;
                d.epochData = new EpochData[epochTimeLength];

                // Get epochdata
                for (int i = 0; i < epochTimeLength; i++) {
                    // Each epoch byte carries its activity type in the high nibble and its second
                    // value in the low nibble.
                    d.epochData[i] = new EpochData(ActivityType.get((part1[i + 1] & 0xf0) >> 4), (part1[i + 1] & 0x0f) >> 0);
                }
                // Get strides data from the second part
                ByteBuffer buffer = ByteBuffer.wrap(part2).order(ByteOrder.LITTLE_ENDIAN);
                // Four little-endian 16-bit counts, each masked to 0..65535.
                ShortBuffer shortBuffer = buffer.asShortBuffer();
                d.strideData = new StrideData.Builder()
                        .setWalkingSteps(0xffff & shortBuffer.get())
                        .setRunningStrides(0xffff & shortBuffer.get())
                        .setSwimmingStrokes(0xffff & shortBuffer.get())
                        .setCyclingRevs(0xffff & shortBuffer.get())
                        .createStrideData();

                // In milliseconds
                d.eraStartTime = new Date(mSyncData.startTime.getTime() + (int) (((eraID - 1) * NUM_EPOCHS_IN_ERA * mSyncData.epochLength) * 1000));

                // eraStartTime, set just above, is startTime plus (eraID - 1) eras of epochs.
                // Example: era 3 with 10 second epochs starts 2 * 15 * 10 = 300 s, or 300,000 ms,
                // after startTime.
                TimedEra timedEra = new TimedEra();
                timedEra.data = d;
                timedEra.eraID = eraID;
                // The era is held until the ACK that covers it is written successfully.
                mSyncData.ackedFramesQueue.add(timedEra);

                // Reset flow
                mSyncData.currentSyncFrame = null;
                // The next frame must be the first half of the following era.
                mSyncData.expectedEraID = eraID + 1;
                mSyncData.expectedParity = 0;
                sendSyncProgress(eraID);
                // Send ack at the end of each window or of the sync
                if (eraID % SYNC_WINDOW_SIZE == 0 || eraID == mSyncData.eras) {
                    // Example with 30 eras: ACKs go out after eras 24 and 30.
                    sendSyncAck(eraID);
                }
            } else {
                // Bad case: First part missing
                BcLog.d(TAG, "First part NOT received");
                // The era is requested again from its first half.
                sendSyncNack(eraID);
            }

        } else {
            BcLog.d(TAG, "Data error");
            // Any other era or parity restarts from the era after the last acknowledged one.
            sendSyncNack(mSyncData.lastSuccessfullyAckedEraID + 1);
        }

        // If no data frames are received in INACTIVITY_TO_MS, a NACK is sent
        if (mSyncData.inactivityTimer == null) {
            // A timer is created lazily and reused for the rest of the sync; each frame replaces
            // the pending task, so a NACK fires only after a full second without frames.
            mSyncData.inactivityTimer = new Timer("InactivityTimer");
        }
        if (mInactivityTask != null) {
            mInactivityTask.cancel();
        }
        // Removes cancelled tasks from the timer's queue.
        mSyncData.inactivityTimer.purge();
        mInactivityTask = new TimerTask() {
            @Override
            public void run() {
                BcLog.d(TAG, "SYNC: inactivity timer expired!");
                // Runs on the timer thread.
                sendSyncNack(mSyncData.lastSuccessfullyAckedEraID + 1);
            }
        };
        mSyncData.inactivityTimer.schedule(mInactivityTask, INACTIVITY_TO_MS);
    }

    // Battery Service Callbacks
    private void handleBatteryNotification(BluetoothGattCharacteristic characteristic) {
        // Byte 0 of the Battery Level value, passed on as a byte.
        byte batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0).byteValue();
        if (mDelegate != null) {
            mDelegate.onReignBatteryLevelUpdated(batteryLevel);
        }
    }

    // Configuration Service Callbacks
    private void pairDisconnectAndTell() {
        // Stores the address (which also stops scanning and clears the candidates), then
        // disconnects and reports the pairing as complete.
        pairDevice(mBluetoothGatt.getDevice().getAddress());
        bondingToPairedDevice = false;
        pairingCandidates = null;
        disconnect();
        mDelegate.onReignDidUpdatePairingState(PairingState.COMPLETE, 100);
    }

    private void handleConfigurationIndication(BluetoothGattCharacteristic characteristic) {
        // Check for matching command id
        byte configId = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0).byteValue();
        // Byte 0 of an indication is the config id it answers.
        switch (configId) {
            case CONFIG_ID_FW_VERSION:
                final BcReignService.Version fwVersion = new BcReignService.Version(
                        characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1),
                        characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2),
                        characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3));
                BcLog.d(TAG, "Got FW version: %s", Arrays.toString(characteristic.getValue()));
                // Only the library's own request continues the connect or pairing flow; the flag
                // is cleared so a later user request is reported normally.
                if (mInternalFwVersionRequest) {
                    mInternalFwVersionRequest = false;
                    if (bondingToPairedDevice) {
                        // Newer firmware gets the disconnect command, and the pairing is then
                        // stored by the disconnect handling in onConnectionStateChange; older
                        // firmware is stored here and then disconnected.
                        if (fwVersion.atLeast(HAS_RESET_FW_VERSION)) {
                            sendDisconnectCommand();
                        } else {
                            pairDisconnectAndTell();
                        }
                    } else if (mRecoveryPhase == RecoveryPhase.NONE) {
                        // A normal connection in application mode ends here: the version is kept
                        // for choosing the disconnect method and the delegate is told the pod is
                        // connected; recovery phases stay silent.
                        mFwVersion = fwVersion;
                        mDelegate.onReignConnected(BootMode.BOOT_MODE_APP, mBluetoothGatt.getDevice().getAddress());
                    }
                } else if (mDelegate != null) {
                    // A user request made with requestFirmwareVersion.
                    mDelegate.onReignFwVersionReceived(fwVersion);
                }
                break;
            case CONFIG_ID_LED_CONFIG:
                int config = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1).byteValue();
                BcLog.d(TAG, "Got led configuration : " + config);
                if (mDelegate != null) {
                    // The byte is used as an index into the LedConfiguration values.
                    mDelegate.onLedConfigurationReceived(BcReignService.LedConfiguration.values()[config]);
                }
                break;
            case CONFIG_ID_SWIMMING:
                // Any non-zero byte means swimming detection is on.
                boolean swimmingDetected = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1).byteValue() != 0;
                BcLog.d(TAG, "Got swimming detection flag : " + swimmingDetected);
                if (mDelegate != null) {
                    mDelegate.onSwimmingDetectionFlagReceived(swimmingDetected);
                }
                break;
            default:
                BcLog.w(TAG, "Unhandled configuration update for config_id = %d", configId);
                break;
        }
    }

    // Notification helpers
    private boolean isNotifying(BluetoothGattDescriptor descriptor) {
        // If notifications have been enabled, return true.
        byte[] descriptorValue = descriptor.getValue();
        // A null value counts as not notifying; any value other than the two-byte disable value,
        // including the indication value, counts as notifying.
        return descriptorValue != null && !((descriptorValue[0] == BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE[0]) && (descriptorValue[1] == BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE[1]));
    }

    /**
     * Reads the locally cached descriptor value rather than reading from the pod; characteristics
     * without the client configuration descriptor count as not notifying.
     */
    private boolean isNotifying(BluetoothGattCharacteristic characteristic) {
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(GattActionQueue.UUID_CLIENT_CHAR_CONFIG);
        return descriptor != null && isNotifying(descriptor);
    }

    /**
     * Lets the OTAU side queue GATT actions; they are dropped when there is no connection.
     */
    public void addAction(GattActionQueue.GattAction gattAction) {
        if (mGattQueue != null) {
            BcLog.d(TAG, "addAction: " + gattAction.toString());
            mGattQueue.add(gattAction);
        }
    }

    /**
     * Device data read in READ_CSKEYS is stored under the connected address and the pod is
     * rebooted into OTAU mode; nothing happens in IDLE. In the second recovery pass, the address
     * inside the data becomes the recovery address.
     */
    public void onCsKeysRead(int[] btAddress, int xtalTrim) throws ReignNotConnectedException, IllegalStateException {
        if (mState != ReignState.REIGN_STATE_IDLE) {
            mWrongStateTask.cancel();
            DeviceDB.DeviceData data = new DeviceDB.DeviceData(btAddress, xtalTrim);
            deviceDatabase.put(mBluetoothGatt.getDevice().getAddress(), data);
            if (mRecoveryPhase == RecoveryPhase.SECOND_OTA) {
                mRecoveryAddress = OtauManager.toString(btAddress);
                BcLog.d(TAG, "Set recovery address: " + mRecoveryAddress);
            }
            rebootToOtauMode();
        }
    }

    /**
     * Only acted on while waiting for the bootloader version: the pod becomes OTA_IDLE, is
     * reported as connected in OTAU mode outside recovery, and any pending OTA pass starts
     * flashing.
     */
    public void onBootloaderVersionRead(int version) {
        if (mState == ReignState.REIGN_STATE_OTA_BOOTLOADER_VERSION) {
            setState(ReignState.REIGN_STATE_OTA_IDLE);
            if (mDelegate != null && mRecoveryPhase == RecoveryPhase.NONE) {
                mDelegate.onReignConnected(BootMode.BOOT_MODE_OTAU, mBluetoothGatt.getDevice().getAddress());
            }
            if (mOtauToGo > 0) {
                startOtau();
            }
        }
    }

    /**
     * Passing through IDLE first lets the HEART_RATE pre-actions enable only the heart-rate
     * stream; a pod without that characteristic is disconnected after 500 ms.
     */
    private void startHeartRateTest() {
        setState(ReignState.REIGN_STATE_IDLE);
        if (mCharHeartRate != null) {
            setState(ReignState.REIGN_STATE_HEART_RATE);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The test ends by disconnecting only if nothing moved the state away from
                    // HEART_RATE meanwhile.
                    if (isConnected()) {
                        if (mState == ReignState.REIGN_STATE_HEART_RATE) {
                            disconnect();
                        }
                    }
                }
            }, PAIRING_TIMEOUT_MS);
        } else {
            Log.e(TAG, "Trying to pair but no Heart Rate service found!");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isConnected()) {
                        disconnect();
                    }
                }
            }, 500);
        }
    }

    /**
     * Called last in service discovery. In application mode a pairing candidate starts the
     * heart-rate test, a pod bonding for pairing only requests its version, and a normal
     * connection enables configuration indications and sync data before requesting the version;
     * OTAU mode goes to bonding.
     */
    void onBootModeDetected(BootMode bootMode) {
        if (bootMode == BootMode.BOOT_MODE_APP) {
            if (isPairing() && !bondingToPairedDevice) {
                startHeartRateTest();
            } else if (bondingToPairedDevice) {
                enableIndication(mCharConfiguration);
                internalRequestFirmwareVersion();
            } else {
                // Normal connection
                enableIndication(mCharConfiguration);
                enableNotification(mCharSyncData);
                internalRequestFirmwareVersion();
            }
        } else {
            // If the device is currently in OTAU mode, handle bonding
            checkOtauBonding();
        }
    }

    private void readBootloaderVersion() {
        // Read device version
        try {
            // Moving to the bootloader version state is allowed from OTA bonding or reconnecting;
            // a pod found in OTAU mode by a normal reconnect is still CONNECTING, so that case is
            // forced, and any other state rethrows.
            setState(ReignState.REIGN_STATE_OTA_BOOTLOADER_VERSION);
        } catch (ReignStateException e) {
            if (mState == ReignState.REIGN_STATE_CONNECTING) {
                BcLog.d(TAG, "Paired device seems to be stuck in OTAU mode. Proceeding.");
                setState(ReignState.REIGN_STATE_OTA_BOOTLOADER_VERSION, true);
            } else {
                throw e;
            }
        }
        // Fails the OTAU with BOOTLOADER_VERSION_TIMEOUT if the version does not arrive in time.
        mWrongStateTask.start(ReignState.REIGN_STATE_OTA_BOOTLOADER_VERSION);
        OtauManager.getInstance().readBootloaderVersion();
    }

    @Override
    public boolean isScanning() {
        return scanning;
    }

    /**
     * Only pods exposing the bond control characteristic support bonding.
     */
    private boolean supportsBonding() {
        return mCharBondCtrl != null;
    }

    /**
     * False when not connected.
     */
    private boolean isBonded() {
        return isConnected() && mBluetoothGatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED;
    }

    @Override
    public boolean isPairing() {
        // Pairing is in progress exactly while candidates are being collected or tried.
        return pairingCandidates != null;
    }

    // Setup stuff
    @Override
    public void onCreate() {
        // The main-looper handler created here runs all posted GATT work and both timeout tasks;
        // the bond receiver stays registered until onDestroy.
        BcLog.d(TAG, "onCreate()");
        handler = new Handler(getMainLooper());
        // Bonding events registration
        registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }

    /**
     * Must run before scanning or pairing: it fetches the manager and adapter once, returning
     * false if either is missing, sets up the ECG library with heartRateHandler and opens the
     * device data database.
     */
    @Override
    public boolean initialize() {
        // Allows disk access on the calling thread for the preferences and the database.
        StrictMode.allowThreadDiskReads();
        StrictMode.allowThreadDiskWrites();
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                BcLog.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                BcLog.e(TAG, "Unable to obtain a BluetoothAdapter.");
                return false;
            }
        }

        // Initialize library
        tglLib = new TGLibECGBasic(50);
        /* Set the handler and time interval to output the HR information */
        tglLib.setHandler(heartRateHandler);

        tglLib.setHRVOutputInterval(15);

        // Device data is keyed by BT address and read back by readCsKeys and startOtau.
        deviceDatabase = DeviceDB.open(this, DEVICE_DATABASE_FILENAME);
        return true;
    }

    @Override
    public boolean isBluetoothEnabled() {
        return mBluetoothAdapter.isEnabled();
    }

    @Override
    public void setDelegate(BcReignDelegate delegate) {
        this.mDelegate = delegate;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void scanAndConnect() {
        scanAndConnect(SCAN_TIMEOUT_MS);
    }

    // Connection stuff
    public void scanAndConnect(int timeout) throws ReignStateException {
        // Pairing must not be running; the state moves to CONNECTING unless the pod is being
        // reconnected after an OTAU reboot, and an overlapping scan throws after that state
        // change.
        if (isPairing()) {
            throw new ReignPairingException();
        }
        if (mState != ReignState.REIGN_STATE_OTA_RECONNECTING) {
            setState(ReignState.REIGN_STATE_CONNECTING);
        }
        BcLog.d(TAG, "scanAndConnect");
        if (scanning) {
            throw new ReignConnectOverlap();
        }
        scanning = true;
        // The adapter is fetched again on each call; without one, scanning is flagged but never
        // started.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            BcLog.e(TAG, "Unable to obtain a BluetoothAdapter.");
        } else {
            SharedPreferences pairingPreferences = getApplicationContext().getSharedPreferences(
                    BC_REIGN_LIBRARY_DATA, Context.MODE_PRIVATE);
            // ScanFailedTask ends the attempt if no connection is made within the timeout.
            mScanFailedTask.start(timeout);
            startScanning();
        }
    }

    /**
     * Starts pairing: any pending scanAndConnect is aborted, the stored address is removed, and
     * candidates are then collected by a timed scan, after first disconnecting any open
     * connection.
     */
    @Override
    public void initiatePairing() {
        if (isPairing()) {
            throw new ReignPairingException();
        }
        Log.d(TAG, "initiatePairing");
        if (mState == ReignState.REIGN_STATE_CONNECTING) {
            Log.d(TAG, "Previous scan and connect attempt detected. Aborting scan and initiating pairing");
            mScanFailedTask.cancel();
            setState(ReignState.REIGN_STATE_NOT_CONNECTED, true);
            stopScanning();
            try {
                // Blocks the calling thread for 2 s after stopping the earlier scan.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Set before any disconnect so onConnectionStateChange sees scanning and starts the
        // candidate scan.
        scanning = true;
        // Exact REIGN names sort first; all others compare equal, so their order is left to the
        // queue.
        pairingCandidates = new PriorityQueue<>(5, new Comparator<BluetoothDevice>() {
            @Override
            public int compare(BluetoothDevice lhs, BluetoothDevice rhs) {
                if (lhs.getName().equals(REIGN_NAME))
                    return -1;
                else if (rhs.getName().equals(REIGN_NAME))
                    return 1;
                else
                    return 0;
            }
        });
        mDelegate.onReignDidUpdatePairingState(PairingState.SCANNING, 100);

        // Removing the stored address is what lets the scan callback accept candidates.
        if (isPaired()) {
            SharedPreferences pairingPreferences = getApplicationContext().getSharedPreferences(
                    BC_REIGN_LIBRARY_DATA, Context.MODE_PRIVATE);
            SharedPreferences.Editor libDataEditor = pairingPreferences.edit();
            libDataEditor.remove(BC_REIGN_PAIRED_DEVICE_ADDRESS);
            libDataEditor.commit();
        }

        // Make sure all connections are closed before scanning
        if (isConnected()) {
            // The disconnection ends in onConnectionStateChange, which continues the scan
            disconnect();
        } else {
            scanForPairingCandidates();
        }
    }

    @Override
    public void disconnect() throws ReignStateException {
        Log.d(TAG, "disconnect");
        // In OTAU mode the workaround is started so the coming disconnect is routed through it.
        if (getBootMode() == BootMode.BOOT_MODE_OTAU) {
            mNotificationsIssueWorkaround.start();
        }
        // From any state other than IDLE, going IDLE first turns off the heart-rate, sync and
        // accelerometer streams, and the disconnect follows 3 s later if still connected; from
        // IDLE it happens at once.
        if (mState != ReignState.REIGN_STATE_IDLE) {
            setState(ReignState.REIGN_STATE_IDLE);
            // Wait three seconds before disconnecting
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isConnected()) {
                        setState(ReignState.REIGN_STATE_DISCONNECTING);
                    }
                }
            }, 3000);
        } else if (isConnected()) {
            setState(ReignState.REIGN_STATE_DISCONNECTING);
        }
    }

    /**
     * Translates OTAU progress into service state and reports it; events inside recovery passes
     * are not reported, and in-progress values are rescaled over all passes.
     */
    public void onOtauStatusChanged(OtauStatus.State newState, int contextValue, OtauStatus.Error error) {
        boolean notifyDelegate = true;
        if (newState == OtauStatus.State.OTAU_STATE_COMPLETE) {
            // Completion is reported only outside recovery; OTA_COMPLETED also decrements
            // mOtauToGo.
            notifyDelegate = mRecoveryPhase == RecoveryPhase.NONE;
            mNotificationsIssueWorkaround.start();
            setState(ReignState.REIGN_STATE_OTA_COMPLETED);
            // Finishes a stop that onDestroy postponed while flashing.
            if (destroyAfterOta) {
                stopSelf();
            }
        } else if (newState == OtauStatus.State.OTAU_STATE_RESETING) {
            // After the first recovery pass the pod's address is kept for the reconnection and
            // PHASE_1_END queues the disconnect; after the second pass recovery ends; otherwise
            // the pod is disconnected.
            if (mRecoveryPhase == RecoveryPhase.FIRST_OTA) {
                // Wait for the device to reboot and connect to the device
                // using its bluetooth address
                mRecoveryAddress = getBluetoothAddress();
                BcLog.d(TAG, "Set recovery address: " + mRecoveryAddress);
                setState(ReignState.REIGN_STATE_OTA_RECOVERY_PHASE_1_END);
                notifyDelegate = false;
            } else if (mRecoveryPhase == RecoveryPhase.SECOND_OTA) {
                // End of recovery
                mRecoveryPhase = RecoveryPhase.NONE;
                setState(ReignState.REIGN_STATE_OTA_RECOVERY_PHASE_2_END);
                notifyDelegate = false;
            } else {
                setState(ReignState.REIGN_STATE_DISCONNECTING);
            }
        } else {
            if (newState == OtauStatus.State.OTAU_STATE_IN_PROGRESS) {
                // Example with 2 passes and a pass progress of 50: in the first pass ceil(50 / 2)
                // + 50 * 0 = 25, in the second 25 + 50 * 1 = 75; with one pass the value is
                // unchanged.
                contextValue = (int) Math.ceil((float) contextValue / mTotalOtau) + ((100 / mTotalOtau) * (mTotalOtau - mOtauToGo));
            }
        }
        if (mDelegate != null && notifyDelegate) {
            mDelegate.onOtauStatusChanged(newState, contextValue, error);
        }
    }

    //
    // User commands
    //

    @Override
    public boolean isPaired() {
        // Paired means an address is stored under the paired device key.
        SharedPreferences pairingPreferences = getApplicationContext().getSharedPreferences(
                BC_REIGN_LIBRARY_DATA, Context.MODE_PRIVATE);
        return pairingPreferences.getString(BC_REIGN_PAIRED_DEVICE_ADDRESS, null) != null;
    }

    /**
     * Unforced transition: the source state must be one listed for the target.
     */
    @Override
    public synchronized boolean setState(ReignState newState) throws ReignStateException {
        return setState(newState, false);
    }

    /**
     * Every state change goes through here under the service lock: an unchanged state throws even
     * when forced, an unforced change must come from an allowed state, and each target's
     * pre-actions queue GATT operations before mState is updated, so a throw leaves the state
     * unchanged.
     */
    public synchronized boolean setState(ReignState newState, boolean force) throws ReignStateException {
        Log.d(TAG, String.format("setState : %s -> %s (%s)", mState, newState, force));
        if (mState == newState) {
            throw new ReignStateException(mState);
        }
        // Pre actions
        switch (newState) {
            // Device data is read only after the checksum step.
            case REIGN_STATE_READ_CSKEYS:
                if (!force && mState != ReignState.REIGN_STATE_OTA_CHECKSUM) {
                    throw new ReignStateException(mState, newState);
                }
                break;
            // The bootloader version is read after OTA bonding or after reconnecting in OTAU mode.
            case REIGN_STATE_OTA_BOOTLOADER_VERSION:
                if (!force && !((mState == ReignState.REIGN_STATE_OTA_BONDING)
                        || (mState == ReignState.REIGN_STATE_OTA_RECONNECTING))) {
                    throw new ReignStateException(mState, newState);
                }
                break;
            case REIGN_STATE_OTA_BONDING:
                if (!force) {
                    if (!((mState == ReignState.REIGN_STATE_OTA_RECONNECTING)
                            || (mState == ReignState.REIGN_STATE_CONNECTING))) {
                        throw new ReignStateException(mState, newState);
                    }
                }
                break;
            case REIGN_STATE_OTA_RECOVERY_PHASE_1_END:
                if (!force && mState != ReignState.REIGN_STATE_OTA_COMPLETED) {
                    throw new ReignStateException(mState, newState);
                }
                mNotificationsIssueWorkaround.start();
                mGattQueue.add(new GattActionQueue.DisconnectGattAction());
            case REIGN_STATE_OTA_RECOVERY_PHASE_2_END:
                if (!force && mState != ReignState.REIGN_STATE_OTA_COMPLETED) {
                    throw new ReignStateException(mState, newState);
                }
                mNotificationsIssueWorkaround.start();
                mGattQueue.add(new GattActionQueue.DisconnectGattAction());
                break;
            // NOT_CONNECTED normally follows DISCONNECTING, or a failed CONNECTING or
            // OTA_RECONNECTING; the disconnect paths force it.
            case REIGN_STATE_NOT_CONNECTED:
                if (!force) {
                    // REIGN_STATE_CONNECTING happens when connection fails while connecting
                    if (!((mState == ReignState.REIGN_STATE_DISCONNECTING)
                            || (mState == ReignState.REIGN_STATE_CONNECTING)
                            || (mState == ReignState.REIGN_STATE_OTA_RECONNECTING))) {
                        throw new ReignStateException(mState, newState);
                    }
                }
                break;
            // Allowed from IDLE or OTA_COMPLETED; pods with a known firmware version at least
            // HAS_RESET_FW_VERSION get the disconnect command, all others a queued local
            // disconnect.
            case REIGN_STATE_DISCONNECTING:
                if (!force && (mState != ReignState.REIGN_STATE_IDLE
                        && mState != ReignState.REIGN_STATE_OTA_COMPLETED)) {
                    throw new ReignStateException(mState, newState);
                }
                if (mFwVersion != null && mFwVersion.atLeast(HAS_RESET_FW_VERSION)) {
                    sendDisconnectCommand();
                } else {
                    mGattQueue.add(new GattActionQueue.DisconnectGattAction());
                }
                break;
            // Connecting starts from NOT_CONNECTED or after the first recovery pass.
            case REIGN_STATE_CONNECTING:
                if (!force) {
                    if (mState != ReignState.REIGN_STATE_NOT_CONNECTED
                            && mState != ReignState.REIGN_STATE_OTA_RECOVERY_PHASE_1_END) {
                        throw new ReignStateException(mState, newState);
                    }
                }
                break;
            // The other streams are turned off before the accelerometer is turned on; queue order
            // keeps that sequence.
            case REIGN_STATE_ACCELEROMETER:
                if (!force && mState == ReignState.REIGN_STATE_NOT_CONNECTED) {
                    throw new ReignStateException(mState, newState);
                }
                disableNotification(mCharStreaming);
                disableNotification(mCharHeartRate);
                disableNotification(mCharSyncData);
                enableNotification(mCharAccelerometer);
                break;
            // Only from IDLE: heart rate and accelerometer are turned off and sync data turned on
            // before the header read, so frames are subscribed to before the sync starts in
            // handleSyncHeader.
            case REIGN_STATE_DATA_SYNC:
                if (!force && mState != ReignState.REIGN_STATE_IDLE) {
                    throw new ReignStateException(mState, newState);
                }
                disableNotification(mCharHeartRate);
                disableNotification(mCharAccelerometer);
                enableNotification(mCharSyncData);

                // Read sync header: sync process is initiated from this event
                mGattQueue.add(new GattActionQueue.ReadGattAction(mCharSyncHeader));
                break;
            // Only the heart-rate stream stays on.
            case REIGN_STATE_HEART_RATE:
                if (!force && mState == ReignState.REIGN_STATE_NOT_CONNECTED) {
                    throw new ReignStateException(mState, newState);
                }
                disableNotification(mCharStreaming);
                disableNotification(mCharSyncData);
                disableNotification(mCharAccelerometer);
                enableNotification(mCharHeartRate);
                break;
            // NOT_CONNECTED is refused even when forced; DISCONNECTING only when not forced.
            // Entering IDLE turns off heart rate, sync data and the accelerometer but leaves
            // streaming as it is.
            case REIGN_STATE_IDLE:
                if ((!force && mState == ReignState.REIGN_STATE_DISCONNECTING)
                        || mState == ReignState.REIGN_STATE_NOT_CONNECTED) {
                    throw new ReignStateException(mState, newState);
                }
                disableNotification(mCharHeartRate);
                disableNotification(mCharSyncData);
                disableNotification(mCharAccelerometer);
                break;
            // An OTA begins only from IDLE.
            case REIGN_STATE_OTA_CHECKSUM:
                if (!force && mState != ReignState.REIGN_STATE_IDLE) {
                    throw new ReignStateException(mState, newState);
                }
                break;
            // Reconnecting in OTAU mode follows reading device data or, when it is already stored,
            // the checksum step.
            case REIGN_STATE_OTA_RECONNECTING:
                if (!force && !((mState == ReignState.REIGN_STATE_READ_CSKEYS)
                        || (mState == ReignState.REIGN_STATE_OTA_CHECKSUM))) {
                    throw new ReignStateException(mState, newState);
                }
                break;
            case REIGN_STATE_OTA_IDLE:
                if (!force && mState != ReignState.REIGN_STATE_OTA_BOOTLOADER_VERSION) {
                    throw new ReignStateException(mState, newState);
                }
                break;
            case REIGN_STATE_OTA_IN_PROGRESS:
                if (!force && mState != ReignState.REIGN_STATE_OTA_IDLE) {
                    throw new ReignStateException(mState, newState);
                }
                break;
            // Each completed flash counts down the passes still to run.
            case REIGN_STATE_OTA_COMPLETED:
                if (!force && mState != ReignState.REIGN_STATE_OTA_IN_PROGRESS) {
                    throw new ReignStateException(mState, newState);
                }
                mOtauToGo--;
                break;
        }
        // new state: mState
        mState = newState;
        return true;
    }

    /**
     * Queues enabling notifications only when the characteristic exists, has a client
     * configuration descriptor and is not already notifying; other cases are logged.
     */
    private void enableNotification(BluetoothGattCharacteristic characteristic) {
        if (!isNotifiable(characteristic)) {
            BcLog.e(TAG, "Error: characteristic " + characteristic + " not notifiable");
        } else if (isNotifying(characteristic)) {
            BcLog.w(TAG, "Warning: notifications on characteristic " + characteristic + " are already enabled");
        } else {
            mGattQueue.add(new GattActionQueue.EnableNotificationGattAction(characteristic));
        }
    }

    /**
     * Same checks as enableNotification, but queues an indication subscription.
     */
    private void enableIndication(BluetoothGattCharacteristic characteristic) {
        if (!isNotifiable(characteristic)) {
            BcLog.e(TAG, "Error: characteristic " + characteristic + " not notifiable");
        } else if (isNotifying(characteristic)) {
            BcLog.w(TAG, "Warning: notifications on characteristic " + characteristic + " are already enabled");
        } else {
            mGattQueue.add(new GattActionQueue.EnableIndicationGattAction(characteristic));
        }
    }

    /**
     * Null-safe, so handles of characteristics a pod lacks are simply logged by the callers.
     */
    private boolean isNotifiable(BluetoothGattCharacteristic characteristic) {
        return ((characteristic != null)
                && (characteristic.getDescriptor(GattActionQueue.UUID_CLIENT_CHAR_CONFIG) != null));
    }

    /**
     * Queues disabling only when the cached descriptor shows notifications on.
     */
    private void disableNotification(BluetoothGattCharacteristic characteristic) {
        if (!isNotifiable(characteristic)) {
            BcLog.e(TAG, "Error: characteristic " + characteristic + " not notifiable");
        } else if (!isNotifying(characteristic)) {
            BcLog.w(TAG, "Warning: notifications on characteristic " + characteristic + " are disabled");
        } else {
            mGattQueue.add(new GattActionQueue.DisableNotificationGattAction(characteristic));
        }
    }

    @Override
    public void setTime(Date time) {
        // A null configuration handle, as after a disconnect, counts as not connected.
        if (mCharConfiguration == null) {
            throw new ReignNotConnectedException();
        }

        // The written time is the current local hour, minute and second.
        DateTime now = DateTime.now(TimeZone.getDefault());
        BcLog.d(TAG, "Setting time to: %02d:%02d:%02d", now.getHour(), now.getMinute(), now.getSecond());
        // Written as [CONFIG_COMMAND_SET_TIME, hour, minute, second], one byte each.
        mGattQueue.add(new GattActionQueue.WriteGattAction(mCharConfiguration,
                new byte[]{
                        CONFIG_COMMAND_SET_TIME,
                        now.getHour().byteValue(),
                        now.getMinute().byteValue(),
                        now.getSecond().byteValue()
                }));
    }

    /**
     * Fills missing keys with defaults, forces the epoch and era lengths, writes seven 20-byte
     * blocks numbered 1 to 7 in byte 0, and ends with save-and-reset.
     */
    @Override
    public void setConfiguration(Map<ConfigurationKey, Integer> newConfiguration) {
        if (mCharConfiguration == null) {
            throw new ReignNotConnectedException();
        }

        // Missing keys take their default value
        Map<ConfigurationKey, Integer> configuration = new HashMap<ConfigurationKey, Integer>();
        // Every key ends up with a value, so the map lookups below always find one.
        for (ConfigurationKey key : ConfigurationKey.values()) {
            if (newConfiguration.containsKey(key)) {
                configuration.put(key, newConfiguration.get(key));
            } else {
                configuration.put(key, key.getDefaultValue());
            }
        }
        // These two always override the caller's values.
        configuration.put(ConfigurationKey.EPOCH_LENGTH, 250);
        configuration.put(ConfigurationKey.ERA_LENGTH, NUM_EPOCHS_IN_ERA);

        // Each block is written as a 20 byte value whose first byte is the block id
        mCharConfiguration.setValue(new byte[20]);
        // Each block starts from a zeroed 20-byte value, so unset bytes are zero; 16-bit fields
        // are stored little-endian. Example: epoch length 250 at offset 1 becomes 0xFA, 0x00.
        mCharConfiguration.setValue(1, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        // Block 1: epoch and era lengths, activity thresholds and lockouts
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.EPOCH_LENGTH), BluetoothGattCharacteristic.FORMAT_UINT16, 1);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.ERA_LENGTH), BluetoothGattCharacteristic.FORMAT_UINT16, 3);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.AC_HIGH_ACTIVITY_LEVEL), BluetoothGattCharacteristic.FORMAT_UINT16, 5);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.AC_LOW_ACTIVITY_LEVEL), BluetoothGattCharacteristic.FORMAT_UINT16, 7);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.AC_POS_THRESH), BluetoothGattCharacteristic.FORMAT_UINT16, 9);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.AC_NEG_THRESH), BluetoothGattCharacteristic.FORMAT_UINT16, 11);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.MOVEMENT_THRESH), BluetoothGattCharacteristic.FORMAT_UINT16, 13);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.TIME_LOCKOUT_VERTICAL), BluetoothGattCharacteristic.FORMAT_UINT16, 15);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.TIME_LOCKOUT_FORWARD), BluetoothGattCharacteristic.FORMAT_UINT16, 17);
        // Each block is queued as its own write.
        mGattQueue.add(new GattActionQueue.WriteGattAction(mCharConfiguration));

        mCharConfiguration.setValue(new byte[20]);
        mCharConfiguration.setValue(2, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        // Block 2: walking and running detection
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.WALKING_EPOCH_MEAN_MIN), BluetoothGattCharacteristic.FORMAT_UINT16, 1);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.WALKING_EPOCH_MEAN_MAX), BluetoothGattCharacteristic.FORMAT_UINT16, 3);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.WALKING_EPOCH_MAX_MAX), BluetoothGattCharacteristic.FORMAT_UINT16, 5);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.WALKING_INTENSITY_DIFF_FWD_MAX), BluetoothGattCharacteristic.FORMAT_UINT16, 7);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.WALKING_INTENSITY_DIFF_LAT_MAX), BluetoothGattCharacteristic.FORMAT_UINT16, 9);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.WALKING_INTENSITY_DIFF_DIFF_MAX), BluetoothGattCharacteristic.FORMAT_UINT16, 11);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.RUNNING_EPOCH_MEAN_MIN), BluetoothGattCharacteristic.FORMAT_UINT16, 13);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.RUNNING_EPOCH_MAX_MIN), BluetoothGattCharacteristic.FORMAT_UINT16, 15);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.RUNNING_LAT_INTENSITY_MIN), BluetoothGattCharacteristic.FORMAT_UINT16, 17);
        mGattQueue.add(new GattActionQueue.WriteGattAction(mCharConfiguration));

        mCharConfiguration.setValue(new byte[20]);
        mCharConfiguration.setValue(3, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        // Block 3: running cycle count and swimming detection
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.RUNNING_CYCLE_COUNT_X_MIN), BluetoothGattCharacteristic.FORMAT_UINT16, 1);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.SWIM_EPOCH_MEAN_MIN), BluetoothGattCharacteristic.FORMAT_UINT16, 3);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.SWIM_EPOCH_MEAN_MAX), BluetoothGattCharacteristic.FORMAT_UINT16, 5);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.SWIM_EPOCH_MAX_MIN), BluetoothGattCharacteristic.FORMAT_UINT16, 7);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.SWIM_INTENSITY_DIFF_FWD_MIN), BluetoothGattCharacteristic.FORMAT_UINT16, 9);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.SWIM_INTENSITY_DIFF_LAT_MIN), BluetoothGattCharacteristic.FORMAT_UINT16, 11);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.SWIM_INTENSITY_DIFF_DIFF_MIN), BluetoothGattCharacteristic.FORMAT_UINT16, 13);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.SWIM_CYCLE_COUNT_X_MAX), BluetoothGattCharacteristic.FORMAT_UINT16, 15);
        mGattQueue.add(new GattActionQueue.WriteGattAction(mCharConfiguration));

        mCharConfiguration.setValue(new byte[20]);
        mCharConfiguration.setValue(4, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        // Block 4: cycling detection
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.BIKE_EPOCH_MEAN_MIN), BluetoothGattCharacteristic.FORMAT_UINT16, 1);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.BIKE_EPOCH_MEAN_MAX), BluetoothGattCharacteristic.FORMAT_UINT16, 3);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.BIKE_EPOCH_MAX_MIN), BluetoothGattCharacteristic.FORMAT_UINT16, 5);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.BIKE_LAT_INTENSITY_MAX), BluetoothGattCharacteristic.FORMAT_UINT16, 7);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.BIKE_INTENSITY_DIFF_FWD_MIN), BluetoothGattCharacteristic.FORMAT_UINT16, 9);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.BIKE_INTENSITY_DIFF_LAT_MIN), BluetoothGattCharacteristic.FORMAT_UINT16, 11);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.BIKE_INTENSITY_DIFF_DIFF_MIN), BluetoothGattCharacteristic.FORMAT_UINT16, 13);
        mGattQueue.add(new GattActionQueue.WriteGattAction(mCharConfiguration));

        mCharConfiguration.setValue(new byte[20]);
        mCharConfiguration.setValue(5, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        // Block 5: AC activity level thresholds 00-07
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.AC_LEVEL_THRESH00), BluetoothGattCharacteristic.FORMAT_UINT16, 1);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.AC_LEVEL_THRESH01), BluetoothGattCharacteristic.FORMAT_UINT16, 3);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.AC_LEVEL_THRESH02), BluetoothGattCharacteristic.FORMAT_UINT16, 5);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.AC_LEVEL_THRESH03), BluetoothGattCharacteristic.FORMAT_UINT16, 7);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.AC_LEVEL_THRESH04), BluetoothGattCharacteristic.FORMAT_UINT16, 9);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.AC_LEVEL_THRESH05), BluetoothGattCharacteristic.FORMAT_UINT16, 11);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.AC_LEVEL_THRESH06), BluetoothGattCharacteristic.FORMAT_UINT16, 13);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.AC_LEVEL_THRESH07), BluetoothGattCharacteristic.FORMAT_UINT16, 15);
        mGattQueue.add(new GattActionQueue.WriteGattAction(mCharConfiguration));

        mCharConfiguration.setValue(new byte[20]);
        mCharConfiguration.setValue(6, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        // Block 6: AC activity level thresholds 08-15
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.AC_LEVEL_THRESH08), BluetoothGattCharacteristic.FORMAT_UINT16, 1);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.AC_LEVEL_THRESH09), BluetoothGattCharacteristic.FORMAT_UINT16, 3);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.AC_LEVEL_THRESH10), BluetoothGattCharacteristic.FORMAT_UINT16, 5);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.AC_LEVEL_THRESH11), BluetoothGattCharacteristic.FORMAT_UINT16, 7);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.AC_LEVEL_THRESH12), BluetoothGattCharacteristic.FORMAT_UINT16, 9);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.AC_LEVEL_THRESH13), BluetoothGattCharacteristic.FORMAT_UINT16, 11);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.AC_LEVEL_THRESH14), BluetoothGattCharacteristic.FORMAT_UINT16, 13);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.AC_LEVEL_THRESH15), BluetoothGattCharacteristic.FORMAT_UINT16, 15);
        mGattQueue.add(new GattActionQueue.WriteGattAction(mCharConfiguration));

        mCharConfiguration.setValue(new byte[20]);
        mCharConfiguration.setValue(7, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        // Block 7: tap settings and offsets
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.THRESH_TAP), BluetoothGattCharacteristic.FORMAT_UINT8, 1);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.DURATION), BluetoothGattCharacteristic.FORMAT_UINT8, 2);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.LATENCY), BluetoothGattCharacteristic.FORMAT_UINT8, 3);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.WINDOW), BluetoothGattCharacteristic.FORMAT_UINT8, 4);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.TAP_AXIS), BluetoothGattCharacteristic.FORMAT_UINT8, 5);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.OFFSET_X), BluetoothGattCharacteristic.FORMAT_UINT8, 6);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.OFFSET_Y), BluetoothGattCharacteristic.FORMAT_UINT8, 7);
        mCharConfiguration.setValue(configuration.get(ConfigurationKey.OFFSET_Z), BluetoothGattCharacteristic.FORMAT_UINT8, 8);
        mGattQueue.add(new GattActionQueue.WriteGattAction(mCharConfiguration));

        // The pod saves the configuration and resets.
        sendSaveConfigAndResetCommand();
    }

    /**
     * Connected means a GATT handle exists and the manager lists its device among connected GATT
     * devices.
     */
    @Override
    public boolean isConnected() {
        return mBluetoothGatt != null
                && mBluetoothGatt.getDevice() != null
                && mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT).contains(mBluetoothGatt.getDevice());
    }

    @Override
    public void resetDevice() {
        // Resetting also moves to DISCONNECTING, which queues a disconnect or the disconnect
        // command.
        if (!isConnected()) {
            throw new ReignNotConnectedException();
        }
        setState(ReignState.REIGN_STATE_DISCONNECTING);
        OtauManager.getInstance().resetDevice();
    }

    /**
     * Used once device data is known: the pod must be connected in application mode;
     * rebootedToOtau makes the following disconnect start a scan, and OTA_RECONNECTING is allowed
     * only from READ_CSKEYS or OTA_CHECKSUM.
     */
    private void rebootToOtauMode() {
        if (!isConnected()) {
            throw new ReignNotConnectedException();
        }
        if (getBootMode() != BootMode.BOOT_MODE_APP) {
            throw new IllegalStateException("The device is not currently connected or is not in application boot mode!");
        }
        rebootedToOtau = true;
        setState(ReignState.REIGN_STATE_OTA_RECONNECTING);
        OtauManager.getInstance().rebootToOtauMode();
    }

    /**
     * The boot mode the OTAU manager last found.
     */
    @Override
    public BootMode getBootMode() {
        return OtauManager.getInstance().getBootMode();
    }

    @Override
    public void requestFirmwareVersion() {
        if (getBootMode() != BootMode.BOOT_MODE_APP) {
            throw new ReignNotConnectedException();
        }
        // While bonding for pairing, indications are not yet required for this request.
        if (!bondingToPairedDevice && !isNotifying(mCharConfiguration)) {
            throw new ReignNotificationNotEnabled(mCharConfiguration);
        }
        mGattQueue.add(new GattActionQueue.WriteGattAction(mCharConfiguration, new byte[]{CONFIG_COMMAND_READ, CONFIG_ID_FW_VERSION}));
    }

    /**
     * Used by the connect and pairing flows; skips the checks of requestFirmwareVersion.
     */
    public void internalRequestFirmwareVersion() {
        mInternalFwVersionRequest = true;
        mGattQueue.add(new GattActionQueue.WriteGattAction(mCharConfiguration, new byte[]{CONFIG_COMMAND_READ, CONFIG_ID_FW_VERSION}));
    }

    /**
     * Starts an update from application mode: IDLE to OTA_CHECKSUM, the files are checked and
     * stored, passes are set to one outside recovery, and device data is read or reused before
     * rebooting to OTAU mode.
     */
    @Override
    public void startOtau(byte[] imageFile, byte[] imageChecksum, byte[] keysFile, byte[] keysChecksum) throws NoSuchAlgorithmException {
        if (getBootMode() != BootMode.BOOT_MODE_APP) {
            throw new ReignInvalidBootMode(getBootMode(), BootMode.BOOT_MODE_APP);
        }
        setState(ReignState.REIGN_STATE_OTA_CHECKSUM);
        // A mismatch has already moved the pod to DISCONNECTING and told the delegate, so nothing
        // more happens here.
        if (saveOtauFiles(imageFile, imageChecksum, keysFile, keysChecksum)) {
            if (mRecoveryPhase == RecoveryPhase.NONE) {
                mOtauToGo = 1;
                mTotalOtau = 1;
            }
            readCsKeys();
        }
    }

    /**
     * Flashes the stored files once the pod is in OTAU mode; missing files or, outside recovery,
     * missing device data force DISCONNECTING and report the failure.
     */
    private void startOtau() throws ReignStateException {
        if (getBootMode() != BootMode.BOOT_MODE_OTAU) {
            throw new ReignInvalidBootMode(getBootMode(), BootMode.BOOT_MODE_OTAU);
        }
        if ((mImageFile == null) || (mKeysFile == null)) {
            setState(ReignState.REIGN_STATE_DISCONNECTING, true);
            mDelegate.onOtauStatusChanged(OtauStatus.State.OTAU_STATE_FAILED, 0, OtauStatus.Error.OTAU_PARAMETERS_NOT_PREPARED);
            return;
        }
        // Device data stored earlier under this address by onCsKeysRead.
        DeviceDB.DeviceData deviceData = deviceDatabase.get(mBluetoothGatt.getDevice().getAddress());
        if (deviceData == null) {
            if (mRecoveryPhase == RecoveryPhase.NONE) {
                setState(ReignState.REIGN_STATE_DISCONNECTING, true);
                mDelegate.onOtauStatusChanged(OtauStatus.State.OTAU_STATE_FAILED, 0, OtauStatus.Error.DEVICE_DATA_UNAVAILABLE);
                return;
            } else {
                // Use a default data set for pods being recovered
                BcLog.d(TAG, "Not found any device data stored for the pod being recovered. Using default device data.");
                // During recovery a default entry is built from the current address with a fixed
                // trim value.
                deviceData = new DeviceDB.DeviceData(OtauManager.toArray(mBluetoothGatt.getDevice().getAddress()), 0x14);
            }
        } else {
            BcLog.d(TAG, "Found stored device data for the pod being recovered.");
        }

        // Begin to flash the new image
        setState(ReignState.REIGN_STATE_OTA_IN_PROGRESS);
        // The files are handed over as text readers over the stored bytes.
        OtauManager.getInstance().startOtau(
                new BufferedReader(new InputStreamReader(new ByteArrayInputStream(mImageFile))),
                new BufferedReader(new InputStreamReader(new ByteArrayInputStream(mKeysFile))),
                deviceData
        );
    }

    /**
     * Reads device data before rebooting to OTAU mode, or reboots at once when data is stored and
     * no recovery is running; a bonding-capable pod that is not bonded fails with
     * DEVICE_DATA_BONDING_NEEDED.
     */
    public void readCsKeys() {
        if (supportsBonding() && !isBonded()) {
            // IDLE is forced first because DISCONNECTING is allowed from IDLE.
            setState(ReignState.REIGN_STATE_IDLE, true);
            if (mDelegate != null) {
                setState(ReignState.REIGN_STATE_DISCONNECTING, true);
                mDelegate.onOtauStatusChanged(OtauStatus.State.OTAU_STATE_FAILED, 0, OtauStatus.Error.DEVICE_DATA_BONDING_NEEDED);
            }
        } else {
            // Device data is always read during recovery
            if (deviceDatabase.get(mBluetoothGatt.getDevice().getAddress()) == null || mRecoveryPhase != RecoveryPhase.NONE) {
                // READ_CSKEYS is only allowed after OTA_CHECKSUM, and the timeout fails the OTAU
                // if onCsKeysRead never arrives.
                setState(ReignState.REIGN_STATE_READ_CSKEYS);
                OtauManager.getInstance().startReadCsKeys();
                mWrongStateTask.start(ReignState.REIGN_STATE_READ_CSKEYS);
            } else {
                Log.d(TAG, "Device data stored for BT address " + mBluetoothGatt.getDevice().getAddress() + ". Skipping read device data.");
                rebootToOtauMode();
            }
        }
    }

    /**
     * Stream layout: byte 0 epoch number, byte 1 activity, byte 2 intensity, bytes 3-10 four
     * little-endian 16-bit stride counts, byte 11 flags.
     */
    private void handleActivityStreamData(BluetoothGattCharacteristic characteristic) {
        StreamData streamData = new StreamData();
        streamData.epochNumber = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        streamData.flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 11);
        streamData.activity = ActivityType.get(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1));
        streamData.intensity = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
        streamData.strideData = new StrideData.Builder()
                .setWalkingSteps(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 3))
                .setRunningStrides(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 5))
                .setSwimmingStrokes(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 7))
                .setCyclingRevs(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 9))
                .createStrideData();
        if (mDelegate != null) {
            mDelegate.onReignActivityStreamDataReceived(streamData);
        }
    }

    /**
     * Long packets go to handleLongHrPacket; any other length is a run of big-endian 16-bit
     * samples, as ByteBuffer reads by default, each fed to the ECG library with the current signal
     * quality.
     */
    private void handleHeartRateData(BluetoothGattCharacteristic characteristic) {
        byte[] rawData = characteristic.getValue();
        if (rawData.length == LONG_HR_PACKET_SIZE) { // Long packet
            handleLongHrPacket(characteristic.getValue());
        } else { // Short packet (TGLib)
            ShortBuffer shorts = ByteBuffer.wrap(characteristic.getValue()).asShortBuffer();
            // The loop ends when the buffer runs out; an odd last byte is never read.
            try {
                while (true) {
                    short value = shorts.get();
                    tglLib.requestECGAnalysis(value, poorSignal); // Poor signal ranges from 0-200, 0 meaning that the signal quality is perfect
                }
            } catch (BufferUnderflowException localException) {
            }
        }
    }

    /**
     * Reassembles two long packets and, when the checksum holds, updates poorSignal and reports
     * it; a first half is stored at bytes 0-10 and the next packet at bytes 11-21.
     */
    private void handleLongHrPacket(byte[] packet) {
        if (((packet[0] & 0xff) == 0xaa) && ((packet[1] & 0xff) == 0xaa)) { // If byte array begins with AA AA
            System.arraycopy(packet, 0, longHrPacket, 0, LONG_HR_PACKET_SIZE);
        } else {
            System.arraycopy(packet, 0, longHrPacket, LONG_HR_PACKET_SIZE, LONG_HR_PACKET_SIZE);
            int crc = 0;
            // The checksum covers bytes 3 to 20. Example: a sum whose low byte is 0x34 must match
            // a last byte of 0xCB; signed bytes give the same low byte.
            for (int nn = 3; nn < longHrPacket.length - 1; nn++) { // Validate CRC
                crc += longHrPacket[nn];
            }
            if (((~crc) & 0xff) == (longHrPacket[longHrPacket.length - 1] & 0xff)) {
                int seqNo = longHrPacket[2] & 0xff;
                // Walks the data rows up to the checksum byte, skipping 0x55 filler; a poor signal
                // row sets the value and ends the walk, and the bounds checks stop any row that
                // would run into the checksum.
                for (int ii = 3; ii < longHrPacket.length - 1; ) {
                    while (ii < longHrPacket.length - 1 && (longHrPacket[ii] & 0xff) == 0x55) {
                        ii++; //  Skip through 0x55's
                    }
                    if (ii >= longHrPacket.length - 1) {
                        break;
                    }
                    int code = (longHrPacket[ii] & 0xff);
                    if (code == 0x02) { // POOR_SIGNAL
                        if (ii + 1 >= longHrPacket.length - 1) {
                            break;
                        }
                        poorSignal = longHrPacket[ii + 1] & 0xff;
                        BcLog.d(TAG, "Poor signal updated to " + poorSignal);
                        break;
                    } else if (code < 0x7f) { // Unsupported, codes below 0x7F are followed by one byte of data.
                        // The code byte and its single data byte.
                        ii += 2;
                    } else { // Unsupported, other codes are followed by a length byte and that many bytes of data.
                        if (ii + 1 >= longHrPacket.length - 1) {
                            break;
                        }
                        // Skips code, length byte and that many data bytes.
                        int length = (longHrPacket[ii + 1] & 0xff);
                        ii += length + 2;
                    }
                }
                // Outside pairing the delegate learns whether the signal equals the strong value;
                // during pairing that value marks the tested candidate as a match.
                if (pairingCandidates == null ) {
                    mDelegate.onReignHRStreamDataDetected(poorSignal == STRONG_SIGNAL_VALUE);
                } else if (poorSignal == STRONG_SIGNAL_VALUE) {
                    onPairedDeviceMatch();
                }
            } else {
                BcLog.d(TAG, String.format("Packet CRC not correct : 0x%02x 0x%02x", ((~crc) & 0xff), (longHrPacket[longHrPacket.length - 1] & 0xff)));
            }
        }
    }

    /**
     * Ends a successful pairing test: going IDLE turns off heart-rate notifications; a pod without
     * bond control, or already bonded, is stored at once, others are asked to bond through the
     * bond control write.
     */
    private void onPairedDeviceMatch() {
        BcLog.d(TAG, "onPairedDeviceMatch (" +  (pairingCandidates != null) + ")");
        setState(ReignState.REIGN_STATE_IDLE); // Easy way to clean the HR char
        if (pairingCandidates != null) {
            if (mCharBondCtrl == null || mBluetoothGatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
                BcLog.d(TAG, mCharBondCtrl == null ? "Bonding not supported on pod" :
                        "Pod already bonded: bonding not needed (" + mBluetoothGatt.getDevice().getBondState() + ").");
                pairDisconnectAndTell();
            } else {
                BcLog.d(TAG, "Starting to bond");
                bondingToPairedDevice = true;
                byte[] command = new byte[]{CONFIG_ENABLE_BONDING};
                // Its successful write queues a save, the bond event starts service discovery
                // again, and onBootModeDetected then requests the version, whose reply completes
                // the pairing.
                mGattQueue.add(new GattActionQueue.WriteGattAction(mCharBondCtrl, command));
            }
        }
    }

    private synchronized void pairDevice(final String address){
        // Clears any earlier pairing first, which also stops scanning and ends candidate
        // collection.
        resetPairing();
        SharedPreferences pairingPreferences = getApplicationContext().getSharedPreferences(
                BC_REIGN_LIBRARY_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor libDataEditor = pairingPreferences.edit();
        libDataEditor.putString(BC_REIGN_PAIRED_DEVICE_ADDRESS, address);
        libDataEditor.commit();
    }

    /**
     * Stops scanning, ends pairing and removes the stored address.
     */
    private void resetPairing() {
        BcLog.d(TAG, "resetPairing");
        stopScanning();
        pairingCandidates = null;
        SharedPreferences pairingPreferences = getApplicationContext().getSharedPreferences(
                BC_REIGN_LIBRARY_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor libDataEditor = pairingPreferences.edit();
        libDataEditor.remove(BC_REIGN_PAIRED_DEVICE_ADDRESS);
        libDataEditor.commit();
    }
    private void handleAccelerometerData(BluetoothGattCharacteristic characteristic) {
        BcLog.d(TAG, "handleAccelerometerData");
        // Three samples per notification, each x, y and z as signed 16-bit values at offsets 0, 6
        // and 12.
        for (int i = 0; i < 6*3; i += 6) {
            int x = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, i);
            int y = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, i + 2);
            int z = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, i + 4);
            if (mDelegate != null) {
                mDelegate.onReignAccelerationDataReceived(x, y, z);
            }
        }
    }

    /**
     * Cancels the inactivity timer and task and starts a fresh SyncProcess; called on disconnect,
     * at sync start and after END.
     */
    private void resetDataSync() {
        BcLog.d(TAG, "resetDataSync");
        if (mSyncData != null && mSyncData.inactivityTimer != null) {
            mSyncData.inactivityTimer.cancel();
            mSyncData.inactivityTimer = null;
        }
        if (mInactivityTask != null) {
            mInactivityTask.cancel();
            mInactivityTask = null;
        }
        mSyncData = new SyncProcess();
    }

    private void sendSyncAck(int eraID) {
        BcLog.d(TAG, "sendSyncAck: " + eraID);
        mSyncData.ackEraIdInProgress = eraID;
        // Example: era 24 is written as [1, 24, 0] and era 300 as [1, 0x2C, 0x01].
        mGattQueue.add(new GattActionQueue.WriteGattAction(mCharSyncFlowCtrl, new byte[]{FLOW_COMMAND_ACK, (byte) eraID, (byte) (eraID >> 8)}));
        BcLog.d(TAG, "", eraID);
    }

    /**
     * Asks the pod to resend from eraID; repeats of the same era are counted and suppressed up to
     * the window size.
     */
    private void sendSyncNack(int eraID) {
        BcLog.d(TAG, "sendSyncNack: " + eraID);

        // Avoid sending repeated NACKs for the same era
        if (mSyncData.lastSentNackEraID == eraID && mSyncData.lastSentNackCounter < SYNC_WINDOW_SIZE) {
            // A suppressed repeat sends nothing and leaves the expectations as they are.
            mSyncData.lastSentNackCounter++;
            BcLog.d(TAG, "", eraID, mSyncData.lastSentNackCounter);
        } else {
            mSyncData.lastSentNackEraID = eraID;
            mSyncData.lastSentNackCounter = 0; // Reset, nack count goes up to SYNC_WINDOW_SIZE
            // A sent NACK drops queued eras, stops the inactivity timer and rewinds the expected
            // era to eraID, parity 0.
            mSyncData.ackedFramesQueue.clear();
            if (mSyncData.inactivityTimer != null) {
                mSyncData.inactivityTimer.cancel();
                mSyncData.inactivityTimer = null;
            }
            mSyncData.expectedEraID = eraID;
            mSyncData.expectedParity = 0;
            mSyncData.currentSyncFrame = null;
            // Same three-byte layout as the ACK.
            mGattQueue.add(new GattActionQueue.WriteGattAction(mCharSyncFlowCtrl, new byte[]{FLOW_COMMAND_NACK, (byte) eraID, (byte) (eraID >> 8)}));
            BcLog.d(TAG, "", eraID);
        }
    }

    private void sendEndSync(int eraID) {
        BcLog.d(TAG, "sendEndSync: " + eraID);

        // END carries the last acknowledged era, or zero when there was nothing to sync.
        mGattQueue.add(new GattActionQueue.WriteGattAction(mCharSyncFlowCtrl, new byte[]{FLOW_COMMAND_END, (byte) eraID, (byte) (eraID >> 8)}));
        BcLog.d(TAG, "SYNC: End Sync for EraID %d", eraID);
        resetDataSync();
    }

    private void sendSyncProgress(int lastEraID) {
        BcLog.d(TAG, "sendSyncProgress: " + lastEraID);

        // Calculate progress
        if (mDelegate != null) {
            // Example: era 12 of 30 gives 40.
            int progress =  (int) (100.0 * lastEraID / mSyncData.eras);
            mDelegate.onReignSyncActivityProgress(progress);
        }
    }

    @Override
    public ReignState getState() {
        return mState;
    }

    /**
     * Requires connection and configuration indications; writes [CONFIG_ID_LED_CONFIG, ordinal]
     * and then a save command.
     */
    @Override
    public void setLedConfiguration(BcReignService.LedConfiguration configuration) {
        BcLog.d(TAG, "Setting LED config to " + configuration);

        if (!isConnected()) {
            throw new ReignNotConnectedException();
        }
        if (!isNotifying(mCharConfiguration)) {
            throw new ReignNotificationNotEnabled(mCharConfiguration);
        }

        mGattQueue.add(new GattActionQueue.WriteGattAction(mCharConfiguration, new byte[]{CONFIG_ID_LED_CONFIG, (byte)configuration.ordinal()}));
        sendSaveConfigCommand();
    }

    /**
     * The answer arrives as an indication and is reported by onSwimmingDetectionFlagReceived.
     */
    @Override
    public void requestSwimmingDetectionFlag() {
        BcLog.d(TAG, "requestSwimmingDetectionFlag");

        if (!isConnected()) {
            throw new ReignNotConnectedException();
        }
        if (!isNotifying(mCharConfiguration)) {
            throw new ReignNotificationNotEnabled(mCharConfiguration);
        }

        mGattQueue.add(new GattActionQueue.WriteGattAction(mCharConfiguration, new byte[]{CONFIG_COMMAND_READ, CONFIG_ID_SWIMMING}));
    }

    /**
     * Unlike the other requests, this does not check that configuration indications are enabled.
     */
    @Override
    public void requestLedConfiguration() {
        BcLog.d(TAG, "requestLedConfiguration");

        if (!isConnected()) {
            throw new ReignNotConnectedException();
        }

        mGattQueue.add(new GattActionQueue.WriteGattAction(mCharConfiguration, new byte[]{CONFIG_COMMAND_READ, CONFIG_ID_LED_CONFIG}));
    }

    @Override
    public void setSwimmingDetectionEnabled(boolean enabled) {
        BcLog.d(TAG, "Setting swimming detection to " + enabled);

        if (!isConnected()) {
            throw new ReignNotConnectedException();
        }
        if (!isNotifying(mCharConfiguration)) {
            throw new ReignNotificationNotEnabled(mCharConfiguration);
        }

        // Not followed by a save command.
        mGattQueue.add(new GattActionQueue.WriteGattAction(mCharConfiguration, new byte[]{CONFIG_ID_SWIMMING, (byte) (enabled ? 1 : 0)}));
    }

    @Override
    public void setTargetActivityGoal(int today, int tomorrow) {
        BcLog.d(TAG, "Setting activity goal to (%d, %d)", today, tomorrow);

        if (!isConnected()) {
            throw new ReignNotConnectedException();
        }
        if (!isNotifying(mCharConfiguration)) {
            throw new ReignNotificationNotEnabled(mCharConfiguration);
        }

        // Two little-endian 16-bit goals. Example: today 10000 (0x2710) is written as 0x10, 0x27.
        mGattQueue.add(new GattActionQueue.WriteGattAction(mCharConfiguration, new byte[]{CONFIG_ID_GOAL,
                (byte) today, (byte) (today >> 8), (byte) tomorrow, (byte) (tomorrow >> 8)}));
        // The goal is saved on the pod.
        sendSaveConfigCommand();
    }

    @Override
    public void setStreamingEnabled(boolean enabled) {
        BcLog.d(TAG, "setStreamingEnabled:" + enabled);

        if (!isConnected()) {
            throw new ReignNotConnectedException();
        }

        // Only turns streaming notifications on or off; the state is not changed.
        if (enabled) {
            enableNotification(mCharStreaming);
        } else {
            disableNotification(mCharStreaming);
        }
    }

    private void sendSaveConfigCommand() {
        mGattQueue.add(new GattActionQueue.WriteGattAction(mCharConfiguration, new byte[]{CONFIG_COMMAND_SAVE}));
    }

    private void sendSaveConfigAndResetCommand() {
        mGattQueue.add(new GattActionQueue.WriteGattAction(mCharConfiguration, new byte[]{CONFIG_COMMAND_SAVE_AND_RESET}));
    }

    private void sendDisconnectCommand() {
        mGattQueue.add(new GattActionQueue.WriteGattAction(mCharConfiguration, new byte[]{CONFIG_COMMAND_DISCONNECT}));
    }

    /**
     * Takes the highest-priority candidate and connects to it; its outcome arrives in
     * onConnectionStateChange.
     */
    private void tryNextDevice() {
        BcLog.d(TAG, "tryNextDevice");
        mDelegate.onReignDidUpdatePairingState(PairingState.TESTING, (pairingCandidatesCount - pairingCandidates.size()) / pairingCandidates.size());
        BluetoothDevice device = pairingCandidates.poll();
        connectDevice(device);
    }

    // Connection & scanning
    private void connectDevice(final BluetoothDevice device) {
        // The connection is started on the main thread without auto-connect, and mBluetoothGatt is
        // replaced by the new handle.
        BcLog.d(TAG, "connectDevice");

        // Connect from the main thread
        handler.post(new Runnable() {
            @Override
            public void run() {
                mBluetoothGatt = device.connectGatt(HardwareBcReignService.this, false, mGattCallback);
            }
        });
    }

    private void scanForPairingCandidates() {
        BcLog.d(TAG, "scanForPairingCandidates");
        // Scans for the fixed pairing time while the scan callback fills the candidate queue.
        setState(ReignState.REIGN_STATE_CONNECTING);
        startScanning();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // When the time is up the scan stops; the first candidate is tried, or with none
                // pairing fails and the queue is cleared.
                stopScanning();
                BcLog.d(TAG, "Found " + pairingCandidates.size() + " pairing device candidates");
                pairingCandidatesCount = pairingCandidates.size();
                if (pairingCandidates.size() > 0) {
                    tryNextDevice();
                } else {
                    pairingCandidates = null;
                    setState(ReignState.REIGN_STATE_NOT_CONNECTED, false);
                    mDelegate.onReignDidUpdatePairingState(PairingState.FAILED, 0);
                }
            }
        }, SCAN_TIMEOUT_MS);
    }

    /**
     * Blocks the calling thread; an interrupt is only printed.
     */
    private void sleep(long miliseconds){
        try{
            Thread.sleep(miliseconds);
        }
        catch(InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the adapter's LE scan with the shared scan callback.
     */
    private void startScanning() {
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    /**
     * The flag is cleared before the scan stops.
     */
    @Override
    public void stopScanning() {
        Log.d(TAG, "stopScanning");
        scanning = false;
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    /**
     * Null when no GATT handle is held.
     */
    public String getBluetoothAddress() {
        String address = null;
        if (mBluetoothGatt != null) {
            address = mBluetoothGatt.getDevice().getAddress();
        }
        return address;
    }

    /**
     * While flashing, shutdown is postponed and completion stops the service; otherwise the pod is
     * disconnected, scanning stopped and the bond receiver unregistered.
     */
    @Override
    public void onDestroy() {
        BcLog.d(TAG, "onDestroy");
        if (mState == ReignState.REIGN_STATE_OTA_IN_PROGRESS) {
            BcLog.d(TAG, "OTA upgrade in progress. Service will destroy itself when upgrade finishes.");
            destroyAfterOta = true;
        } else {
            // Disconnect from device
            if (isConnected()) {
                mBluetoothGatt.disconnect();
            }
            // Stop scanning
            if (isScanning()) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
            unregisterReceiver(mReceiver);
            super.onDestroy();
        }
    }

    //
    // Helpers
    //
    private void setLastError(int status, BluetoothGattCharacteristic characteristic) {
        // Records failure statuses; success and, after an OTAU reboot request, the
        // remote-terminated status are ignored.
        if (status != BluetoothGatt.GATT_SUCCESS &&
                ( !(rebootedToOtau && status == GATT_REMOTE_USER_TERMINATED_CONNECTION) ) &&
                ! (characteristic != null && characteristic.getUuid().equals("")
                               && status == GATT_UNSUPPORTED_FEATURE_OR_PARAMETER_VALUE)) {
            BcLog.d(TAG, "setLastError [0x%02x, %s]", status, characteristic != null ? characteristic.getUuid() : "null");
            lastErrorStatus = status;
            // The remote-terminated status updates lastErrorStatus but keeps the previous Error;
            // unlisted statuses become UNKNOWN_ERROR.
            switch (status) {
                case CONNECTION_REJECTED_DUE_TO_SECURITY_REASONS:
                case GATT_CONNECTION_TERMINATED_BY_LOCAL_HOST:
                case 15:
                    lastError = Error.ENCRYPTION_ERROR;
                    break;
                case GATT_CONNECTION_TIMEOUT:
                    lastError = Error.CONNECTION_TIMEOUT;
                    break;
                case GATT_REMOTE_USER_TERMINATED_CONNECTION:
                    break;
                default:
                    lastError = Error.UNKNOWN_ERROR;
                    break;
            }
        }
    }

    ////////////////////
    /// Recovery API ///
    ////////////////////
    @Override
    public void scanForOtauPod() throws ReignStateException {
        // Enters SCAN_FOR_OTA, which scans and connects to the first pod advertising the OTAU
        // name; exceptions are only logged.
        try {
            startRecovery(RecoveryPhase.SCAN_FOR_OTA);
        } catch (Exception e) {
            // Normally getting NoSuchAlgorithmException
            BcLog.e(TAG, "Critical error: " + e.getMessage());
        }
    }

    /**
     * Starts the two-pass recovery on a pod connected in OTAU mode, after checking and storing the
     * files.
     */
    @Override
    public void startRecovery(byte[] imageFile, byte[] imageChecksum, byte[] keysFile, byte[] keysChecksum) throws NoSuchAlgorithmException, IllegalStateException {
        if (!isConnected()) {
            throw new ReignNotConnectedException();
        }
        if (getBootMode() != BootMode.BOOT_MODE_OTAU) {
            throw new ReignInvalidBootMode(getBootMode(), BootMode.BOOT_MODE_OTAU);
        }
        if (saveOtauFiles(imageFile, imageChecksum, keysFile, keysChecksum)) {
            mTotalOtau = 2;
            startRecovery(RecoveryPhase.FIRST_OTA);
        }
    }

    /////////////////////
    /// RECOVERY FLOW ///
    /////////////////////
    private void startRecovery(RecoveryPhase phase) throws NoSuchAlgorithmException, ReignStateException {
        // Sets the phase and runs its step: FIRST_OTA flashes the connected pod with two passes to
        // go, RECONNECT_NORMAL scans for the recorded address, SECOND_OTA runs the
        // application-mode update with the stored files, and SCAN_FOR_OTA only scans.
        BcLog.d(TAG, "startRecovery, phase " + phase);
        mRecoveryPhase = phase;
        switch (phase) {
            case SCAN_FOR_OTA:
                scanAndConnect();
                break;
            case RECONNECT_NORMAL:
                mOtauToGo = 1;
                scanAndConnect();
                break;
            case SECOND_OTA:
                mOtauToGo = 1;
                // Null checksums are accepted here because saveOtauFiles skips the check in
                // SECOND_OTA.
                startOtau(mImageFile, null, mKeysFile, null);
                break;
            case FIRST_OTA:
                mOtauToGo = 2;
                startOtau();
                break;
            case NONE:
                break;
        }
    }

    /**
     * Verifies the MD5 of the image and then the keys against their checksums; a mismatch forces
     * IDLE and DISCONNECTING, reports it and returns false, while the second recovery pass skips
     * verification.
     */
    public boolean saveOtauFiles(byte[] imageFile, byte[] imageChecksum, byte[] keysFile, byte[] keysChecksum) throws NoSuchAlgorithmException {
        boolean result = false;
        if (imageChecksum == null && keysChecksum == null && mRecoveryPhase != RecoveryPhase.SECOND_OTA) {
            // Accept null checksums only for debugging and testing purposes !!!
            BcLog.w(TAG, "Accepting empty checksums only for testing. That should be disabled on the future.");
        } else {
            if (mRecoveryPhase != RecoveryPhase.SECOND_OTA) {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                byte[] digestImage = MessageDigest.isEqual(
                        md5.digest(imageFile),
                        imageChecksum) ? imageChecksum : null;
                if (digestImage == null) {
                    setState(ReignState.REIGN_STATE_IDLE, true);
                    if (mDelegate != null) {
                        setState(ReignState.REIGN_STATE_DISCONNECTING, true);
                        mDelegate.onOtauStatusChanged(OtauStatus.State.OTAU_STATE_FAILED, 0, OtauStatus.Error.IMAGE_CHECKSUM_MISMATCH);
                    }
                    return result;
                }
                byte[] digestKeys = MessageDigest.isEqual(
                        md5.digest(keysFile),
                        keysChecksum) ? keysChecksum : null;
                if (digestKeys == null) {
                    setState(ReignState.REIGN_STATE_IDLE, true);
                    if (mDelegate != null) {
                        setState(ReignState.REIGN_STATE_DISCONNECTING, true);
                        mDelegate.onOtauStatusChanged(OtauStatus.State.OTAU_STATE_FAILED, 0, OtauStatus.Error.KEYS_CHECKSUM_MISMATCH);
                    }
                    return result;
                }
            }
        }
        // The files are stored only when the checks pass or are skipped.
        mImageFile = imageFile;
        mKeysFile = keysFile;
        result = true;
        return result;
    }

    /**
     * Clears every handle from the closed connection; a null configuration handle makes setTime
     * and setConfiguration throw not connected.
     */
    private void resetCharacteristics() {
        mCharBondCtrl = null;
        mCharSyncFlowCtrl = null;
        mCharSyncData = null;
        mCharSyncHeader = null;
        mCharStreaming = null;
        mCharConfiguration = null;
        mCharAccelerometer = null;
        mCharHeartRate = null;

        zeroProChars = null;
        mZeroProService = null;
        mCharBattery = null;
    }

    /**
     * Null when no pod is paired.
     */
    public String getPairedDeviceBluetoothAddress() {
        return getApplicationContext().getSharedPreferences(
                BC_REIGN_LIBRARY_DATA, Context.MODE_PRIVATE).getString(BC_REIGN_PAIRED_DEVICE_ADDRESS, null);
    }

    protected BcReignDelegate getDelegate() {
        return mDelegate;
    }

    /**
     * An era waiting for its ACK, with its id.
     */
    public static class TimedEra {
        SyncData data;
        int eraID;
    }

    /**
     * Ends a scanAndConnect that made no connection in time, failing either a normal connect or an
     * OTAU reconnection; cancel removes any pending post of this runnable.
     */
    private class ScanFailedTask implements Runnable {

        private final String TAG = ScanFailedTask.class.getSimpleName();
        private boolean mIsScheduled = true;

        public ScanFailedTask() {
            Log.d(TAG, "Creating ScanFailedTask [" + this + "]");
        }

        @Override
        public void run() {
            BcLog.d(TAG, "Running ScanFailedTask " + this);
            // A connection already made needs nothing; scanning is still stopped below.
            if (isConnected()) {
                BcLog.w(TAG, "Running ScanFailedTask but Bluetooth GATT is connected");
            } else if (mState == ReignState.REIGN_STATE_CONNECTING) {
                // Both failure branches move to NOT_CONNECTED before reporting.
                setState(ReignState.REIGN_STATE_NOT_CONNECTED);
                if (mDelegate != null) {
                    mDelegate.onReignDidNotConnect();
                }
            } else if (mState == ReignState.REIGN_STATE_OTA_RECONNECTING) {
                setState(ReignState.REIGN_STATE_NOT_CONNECTED);
                if (mDelegate != null) {
                    mDelegate.onOtauStatusChanged(OtauStatus.State.OTAU_STATE_FAILED, 0, OtauStatus.Error.RECONNECTION_TIMEOUT);
                }
            } else {
                BcLog.e(TAG, "Invalid state %s when running the task", mState);
            }
            // Scanning stops in every branch.
            stopScanning();
        }

        public void cancel() {
            handler.removeCallbacks(this);
        }


        public void start(int timeout) {
            handler.postDelayed(this, timeout);
        }
    }

    // Fails the OTAU process if a state is not left in time
    private class WrongStateTask implements Runnable {
        /**
         * The state that must have been left when the task runs; start overwrites it.
         */
        private ReignState mWrongState;

        @Override
        public void run() {
            // Runs after READ_DEVICE_DATA_TIMEOUT_MS and acts only if the watched state is still
            // current; each case starts the workaround, forces DISCONNECTING and reports its own
            // failure reason.
            if (mState == mWrongState) {
                BcLog.d(TAG, "Running WrongStateTask: %s", mWrongState);
                switch (mWrongState) {
                    case REIGN_STATE_OTA_BONDING:
                        mNotificationsIssueWorkaround.start();
                        setState(ReignState.REIGN_STATE_DISCONNECTING, true);
                        if (mDelegate != null) {
                            mDelegate.onOtauStatusChanged(OtauStatus.State.OTAU_STATE_FAILED, 0, OtauStatus.Error.PAIRING_FAILED);
                        }
                        break;
                    case REIGN_STATE_OTA_BOOTLOADER_VERSION:
                        mNotificationsIssueWorkaround.start();
                        setState(ReignState.REIGN_STATE_DISCONNECTING, true);
                        if (mDelegate != null) {
                            mDelegate.onOtauStatusChanged(OtauStatus.State.OTAU_STATE_FAILED, 0, OtauStatus.Error.BOOTLOADER_VERSION_TIMEOUT);
                        }
                        break;
                    case REIGN_STATE_READ_CSKEYS:
                        mNotificationsIssueWorkaround.start();
                        setState(ReignState.REIGN_STATE_DISCONNECTING, true);
                        if (mDelegate != null) {
                            mDelegate.onOtauStatusChanged(OtauStatus.State.OTAU_STATE_FAILED, 0, OtauStatus.Error.DEVICE_DATA_TIMEOUT);
                        }
                        break;
                }
            }
        }

        /**
         * Removes every pending post of this runnable.
         */
        public void cancel() {
            handler.removeCallbacks(this);
        }


        public void start(ReignState wrongState) {
            mWrongState = wrongState;
            handler.postDelayed(this, READ_DEVICE_DATA_TIMEOUT_MS);
        }
    }

    /**
     * State of one sync, replaced by resetDataSync; eras are numbered from 1, so expectedEraID
     * starts there.
     */
    private static class SyncProcess {
        /**
         * Epoch length in seconds, from the sync header.
         */
        double epochLength;
        public int lastSuccessfullyAckedEraID;
        int lastCompleteEraID;
        /**
         * First half of the era being received; null while waiting for a first half.
         */
        byte[] currentSyncFrame;
        int expectedParity;
        int eras;
        Date startTime;
        /**
         * Timer thread for the inactivity NACK; created on the first frame.
         */
        Timer inactivityTimer;
        /**
         * Era id of the ACK written last; zero until one is sent.
         */
        public int ackEraIdInProgress;
        int expectedEraID = 1;
        int remainingNotifications;
        /**
         * Eras received completely and waiting for the ACK that covers them.
         */
        final ArrayList<TimedEra> ackedFramesQueue = new ArrayList<TimedEra>();
        public int lastSentNackEraID;
        /**
         * Repeated NACKs for lastSentNackEraID counted so far; set to the window size so the next
         * NACK is always sent.
         */
        public int lastSentNackCounter;
    }

}
