package com.ixmezo.bcreign.lib.service;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Binder;

import com.ixmezo.bcreign.lib.enums.BootMode;
import com.ixmezo.bcreign.lib.enums.ConfigurationKey;
import com.ixmezo.bcreign.lib.enums.ReignState;

import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Map;

/**
 * Represents the interface between the Service and the current Activity.
 */
public interface BcReignService {

    /***
     * What the LEDs of the pod indicate.
     */
    enum LedConfiguration {
        LED_CONFIGURATION_NONE,
        LED_CONFIGURATION_TIME,
        LED_CONFIGURATION_GOAL,
        LED_CONFIGURATION_GOAL_AND_TIME
    }

    enum RecoveryPhase {
        NONE,
        SCAN_FOR_OTA,
        FIRST_OTA,
        RECONNECT_NORMAL,
        SECOND_OTA
    }

    /**
     * Passed as lastError to BcReignDelegate#onReignDisconnected. NO_ERROR is one of the values,
     * so having an Error does not by itself mean a failure.
     */
    enum Error {
        ENCRYPTION_ERROR,
        CONNECTION_TIMEOUT,
        CONNECTION_FAILED_ERROR,
        UNKNOWN_ERROR,
        NO_ERROR
    }

    /**
     * Reported through BcReignDelegate#onReignDidUpdatePairingState along with the current try
     * index.
     */
    enum PairingState {
        NONE,
        SCANNING,
        TESTING,
        COMPLETE,
        FAILED
    }

    /***
     * Gives access to the local Service.
     */
    class LocalBinder extends Binder {
        /**
         * Holds the instance passed in and never replaces it. The service returns this from
         * onBind, so a bound client can cast the IBinder and call getService.
         */
        private final BcReignService service;

        public LocalBinder(BcReignService service) {
            this.service = service;

        }

        public BcReignService getService() {
            return service;
        }
    }

    /***
     * A simple class representing a version.
     */
    class Version {
        /**
         * The fields are final and visible only within this package, so code outside compares
         * versions through atLeast or reads toString.
         */
        final int major;
        final int minor;
        final int patch;

        public Version(int major, int minor, int patch) {
            this.major = major;
            this.minor = minor;
            this.patch = patch;
        }

        /**
         * Compares you current object to the passed one.
         * <p>
         * @param o - version to be compared.
         * @return true if self is the same or a higher version than the handed over version, false otherwise.
         */
        public boolean atLeast(Version o) {
            // && binds tighter than ||, so this reads as three separate cases, and patch counts
            // only when major and minor are equal. For example, 1.2.0 is at least 1.1.9, 1.1.0 is
            // at least 1.1.0, and 1.0.9 is not at least 1.1.0. o must be non-null.
            return  major > o.major ||
                    major == o.major && minor > o.minor ||
                    major == o.major && minor == o.minor && patch >= o.patch;
        }

        @Override
        public String toString() {
            // Prints e.g. "v1.1.0" with no padding, so sorting these strings does not follow
            // version order: "v1.10.0" sorts before "v1.2.0".
            return String.format("v%d.%d.%d", major, minor, patch);
        }
    }

    /***
     * Returns the version of the library.
     */
    Version getLibraryVersion();

    /***
     * Returns true if the library is currently scanning.
     */
    boolean isScanning();

    /***
     * Returns true if a the library currently initiates pairing to the pod
     */
    boolean isPairing();

    /***
     * Initialize the bluetooth manager and adapter.
     * <p>
     * Returns false if the bluetooth manager could not be initialized and true otherwise.
     */
    boolean initialize();

    /***
     * Returns true, if Bluetooth is enabled, otherwise false
     * @return true, if Bluetooth is enabled, otherwise false
     */
    boolean isBluetoothEnabled();

    /***
     * Set the delegate method where to call back
     * with notifications of connection status,
     * remote requests and more.
     * @param delegate class with interface methods to implement
     */
    void setDelegate(BcReignDelegate delegate);

    /**
     * Is connected and can operate normal?
     * @return true if pod is connected and ready for use.
     */
    boolean isConnected();

    /**
     * Determines if we are paired with a REIGN device.
     * @return true if we are paired.
     */
    boolean isPaired();

    /***
     * Scans and connects to a REIGN device.
     * {@link BcReignDelegate#onReignConnected} is called on success.
     * If no connection could be established, this function
     * reports {@link BcReignDelegate#onReignDidNotConnect()}.
     */
    void scanAndConnect();

    /***
     * Starts pairing with a REIGN device. Progress is reported through
     * {@link BcReignDelegate#onReignDidUpdatePairingState}.
     */
    void initiatePairing();

    /**
     * Scans for a POD in OTA mode.
     */
    void scanForOtauPod();

    /***
     * Terminates a connection or abort an ongoing scan.
     */
    void disconnect();

    /***
     * Stop the scan.
     */
    void stopScanning();

    /**
     * Enables or disables swimming detection
     * @param swimmingDetectionEnabled to enable or disable
     */
    void setSwimmingDetectionEnabled(boolean swimmingDetectionEnabled);
    /**
     * Requests if swim mode is currently activated. The {@link BcReignDelegate#onSwimmingDetectionFlagReceived}
     * method will be called upon completion.
     */
    void requestSwimmingDetectionFlag();

    /***
     * Set the current state of operation
     * @param state Current state we want to switch to.
     * @return True on success, else false
     */
    boolean setState(ReignState state);

    /***
     * Synchronize the pod to the given time
     * @param date Current time to set
     */
    void setTime(Date date);

    /**
     * An exception indicating that a change between {@link ReignState}s is not allowed.
     */
    class ReignStateException extends IllegalStateException {
        /**
         * All of these exceptions extend IllegalStateException, so they are unchecked and need no
         * throws clause. A catch of IllegalStateException receives every one of them. The message
         * names the current state twice, as the origin and as the state that stays in effect.
         */
        public ReignStateException(String currentState, String newState) {
            super(String.format("Transition between states %s -> %s is not allowed. " +
                    "Aborting state change and resuming operation in state %s", currentState, newState, currentState));
        }

        /**
         * For a request to switch to the state the library is already in.
         */
        public ReignStateException(String currentState) {
            super(String.format("BcReign library already in state %s. " +
                    "Aborting state change and resuming operation in state %s", currentState, currentState));
        }

        /**
         * Uses name(), so the message shows the constant name even if toString is overridden. A
         * null state throws NullPointerException here.
         */
        public ReignStateException(ReignState currentState, ReignState newState) {
            this(currentState.name(), newState.name());
        }

        public ReignStateException(ReignState currentState) {
            this(currentState.name());
        }
    }

    /**
     * An exception indicating that a scan for new devices was running and connection attempts overlapped.
     */
    class ReignConnectOverlap extends IllegalStateException {
        public ReignConnectOverlap() {
            super("Already scanning or connecting to a device.");
        }
    }

    /***
     * An exception indicating that an operation needs a connection to the device.
     */
    class ReignNotConnectedException extends IllegalStateException {
        public ReignNotConnectedException() {
            super("Not connected to device!");
        }
    }

    /***
     * An exception indicating that notifications of a GATT characteristic are not enabled.
     */
    class ReignNotificationNotEnabled extends IllegalStateException {
        /**
         * characteristic must be non-null, since its UUID is read to build the message.
         */
        public ReignNotificationNotEnabled(BluetoothGattCharacteristic characteristic) {
            super("Notifications not enabled in characteristic " + characteristic.getUuid());
        }
    }

    /***
     * An exception indicating that pairing is in progress.
     */
    class ReignPairingException extends IllegalStateException {
        public ReignPairingException() {
            super("Pairing in progress. Aborting operation.");
        }
    }

    /**
     * An exception indicating that the pod was not in the expected boot mode.
     */
    class ReignInvalidBootMode extends IllegalStateException {
        public ReignInvalidBootMode(BootMode is, BootMode expected) {
            // Either boot mode may be null; string concatenation prints it as "null".
            super("Invalid boot mode " + is +  " (expected " + expected + ")");
        }
    }

    /**
     * An exception indicating that the connected pod has an address other than the recovery fallback address.
     */
    class ReignInvalidFallbackAddress extends IllegalStateException {
        public ReignInvalidFallbackAddress() {
            super("Connected to a pod with a bluetooth address other than the recovery fallback address. Aborting operation");
        }
    }

    /**
     * Returns the current operational state.
     *
     * @return the current state
     */
    ReignState getState();

    /**
     * Returns the boot mode of the POD.
     * @return current boot mode
     */
    BootMode getBootMode();

    /**
     * Requests the firmware version from the POD. {@link BcReignDelegate#onReignFwVersionReceived} will be called upon completion.
     */
    void requestFirmwareVersion();

    /**
     * Requests the LED config from the POD. {@link BcReignDelegate#onLedConfigurationReceived} will be called upon completion.
     */
    void requestLedConfiguration();

    /**
     * Configures the LEDs on PODs with support for this functionality.
     * <p>
     * @param ledConfiguration indicates whether LEDs should light to indicate current time, activity progress or nothing
     */
    void setLedConfiguration(LedConfiguration ledConfiguration);

    /**
     * Sets the activity goals for today and tomorrow.
     * @param stepGoalToday Goal steps per day
     * @param stepGoalTomorrow Goal steps per day
     */
    void setTargetActivityGoal(int stepGoalToday, int stepGoalTomorrow);

    /**
     * Set a configuration with key-value pairs.
     * @param newConfiguration the configuration including all keys and values to be set.
     */
    void setConfiguration(Map<ConfigurationKey, Integer> newConfiguration);


    /**
     * Enables/disables streaming
     * @param enabled whether streaming is enabled
     */
    void setStreamingEnabled(boolean enabled);

    /***
     * Performs a full firmware OTAU of the REIGN device.
     * Progress is reported through {@link BcReignDelegate#onOtauStatusChanged}.
     * <p>
     * @param firmwareImage full firmware image to be loaded onto the pod
     * @param firmwareSignature bootimage hash to be verified by the pod
     * @param firmwareKey key of the REIGN device
     * @param firmwareIv IV of the upload operation
     */
    void startOtau(byte[] firmwareImage, byte[] firmwareSignature, byte[] firmwareKey, byte[] firmwareIv) throws ReignStateException, NoSuchAlgorithmException;

    /***
     * Performs a full firmware OTAU of the REIGN device for recovery purpose.
     * Progress is reported through {@link BcReignDelegate#onOtauStatusChanged}.
     * <p>
     * @param firmwareImage full firmware image to be loaded onto the pod
     * @param firmwareSignature bootimage hash to be verified by the pod
     * @param firmwareKey key of the REIGN device
     * @param firmwareIv IV of the upload operation
     */
    void startRecovery(byte[] firmwareImage, byte[] firmwareSignature, byte[] firmwareKey, byte[] firmwareIv) throws ReignStateException, NoSuchAlgorithmException;



    /***
     * Resets the POD.
     */
    void resetDevice();
}
