// Stand-in for the Reign band, a Bluetooth LE device these machines lack (host side, not a
// rebuild): one band named REIGN, put in range through Robolectric's Bluetooth shadows. It offers
// the services and characteristics of com.ixmezo.bcreign.lib.Constants, the battery service and
// the OTAU application service, answers configuration reads from its own state, keeps what is
// written, serves the activity it holds as a sync, and streams heart-rate packets. It also plays
// the part of Android that Robolectric leaves out around the band: it binds the app's
// HardwareBcReignService and starts the services the app asks for.
package com.quarinia.reign.stubs;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import com.ixmezo.bcreign.lib.Constants;
import com.ixmezo.bcreign.lib.service.HardwareBcReignService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * {@link #install(Application)} puts the band in range, {@link #pair()} makes it the app's paired
 * band, {@link #addEra} gives it activity to sync and {@link #runUntil} lets the app work with it.
 */
public class StandInBand implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    public static final String ADDRESS = "D0:B5:C2:00:00:01";
    public static final String NAME = "REIGN";

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    private static final String OTAU_APP = "49c93fa%d-05db-11e4-9191-0800200c9a66";
    private static final int ADVERTISING_MS = 100;
    private static final int EPOCHS_IN_ERA = 15;
    private static final int EPOCH_LENGTH_US = 10000000;
    /** Heart-rate samples are sent at 50 Hz, five to a packet. */
    private static final int ECG_HZ = 50;
    private static final int SAMPLES_IN_PACKET = 5;
    private static final int[] QRS = {150, 1200, 300, -150};

    // Config commands and ids, as the band speaks them
    private static final int READ = 0xC0;
    private static final int DISCONNECT = 0xC4;
    private static final int SET_TIME = 0x00;
    private static final int GOAL = 0x0A;
    private static final int FW_VERSION = 0x0B;
    private static final int LED = 0x0C;
    private static final int SWIMMING = 0x0D;
    private static final int FLOW_START = 0;
    private static final int FLOW_NACK = 2;
    private static final int FLOW_END = 3;

    // What the band holds
    public int[] firmwareVersion = {3, 8, 1};
    public int ledConfiguration = 3;
    public boolean swimmingDetection = false;
    public int todayGoal;
    public int tomorrowGoal;
    /** Hour, minute and second last set, or null. */
    public int[] time;
    public int batteryLevel = 80;
    public int heartRate = 75;
    public boolean skinContact = true;
    public boolean inRange = true;
    private final List<byte[][]> mEras = new ArrayList<>();

    private final Application mApp;
    private final BluetoothDevice mDevice;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<Class<?>, ServiceController<?>> mServices = new HashMap<>();
    private final Map<Class<?>, Integer> mLastStartIds = new HashMap<>();

    // The link, while there is one
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mAppCallback;
    private final Map<UUID, BluetoothGattCharacteristic> mChars = new HashMap<>();
    private int mStreamTicks;
    private int mSampleIndex;

    /** A condition {@link #runUntil} waits for. */
    public interface Until {
        boolean done();
    }

    private StandInBand(Application app) {
        mApp = app;
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        shadowOf(adapter).setEnabled(true);
        mDevice = adapter.getRemoteDevice(ADDRESS);
        shadowOf(mDevice).setName(NAME);
        shadowOf(mDevice).setGattConnectionInterceptor(this);
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, mDevice);

        // Binding the band service hands over the one running instance, as Android does
        Intent intent = new Intent(app, HardwareBcReignService.class);
        HardwareBcReignService service = Robolectric.buildService(HardwareBcReignService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, HardwareBcReignService.class), service.onBind(intent));
        mHandler.post(mAdvertise);
    }

    /** Puts the band in range, switched on and not paired, and Bluetooth on. */
    public static StandInBand install(Application app) {
        return new StandInBand(app);
    }

    /** Makes this the band the app paired with before: its address is stored and it is bonded. */
    public StandInBand pair() {
        mApp.getSharedPreferences("bc_reign_lib_dat", Context.MODE_PRIVATE).edit()
                .putString("bc_reign_paired_device_address", ADDRESS).commit();
        bond();
        return this;
    }

    /**
     * Adds an era of activity to sync: flags (1 charging, 2 heart rate), the stride counts and up
     * to 15 epochs, each an activity type ordinal in the high nibble and an intensity in the low one.
     */
    public StandInBand addEra(int flags, int walk, int run, int swim, int cycle, int... epochs) {
        byte[] first = new byte[19];
        first[3] = (byte) ((flags << 4) | epochs.length);
        for (int i = 0; i < epochs.length; i++) {
            first[4 + i] = (byte) epochs[i];
        }
        byte[] second = {0, 0, 1, (byte) walk, (byte) (walk >> 8), (byte) run, (byte) (run >> 8),
                (byte) swim, (byte) (swim >> 8), (byte) cycle, (byte) (cycle >> 8)};
        mEras.add(new byte[][]{first, second});
        return this;
    }

    public int erasHeld() {
        return mEras.size();
    }

    public boolean isConnected() {
        return mGatt != null;
    }

    /**
     * Lets the app work until the condition holds or maxMillis of clock time have passed: starts
     * the services it asked for, runs the main looper's clock in steps of 100 ms and gives
     * background threads real time.
     */
    public boolean runUntil(long maxMillis, Until until) {
        for (long t = 0; t < maxMillis; t += ADVERTISING_MS) {
            startRequestedServices();
            if (until.done()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ADVERTISING_MS));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    /** Lets the app work until every service it started has finished its work. */
    public boolean runUntilIdle(long maxMillis) {
        return runUntil(maxMillis, new Until() {
            @Override
            public boolean done() {
                for (Map.Entry<Class<?>, ServiceController<?>> entry : mServices.entrySet()) {
                    if (shadowOf(entry.getValue().get()).getStopSelfId() != mLastStartIds.get(entry.getKey())) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    private void startRequestedServices() {
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            ResolveInfo service = mApp.getPackageManager().resolveService(intent, 0);
            if (service == null) {
                continue;
            }
            try {
                Class<?> serviceClass = Class.forName(service.serviceInfo.name);
                ServiceController<?> controller = mServices.get(serviceClass);
                if (controller == null) {
                    // The controller is built once per service class and kept. Stopping never
                    // calls onDestroy here, so later starts reach the same instance. Android
                    // destroys a started, unbound service once stopSelf is called with its latest
                    // start id, and a later start creates a new instance.
                    controller = Robolectric.buildService(serviceClass.asSubclass(android.app.Service.class), intent).create();
                    mServices.put(serviceClass, controller);
                }
                Integer startId = mLastStartIds.containsKey(serviceClass) ? mLastStartIds.get(serviceClass) + 1 : 1;
                mLastStartIds.put(serviceClass, startId);
                controller.withIntent(intent).startCommand(0, startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void bond() {
        shadowOf(mDevice).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(mDevice));
    }

    // Advertising: the band is found by any scan while it is in range and has no link
    private final Runnable mAdvertise = new Runnable() {
        @Override
        public void run() {
            if (mGatt == null && inRange) {
                byte[] scanRecord = {6, 9, 'R', 'E', 'I', 'G', 'N'};
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                    // Every scan result reports a fixed signal strength of -55 dBm, whereas a real
                    // radio reports a value that varies with distance and conditions.
                    callback.onLeScan(mDevice, -55, scanRecord);
                }
            }
            mHandler.postDelayed(this, ADVERTISING_MS);
        }
    };

    // A new link: the services are fresh objects each time, as discovery gives them
    @Override
    public void onNewGattConnection(final BluetoothGatt gatt) {
        mChars.clear();
        BluetoothGattService zeroPro = new BluetoothGattService(UUID.fromString(Constants.BT_ZERO_PRO_SERVICE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(zeroPro, Constants.BT_CHAR_CONFIGURATION, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE);
        add(zeroPro, Constants.BT_CHAR_HEART_RATE, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        add(zeroPro, Constants.BT_CHAR_ACCELEROMETER, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        add(zeroPro, Constants.BT_CHAR_STREAMING, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        add(zeroPro, Constants.BT_CHAR_SYNC_DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        add(zeroPro, Constants.BT_CHAR_SYNC_HEADER, BluetoothGattCharacteristic.PROPERTY_READ).setValue(syncHeader());
        add(zeroPro, Constants.BT_CHAR_SYNC_FLOW_CONTOL, BluetoothGattCharacteristic.PROPERTY_WRITE);
        add(zeroPro, Constants.BT_CHAR_BOND_CONTOL, BluetoothGattCharacteristic.PROPERTY_WRITE);
        BluetoothGattService battery = new BluetoothGattService(UUID.fromString(Constants.BT_BATTERY_SERVICE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(battery, BATTERY_LEVEL.toString(), BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                .setValue(new byte[]{(byte) batteryLevel});
        BluetoothGattService otau = new BluetoothGattService(UUID.fromString(String.format(OTAU_APP, 0)),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(otau, String.format(OTAU_APP, 1), BluetoothGattCharacteristic.PROPERTY_WRITE);
        add(otau, String.format(OTAU_APP, 2), BluetoothGattCharacteristic.PROPERTY_WRITE);
        add(otau, String.format(OTAU_APP, 3), BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        for (BluetoothGattService service : Arrays.asList(zeroPro, battery, otau)) {
            shadowOf(gatt).addDiscoverableService(service);
        }

        mAppCallback = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new Link());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mGatt = gatt;
                shadowOf(gatt).notifyConnection(ADDRESS);
            }
        });
    }

    private BluetoothGattCharacteristic add(BluetoothGattService service, String uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        mChars.put(characteristic.getUuid(), characteristic);
        return characteristic;
    }

    private BluetoothGattCharacteristic get(String uuid) {
        return mChars.get(UUID.fromString(uuid));
    }

    private boolean subscribed(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getDescriptor(CCCD).getValue();
        return value != null && (value[0] & 3) != 0;
    }

    /** Sends a notification or indication, if the app asked for them. */
    private void send(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (mGatt != null && subscribed(characteristic)) {
            characteristic.setValue(value);
            // The app's callback runs at once on the thread that sent the write or ran the
            // handler. Android delivers GATT callbacks from a Bluetooth binder thread, or from the
            // handler given at connect time.
            mAppCallback.onCharacteristicChanged(mGatt, characteristic);
        }
    }

    private void dropLink() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mGatt != null) {
                    shadowOf(mGatt).notifyDisconnection(ADDRESS);
                }
            }
        });
    }

    // What the band does with each write
    private void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        String uuid = characteristic.getUuid().toString();
        if (uuid.equalsIgnoreCase(Constants.BT_CHAR_CONFIGURATION)) {
            onConfiguration(characteristic, value);
        } else if (uuid.equalsIgnoreCase(Constants.BT_CHAR_SYNC_FLOW_CONTOL)) {
            onFlowControl(value);
        } else if (uuid.equalsIgnoreCase(Constants.BT_CHAR_BOND_CONTOL) && value[0] == 1) {
            // The system bonds with the band and tells the apps
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    bond();
                    // This broadcast carries only the device and the new bond state. Android's
                    // ACTION_BOND_STATE_CHANGED always includes EXTRA_PREVIOUS_BOND_STATE as well,
                    // so a receiver that reads it gets its default value here.
                    mApp.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                            .putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice)
                            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
                }
            });
        }
    }

    private void onConfiguration(BluetoothGattCharacteristic characteristic, byte[] value) {
        int command = value[0] & 0xff;
        if (command == READ) {
            int id = value[1];
            if (id == FW_VERSION) {
                send(characteristic, new byte[]{FW_VERSION, (byte) firmwareVersion[0], (byte) firmwareVersion[1], (byte) firmwareVersion[2]});
            } else if (id == LED) {
                send(characteristic, new byte[]{LED, (byte) ledConfiguration});
            } else if (id == SWIMMING) {
                send(characteristic, new byte[]{SWIMMING, (byte) (swimmingDetection ? 1 : 0)});
            }
        } else if (command == DISCONNECT) {
            dropLink();
        } else if (command == SET_TIME) {
            time = new int[]{value[1], value[2], value[3]};
        } else if (command == LED) {
            ledConfiguration = value[1];
        } else if (command == SWIMMING) {
            swimmingDetection = value[1] != 0;
        } else if (command == GOAL) {
            todayGoal = (value[1] & 0xff) | (value[2] & 0xff) << 8;
            tomorrowGoal = (value[3] & 0xff) | (value[4] & 0xff) << 8;
        }
    }

    private byte[] syncHeader() {
        long epochs = (long) mEras.size() * EPOCHS_IN_ERA;
        long storageTime = epochs * EPOCH_LENGTH_US;
        byte[] header = new byte[17];
        header[1] = (byte) mEras.size();
        header[2] = (byte) (mEras.size() >> 8);
        for (int i = 0; i < 8; i++) {
            header[3 + i] = (byte) (storageTime >> (8 * i));
        }
        for (int i = 0; i < 4; i++) {
            header[11 + i] = (byte) (epochs >> (8 * i));
        }
        return header;
    }

    private void onFlowControl(byte[] value) {
        int command = value[0];
        if (command == FLOW_START || command == FLOW_NACK) {
            int from = command == FLOW_START ? 1 : (value[1] & 0xff) | (value[2] & 0xff) << 8;
            BluetoothGattCharacteristic data = get(Constants.BT_CHAR_SYNC_DATA);
            for (int id = from; id <= mEras.size() && mGatt != null; id++) {
                for (byte[] frame : mEras.get(id - 1)) {
                    frame[0] = (byte) id;
                    frame[1] = (byte) (id >> 8);
                    send(data, frame);
                }
            }
        } else if (command == FLOW_END) {
            // Synced activity leaves the band
            mEras.clear();
        }
    }

    // Heart-rate stream: a signal-quality packet pair each second, ECG samples in between
    private final Runnable mStream = new Runnable() {
        @Override
        public void run() {
            BluetoothGattCharacteristic characteristic = get(Constants.BT_CHAR_HEART_RATE);
            if (mGatt == null || !subscribed(characteristic)) {
                return;
            }
            if (mStreamTicks++ % (ECG_HZ / SAMPLES_IN_PACKET) == 0) {
                byte[] packet = new byte[22];
                packet[0] = (byte) 0xAA;
                packet[1] = (byte) 0xAA;
                packet[2] = (byte) mStreamTicks;
                Arrays.fill(packet, 3, 21, (byte) 0x55);
                packet[3] = 0x02;
                packet[4] = (byte) (skinContact ? 200 : 0);
                int sum = 0;
                for (int i = 3; i < 21; i++) {
                    sum += packet[i];
                }
                packet[21] = (byte) ~sum;
                send(characteristic, Arrays.copyOfRange(packet, 0, 11));
                send(characteristic, Arrays.copyOfRange(packet, 11, 22));
            }
            byte[] samples = new byte[SAMPLES_IN_PACKET * 2];
            int beat = ECG_HZ * 60 / heartRate;
            for (int i = 0; i < SAMPLES_IN_PACKET; i++) {
                int inBeat = mSampleIndex++ % beat;
                int sample = skinContact && inBeat < QRS.length ? QRS[inBeat] : 0;
                samples[2 * i] = (byte) (sample >> 8);
                samples[2 * i + 1] = (byte) sample;
            }
            send(characteristic, samples);
            mHandler.postDelayed(this, 1000 * SAMPLES_IN_PACKET / ECG_HZ);
        }
    };

    private void onSubscribe(BluetoothGattCharacteristic characteristic) {
        if (!subscribed(characteristic)) {
            return;
        }
        if (characteristic.getUuid().equals(BATTERY_LEVEL)) {
            send(characteristic, new byte[]{(byte) batteryLevel});
        } else if (characteristic.getUuid().toString().equalsIgnoreCase(Constants.BT_CHAR_HEART_RATE)) {
            mStreamTicks = 0;
            mSampleIndex = 0;
            mHandler.removeCallbacks(mStream);
            mHandler.post(mStream);
        }
    }

    /** The link as the band sees it: everything the app's GATT calls reach is passed on. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mGatt = null;
                mHandler.removeCallbacks(mStream);
            }
            mAppCallback.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mAppCallback.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (characteristic.getUuid().toString().equalsIgnoreCase(Constants.BT_CHAR_SYNC_HEADER)) {
                characteristic.setValue(syncHeader());
            }
            mAppCallback.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            mAppCallback.onCharacteristicWrite(gatt, characteristic, status);
            onWrite(characteristic, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mAppCallback.onDescriptorWrite(gatt, descriptor, status);
            onSubscribe(descriptor.getCharacteristic());
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mAppCallback.onDescriptorRead(gatt, descriptor, status);
        }
    }
}
