/*
 * Serializes Bluetooth GATT operations so only one is outstanding at a time. add runs an action at
 * once when the queue is idle and otherwise stores it; executeAction marks the queue busy and
 * posts the action's execute call to the Handler. The next stored action starts only when
 * actionFinished is called, so each executed action needs one matching actionFinished call, and
 * flush discards pending work and clears the busy flag.
 */
package com.ixmezo.bcreign.lib.model;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;

import com.ixmezo.bcreign.lib.util.BcLog;

import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Queue for BLE actions. Only one bluetooth action runs at a time; the next one is launched
 * when actionFinished is called.
 */
public class GattActionQueue {
    private static final String TAG = GattActionQueue.class.getSimpleName();

    /**
     * Abstract superclass for a GATT action.
     */
    public static abstract class GattAction {
        /**
         * Null only for DisconnectGattAction; executeAction skips any other action whose
         * characteristic is null.
         */
        protected final BluetoothGattCharacteristic characteristic;
        protected final byte[] value;

        @Override
        public String toString() {
            // Builds a hex dump, e.g. value {1, -1} gives "0x01 0xff " because %02x formats a
            // negative byte as its unsigned 8-bit value.
            String valueStr = "";
            if (value != null) {
                for (byte b : value) {
                    valueStr += String.format("0x%02x ", b);
                }
            } else {
                valueStr = "null";
            }
            return String.format("%s, uuid = %s, val = [%s]", this.getClass().getSimpleName(),
                    characteristic != null ? characteristic.getUuid() : "null",
                    valueStr);
        }


        public GattAction(BluetoothGattCharacteristic characteristic, byte[] value) {
            this.characteristic = characteristic;
            this.value = value;
        }

        /**
         * Package-private, so only classes in this package implement or call it; executeAction
         * runs it on the Handler's thread.
         */
        abstract void execute(BluetoothGatt gatt);
    }

    /**
     * Write GATT action
     */
    public static class WriteGattAction extends GattAction {
        /**
         * Captures the characteristic's value at construction; execute sets it again just before
         * writing, since other writes queued on the same characteristic may change its value while
         * this action waits.
         */
        public WriteGattAction(BluetoothGattCharacteristic configurationWithSetValue) {
            super(configurationWithSetValue, configurationWithSetValue.getValue());
        }

        public WriteGattAction(BluetoothGattCharacteristic characteristic, byte[] value) {
            super(characteristic, value);
        }

        @Override
        void execute(BluetoothGatt gatt) {
            characteristic.setValue(value);
            gatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * Read GATT action
     */
    public static class ReadGattAction extends GattAction {
        public ReadGattAction(BluetoothGattCharacteristic characteristic) {
            super(characteristic, null);
        }

        @Override
        void execute(BluetoothGatt gatt) {
            gatt.readCharacteristic(characteristic);
        }
    }

    /**
     * Enable notification GATT action
     */
    public static class EnableNotificationGattAction extends GattAction {
        public EnableNotificationGattAction(BluetoothGattCharacteristic characteristic) {
            super(characteristic, null);
        }

        @Override
        void execute(BluetoothGatt gatt) {
            gatt.setCharacteristicNotification(characteristic, true);
            // Enabling needs both the local setCharacteristicNotification and a write of the
            // client configuration descriptor to the pod; the descriptor write is the remote
            // operation whose completion the caller reports through actionFinished.
            BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID_CLIENT_CHAR_CONFIG);

            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(clientConfig);
        }
    }

    /**
     * Disable notification GATT action
     */
    public static class DisableNotificationGattAction extends GattAction {
        public DisableNotificationGattAction(BluetoothGattCharacteristic characteristic) {
            super(characteristic, null);
        }

        @Override
        void execute(BluetoothGatt gatt) {
            gatt.setCharacteristicNotification(characteristic, false);
            BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID_CLIENT_CHAR_CONFIG);
            // One DISABLE value serves to turn off both notifications and indications.
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(clientConfig);
        }
    }

    /**
     * Enable indication GATT action
     */
    public static class EnableIndicationGattAction extends GattAction {
        public EnableIndicationGattAction(BluetoothGattCharacteristic characteristic) {
            super(characteristic, null);
        }

        @Override
        void execute(BluetoothGatt gatt) {
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID_CLIENT_CHAR_CONFIG);

            // Same as notification enabling but with the indication value, so the pod expects
            // acknowledgements.
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            gatt.writeDescriptor(clientConfig);
        }
    }

    /**
     * Disconnect GATT action
     */
    public static class DisconnectGattAction extends GattAction {
        /**
         * The only action allowed a null characteristic; it carries no value either.
         */
        public DisconnectGattAction() {
            super(null, null);
        }

        @Override
        void execute(BluetoothGatt gatt) {
            gatt.disconnect();
        }
    }

    /**
     * Expands "2902" to 00002902-0000-1000-8000-00805f9b34fb, the standard Client Characteristic
     * Configuration descriptor used by the enable and disable actions.
     */
    static public final UUID UUID_CLIENT_CHAR_CONFIG = getFullUuid("2902");

    private Queue<GattAction> queue = new ConcurrentLinkedQueue<>();

    private Handler mHandler;

    private final BluetoothGatt mGatt;


    /**
     * True from the moment an action is posted until actionFinished or flush resets it.
     */
    private boolean actionInProgress;

    public GattActionQueue(BluetoothGatt gatt, Handler handler) {
        mGatt = gatt;
        mHandler = handler;
    }

    /**
     * Drops pending actions and allows the next add to run at once; an action already posted to
     * the Handler still executes.
     */
    public void flush() {
        queue.clear();
        actionInProgress = false;
    }

    /**
     * Adds a new action to the queue.
     */
    public void add(GattAction action) {
        // When idle the action bypasses the queue and runs at once; otherwise it waits for
        // actionFinished.
        if (!actionInProgress) {
            executeAction(action);
        } else {
            queue.add(action);
        }
    }

    private void executeAction(GattAction action) {
        // A null characteristic is only valid for a disconnection
        if (action instanceof DisconnectGattAction || action.characteristic != null) {
            // Set before posting so that any add arriving before the Handler runs the action is
            // queued rather than run in parallel.
            actionInProgress = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BcLog.d(TAG, "Executing action: %s", action);
                    action.execute(mGatt);
                }
            });
        } else {
            BcLog.d(TAG, "Trying to execute an action on a null characteristic");
            // An invalid action is skipped by moving straight to the next one; a run of
            // consecutive invalid actions recurses through actionFinished and executeAction until
            // a valid one or an empty queue.
            actionFinished();
        }
    }

    /**
     * Without this call the queue stays busy and every later add is stored but never run.
     */
    public void actionFinished() {
        actionInProgress = false;
        try {
            // remove throws NoSuchElementException on an empty queue; that case is caught below
            // and simply leaves the queue idle.
            executeAction(queue.remove());
        } catch (NoSuchElementException e) {
            BcLog.d(TAG, "Nothing to do...");
        }
    }

    /**
     * Returns null for any input not exactly 4 characters, so "180F" gives
     * 0000180F-0000-1000-8000-00805f9b34fb but "12345" gives null.
     */
    public static UUID getFullUuid(String shortUuid) {
        return shortUuid.length() != 4 ? null : UUID
                .fromString(String.format("0000%s-0000-1000-8000-00805f9b34fb", shortUuid));
    }
}
