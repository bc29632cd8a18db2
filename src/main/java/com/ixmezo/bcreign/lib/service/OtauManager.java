/*
 * Drives an over-the-air firmware update, and a read of two configuration keys, on a Bluetooth LE
 * device by queuing GATT operations on the service and reacting to the completion callbacks passed
 * in here. onServicesDiscovered must run first: it stores that service and picks the
 * characteristics of whichever known GATT service is present, which sets the boot mode. startOtau
 * builds a patched, CRC-corrected little-endian image. The callbacks then step through notify
 * enable, reset write, start, 20-byte chunks, finish and reset. startReadCsKeys instead steps a
 * small state machine that reads the address, then the trim value, through notifications.
 */
package com.ixmezo.bcreign.lib.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.text.TextUtils;
import android.util.Log;

import com.ixmezo.bcreign.lib.enums.BootMode;
import com.ixmezo.bcreign.lib.model.Crc;
import com.ixmezo.bcreign.lib.model.DeviceDB;
import com.ixmezo.bcreign.lib.model.GattActionQueue;
import com.ixmezo.bcreign.lib.util.BcLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.UUID;

import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT8;
import static com.ixmezo.bcreign.lib.enums.OtauStatus.Error.INVALID_IMAGE;
import static com.ixmezo.bcreign.lib.enums.OtauStatus.Error.INVALID_KEYFILE;
import static com.ixmezo.bcreign.lib.enums.OtauStatus.Error.NO_ERROR;
import static com.ixmezo.bcreign.lib.enums.OtauStatus.State.OTAU_STATE_COMPLETE;
import static com.ixmezo.bcreign.lib.enums.OtauStatus.State.OTAU_STATE_FAILED;
import static com.ixmezo.bcreign.lib.enums.OtauStatus.State.OTAU_STATE_IN_PROGRESS;
import static com.ixmezo.bcreign.lib.enums.OtauStatus.State.OTAU_STATE_RESETING;
import static com.ixmezo.bcreign.lib.enums.OtauStatus.State.OTAU_STATE_STARTING;

public class OtauManager {

    private static final String TAG = OtauManager.class.getSimpleName();

    /**
     * Created eagerly, so every caller shares the same characteristics, image buffer and progress
     * counter.
     */
    private static final OtauManager ourInstance = new OtauManager();

    /**
     * Same UUID string as the current-app characteristic looked up in the bootloader service in
     * onServicesDiscovered.
     */
    public static final String BOOTLOADER_CHAR_UUID = "00001013-d102-11e1-9b23-00025b00a5a5";
    private BluetoothGattCharacteristic mCharCurrentApp;
    private BluetoothGattCharacteristic mCharDataTransfer;
    private BluetoothGattCharacteristic mCharDataTransferControl;
    private BluetoothGattCharacteristic mCharReadCsKey;
    private BluetoothGattCharacteristic mCharVersion;
    /**
     * Whole image as little-endian bytes, built by startOtau and sent in chunks;
     * onDeviceDisconnected leaves it in place.
     */
    private byte[] fwData;
    /**
     * Byte offset in fwData of the next chunk to queue; it advances when a chunk is queued, not
     * when its write completes, and a value above zero marks that the transfer already ran.
     */
    private int imageIndex;
    private int[] btAddress;
    private Integer xtalTrim;
    private HardwareBcReignService bcReignService;
    private BootMode bootMode;
    private CsKeyState csKeyState;
    /**
     * Set once the control notification is enabled, so that the next current-app write completion
     * starts the transfer.
     */
    private boolean otauStartPending;

    private enum CsKeyState {
        CS_KEY_STATE_IDLE,
        CS_KEY_STATE_BT_ADDR,
        CS_KEY_STATE_XTAL,
    }

    /**
     * Reuses the disconnect reset to set the fields' initial values.
     */
    private OtauManager() {
        onDeviceDisconnected();
    }

    /**
     * Word 1's high byte holds the header block count, word 5 the config block size in bytes, and
     * the block starts at header blocks × 4 + 3; for example word 1 = 0x0200 and word 5 = 8 give
     * start index 11 and four words, hashed as eight bytes low byte first.
     */
    private static int calculateConfigCrc(ArrayList<Integer> fwValues) {
        int numHeaderBlocks = fwValues.get(1) >> 8;
        int numCsWords = fwValues.get(5) / 2;
        int startInd = numHeaderBlocks * 4 + 3;

        byte[] crcBytes = new byte[numCsWords * 2];
        for (int i = 0; i < numCsWords; i++) {
            int val = fwValues.get(startInd + i);
            crcBytes[i * 2] = (byte) (val & 0xFF);
            crcBytes[i * 2 + 1] = (byte) ((val & 0xFF00) >> 8);
        }

        return Crc.of(crcBytes);
    }

    /**
     * Hashes words 1 through header blocks × 4 + 2, everything before the config block except word
     * 0 where the result goes; two header blocks give words 1 to 10, or 20 bytes.
     */
    private static int calculateCrcControlHeaders(ArrayList<Integer> fwValues) {
        int numHeaderBlocks = fwValues.get(1) >> 8;

        byte[] crcBytes = new byte[(numHeaderBlocks * 4 + 2) * 2];
        for (int i = 0; i < numHeaderBlocks * 4 + 2; i++) {
            int val = fwValues.get(i + 1);
            crcBytes[i * 2] = (byte) (val & 0xFF);
            crcBytes[i * 2 + 1] = (byte) ((val & 0xFF00) >> 8);
        }

        return Crc.of(crcBytes);
    }

    public static OtauManager getInstance() {
        return ourInstance;
    }

    /**
     * Needs onServicesDiscovered to have run, since reports go to bcReignService and the first
     * step is queued on the control characteristic. A failure in either file resets the device,
     * reports FAILED with the matching error and starts no transfer.
     */
    public void startOtau(final BufferedReader imageReader, final BufferedReader keyFileReader, final DeviceDB.DeviceData deviceData) {
        String line;
        ArrayList<Integer> fwValues = new ArrayList<>();

        // Read image file
        try {
            // Blank and // lines are skipped; other lines are parsed as hex from character 10 on,
            // so a line of ten characters or fewer, or a non-hex tail, fails the whole image.
            while ((line = imageReader.readLine()) != null) {
                if (!line.startsWith("//") && !TextUtils.isEmpty(line)) {
                    fwValues.add(Integer.valueOf(line.substring(10), 16));
                }
            }
        }
        catch (IOException | IndexOutOfBoundsException | NumberFormatException e) {
            resetDevice();
            bcReignService.onOtauStatusChanged(OTAU_STATE_FAILED, 0, INVALID_IMAGE);
            BcLog.d(TAG, "Invalid OTA image!!!");
            return;
        }
        int xtraIndex;

        // Read key file
        int numHeaderBlocks = fwValues.get(1) >> 8;
        // First word of the config block, the same start calculateConfigCrc uses; key-file offsets
        // and the address and trim words below are relative to it.
        int dataBlockOffset = numHeaderBlocks * 4 + 3;
        try {
            while ((line = keyFileReader.readLine()) != null) {
                if (!line.startsWith("//") && !TextUtils.isEmpty(line)) {
                    // Missing or non-numeric fields make nextInt throw a NoSuchElementException
                    // subtype, which the catch below turns into INVALID_KEYFILE.
                    Scanner s = new Scanner(line);
                    int lineNo = s.nextInt(10);
                    int value = s.nextInt(16);
                    // Each key file line gives a decimal word offset into the config block, then a
                    // hex value. The offset must fall inside the image.
                    fwValues.set(dataBlockOffset + lineNo, value);
                    BcLog.d(TAG, "Overriding line %d with value %04X", lineNo, value);
                }
            }
        } catch (IOException | NoSuchElementException | IndexOutOfBoundsException e) {
            resetDevice();
            bcReignService.onOtauStatusChanged(OTAU_STATE_FAILED, 0, INVALID_KEYFILE);
            return;
        }

        // Update CS keys
        xtraIndex = dataBlockOffset;
        // Address bytes go in as big-endian pairs, last pair first:
        // {0x11,0x22,0x33,0x44,0x55,0x66} gives word +1 = 0x5566, +2 = 0x3344, +3 = 0x1122, with
        // the trim in +4. These come from deviceData and overwrite any key-file value at those
        // offsets.
        btAddress = deviceData.getBluetoothAddress();
        fwValues.set(xtraIndex + 1, (btAddress[4] << 8) | btAddress[5]);
        fwValues.set(xtraIndex + 2, (btAddress[2] << 8) | btAddress[3]);
        fwValues.set(xtraIndex + 3, (btAddress[0] << 8) | btAddress[1]);
        fwValues.set(xtraIndex + 4, deviceData.getXtaltrim());

        // Calculate CRC over first key entries into CS Key
        int crcConfig = calculateConfigCrc(fwValues);
        fwValues.set(6, crcConfig);
        int crcControlHeaders = calculateCrcControlHeaders(fwValues);
        fwValues.set(0, crcControlHeaders);

        // Prepare image data as little endian bytes
        fwData = new byte[fwValues.size() * 2];
        for (int i = 0; i < fwValues.size(); i++) {
            int val = fwValues.get(i);
            fwData[i * 2] = (byte) (val & 0xFF);
            fwData[i * 2 + 1] = (byte) ((val & 0xFF00) >> 8);
        }

        BcLog.d(TAG, "CRC config: 0x%04X, CRC Control headers: 0x%04X", crcConfig, crcControlHeaders);

        bcReignService.onOtauStatusChanged(OTAU_STATE_STARTING, 0, NO_ERROR);
        // Only the notification enable is queued here; onDescriptorWrite continues the update when
        // it completes.
        bcReignService.addAction(new GattActionQueue.EnableNotificationGattAction(mCharDataTransferControl));
    }

    public BootMode getBootMode() {
        return bootMode;
    }

    public void startReadCsKeys() {
        bcReignService.addAction(new GattActionQueue.EnableNotificationGattAction(mCharDataTransfer));
    }

    public void readBootloaderVersion() {
        bcReignService.addAction(new GattActionQueue.ReadGattAction(mCharVersion));
    }

    /**
     * For each listed service that matches, its characteristics are taken by UUID; if both are
     * listed, the later one overwrites the shared fields and bootMode. The key-read characteristic
     * comes only from the first service, version and control only from the second, and anything
     * not found keeps its old value.
     */
    public void onServicesDiscovered(HardwareBcReignService bcReignService, List<BluetoothGattService> services, int bondState, boolean supportsBonding) {
        BcLog.d(TAG, "onServicesDiscovered : Bondstate = " + bondState + " supportsBonding : " + supportsBonding);
        this.bcReignService = bcReignService;
        csKeyState = CsKeyState.CS_KEY_STATE_IDLE;

        for (final BluetoothGattService service : services) {
            if (service.getUuid().equals(UUID.fromString("49c93fa0-05db-11e4-9191-0800200c9a66"))) {
                mCharCurrentApp = service.getCharacteristic(UUID.fromString("49c93fa1-05db-11e4-9191-0800200c9a66"));
                mCharDataTransfer = service.getCharacteristic(UUID.fromString("49c93fa3-05db-11e4-9191-0800200c9a66"));
                mCharReadCsKey = service.getCharacteristic(UUID.fromString("49c93fa2-05db-11e4-9191-0800200c9a66"));
                bootMode = BootMode.BOOT_MODE_APP;
            }
            else if (service.getUuid().equals(UUID.fromString("00001010-d102-11e1-9b23-00025b00a5a5"))) {
                mCharCurrentApp = service.getCharacteristic(UUID.fromString("00001013-d102-11e1-9b23-00025b00a5a5"));
                mCharDataTransfer = service.getCharacteristic(UUID.fromString("00001014-d102-11e1-9b23-00025b00a5a5"));
                mCharVersion = service.getCharacteristic(UUID.fromString("00001011-d102-11e1-9b23-00025b00a5a5"));
                mCharDataTransferControl = service.getCharacteristic(UUID.fromString("00001015-d102-11e1-9b23-00025b00a5a5"));
                bootMode = BootMode.BOOT_MODE_OTAU;
            }
        }

        BcLog.d(TAG, "boot mode: " + bootMode + " detected.");
    }

    /**
     * fwData, csKeyState and bcReignService are not cleared here.
     */
    public void onDeviceDisconnected() {
        mCharCurrentApp = null;
        mCharDataTransfer = null;
        mCharReadCsKey = null;
        mCharDataTransferControl = null;
        mCharVersion = null;
        bootMode = BootMode.BOOT_MODE_UNKNOWN;
        imageIndex = 0;
        btAddress = null;
        xtalTrim = null;
        otauStartPending = false;
    }

    public void resetDevice() {
        setCurrentAppIndex(1); // on 1 is set it will reset device
    }

    public void rebootToOtauMode() {
        setCurrentAppIndex(0);
    }

    /**
     * Its completion arrives in onCharacteristicWrite, which starts the transfer only in OTAU boot
     * mode while otauStartPending is set; other resets do nothing more there.
     */
    private void setCurrentAppIndex(int index) {
        bcReignService.addAction(new GattActionQueue.WriteGattAction(mCharCurrentApp, new byte[]{(byte) index}));
    }

    /**
     * The key value returns as a notification on the data-transfer characteristic, handled in
     * onCharacteristicChanged.
     */
    private void readCsKey(int keyType) {
        bcReignService.addAction(new GattActionQueue.WriteGattAction(mCharReadCsKey, new byte[]{(byte) keyType}));
    }

    public void onCharacteristicWrite(final BluetoothGattCharacteristic characteristic, int status) {
        BcLog.d(TAG, "onCharacteristicWrite " + characteristic.getUuid().toString());

        // A failed write to any characteristic but current-app ends the update with FAILED and the
        // current percentage; a failed current-app write falls through and is handled like a
        // success.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            BcLog.e(TAG, "Write error: %d for characteristic %s", status, characteristic.getUuid().toString());
            if (characteristic != mCharCurrentApp) {
                bcReignService.onOtauStatusChanged(OTAU_STATE_FAILED, fwData == null ? 0 : (int)(100.0 * imageIndex / fwData.length), NO_ERROR);
                return;
            }
        }

        if (characteristic == mCharCurrentApp) {
            if (bootMode == BootMode.BOOT_MODE_OTAU && otauStartPending) {
                otauStartPending = false;
                imageIndex = 0;
                setTransferStatus(2); // start
            }
        }
        else if (characteristic == mCharDataTransferControl) {
            // The control characteristic is written twice, start with imageIndex at zero and
            // finish after the last chunk, so imageIndex tells the two completions apart.
            if (imageIndex > 0) {
                BcLog.d(TAG, "Transfer finished!");
                resetDevice();
                bcReignService.onOtauStatusChanged(OTAU_STATE_RESETING, 0, NO_ERROR);
            } else {
                BcLog.d(TAG, "Starting OTAU transfer!");
                sendNextChunk();
            }
        }
        else if (characteristic == mCharDataTransfer) {
            // Each completed chunk write queues the next; progress is the share queued, so 200 of
            // 1000 bytes reports 20. COMPLETE is reported when the finish status is queued, before
            // the reset that follows its completion.
            boolean moreToSend = sendNextChunk();
            bcReignService.onOtauStatusChanged(OTAU_STATE_IN_PROGRESS, imageIndex * 100 / fwData.length, NO_ERROR);
            if (!moreToSend) {
                setTransferStatus(4); // finished
                bcReignService.onOtauStatusChanged(OTAU_STATE_COMPLETE, 0, NO_ERROR);
            }
        }
        else if (characteristic == mCharReadCsKey) {
        }
    }

    /**
     * Returns false only once all of fwData is queued; a 45-byte image goes as 20, 20 and 5 bytes,
     * and the fourth call returns false.
     */
    private boolean sendNextChunk() {
        final int MAX_CHUNK_SIZE = 20;
        boolean sent = false;

        int txSize = fwData.length - imageIndex;
        if (txSize > MAX_CHUNK_SIZE) {
            txSize = MAX_CHUNK_SIZE;
        }

        if (txSize != 0) {
            byte[] chunk = new byte[txSize];
            System.arraycopy(fwData, imageIndex, chunk, 0, txSize);
            // The default write type waits for a response, so each onCharacteristicWrite callback
            // paces the next chunk.
            mCharDataTransfer.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            bcReignService.addAction(new GattActionQueue.WriteGattAction(mCharDataTransfer, chunk));
            imageIndex += txSize;
            sent = true;
        }

        return sent;
    }

    private void setTransferStatus(int status) {
        BcLog.d(TAG, "Setting transfer status to: %d", status);
        bcReignService.addAction(new GattActionQueue.WriteGattAction(mCharDataTransferControl, new byte[]{(byte) status}));
    }

    /**
     * Status is not checked; the version is the first byte read as unsigned.
     */
    public void onCharacteristicRead(final BluetoothGattCharacteristic characteristic, int status) {
        if (characteristic == mCharVersion) {
            BcLog.d(TAG, "Got bootloader service, v%d", characteristic.getIntValue(FORMAT_UINT8, 0));
            bcReignService.onBootloaderVersionRead(characteristic.getIntValue(FORMAT_UINT8, 0));
        }
    }

    /**
     * Status is not checked. A key read starts only from IDLE, so a repeated enable mid-read does
     * not restart it; the control enable arms otauStartPending before triggering the current-app
     * write.
     */
    public void onDescriptorWrite(final BluetoothGattDescriptor descriptor, int status) {
        final BluetoothGattCharacteristic ch = descriptor.getCharacteristic();

        if (ch == mCharDataTransfer) {
            if (csKeyState == CsKeyState.CS_KEY_STATE_IDLE) {
                csKeyState = CsKeyState.CS_KEY_STATE_BT_ADDR;
                readCsKey(1);
            }
        }
        else if (ch == mCharDataTransferControl) {
            // prepare everything for OTAU process
            otauStartPending = true;
            setCurrentAppIndex(1);
        }
    }

    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        if (characteristic == mCharDataTransfer) {
            Log.d(TAG, "onCharacteristicChanged - OTAU");
            switch (csKeyState) {
                case CS_KEY_STATE_BT_ADDR:
                    btAddress = new int[6];
                    for (int i = 0; i < 6; i++) {
                        btAddress[i] = characteristic.getIntValue(FORMAT_UINT8, i);
                    }
                    BcLog.d(TAG, "Got BT Address: %s", Arrays.toString(btAddress));
                    csKeyState = CsKeyState.CS_KEY_STATE_XTAL;
                    readCsKey(2);
                    break;
                // The trim ends the read: state returns to IDLE and boot mode becomes app before
                // both values go to the service.
                case CS_KEY_STATE_XTAL:
                    xtalTrim = characteristic.getIntValue(FORMAT_UINT8, 0);
                    BcLog.d(TAG, "Got Xtal trim: %d", xtalTrim);
                    csKeyState = CsKeyState.CS_KEY_STATE_IDLE;
                    bootMode = BootMode.BOOT_MODE_APP;
                    // An exception from the callback is printed and dropped; the state above is
                    // already reset.
                    try {
                        bcReignService.onCsKeysRead(btAddress, xtalTrim);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Joins values as at least two lowercase hex digits with colons, so {0x0A, 0xFF} gives
     * "0a:ff"; an empty array gives an empty string.
     */
    public static String toString(int[] array) {
        String str = "";

        for (int i = 0; i < array.length; i++) {
            str += String.format("%02x", array[i]);
            if (i < array.length - 1) {
                str += ":";
            }
        }

        return str;
    }

    /**
     * Parses only the first six colon-separated hex fields; more are ignored, fewer throw
     * ArrayIndexOutOfBoundsException and a non-hex field throws NumberFormatException.
     */
    public static int[] toArray(String address) {
        String[] elements = address.split(":");

        int[] btAddress = new int[6];
        for (int i = 0; i < 6; i++) {
            btAddress[i] = Integer.parseInt(elements[i], 16);
        }

        return btAddress;
    }
}
