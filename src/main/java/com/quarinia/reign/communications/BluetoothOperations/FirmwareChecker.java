/*
 * Asks the band for its firmware version over a Bluetooth service binding and blocks the caller
 * for up to 60 seconds. checkFirmware creates a latch and connection, then binds
 * HardwareBcReignService. On connect or already-idle, the observer requests the version and
 * disconnects. When the version arrives, it is stored in JaybirdApplication.currentLocalFirmware
 * and announced by broadcast. The disconnect callback retries while pendingOperation is set;
 * otherwise it releases the latch, as each failure callback does.
 */
package com.quarinia.reign.communications.BluetoothOperations;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixmezo.bcreign.lib.enums.BootMode;
import com.ixmezo.bcreign.lib.service.BcReignService;
import com.ixmezo.bcreign.lib.service.HardwareBcReignService;
import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.communications.ReignBluetoothObserver;
import com.quarinia.reign.communications.ReignBluetoothServiceConnection;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class  FirmwareChecker  {
	private static final String TAG = "FirmwareChecker";

	public static final int TIMEOUT = 60;

	private CountDownLatch mLatch;

	private Context mContext;

	private ReignBluetoothServiceConnection mBluetoothServiceConnection;

	public FirmwareChecker(Context context) {
		mContext = context;
	}

	public void checkFirmware() {
		Log.d(TAG, "checkFirmware() called with: " + "");

		// A fresh one-count latch per call, released by the first terminal callback.
		mLatch = new  CountDownLatch  (1);
		mBluetoothServiceConnection = new  ReignBluetoothServiceConnection  (
			new FirmwareObserver(mContext));

		mContext.bindService(new Intent(mContext, HardwareBcReignService.class),
		                     mBluetoothServiceConnection,
		                     Context.BIND_AUTO_CREATE);
		try {
			mLatch.await(TIMEOUT, TimeUnit.SECONDS);
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private class FirmwareObserver extends ReignBluetoothObserver {
		public FirmwareObserver(Context context) {
			super(context);
		}

		@Override
		public void onReignConnected(BootMode mode, String address) {
			super.onReignConnected(mode, address);
			// The request is issued and the disconnect is started in the same callback. The
			// disconnect callback is what releases the latch.
			getFirmwareVersion();
			mBluetoothServiceConnection.disconnect();
		}

		@Override
		public void onReignAlreadyConnectedAndIdle() {
			super.onReignAlreadyConnectedAndIdle();
			getFirmwareVersion();
			mBluetoothServiceConnection.disconnect();
		}

		@Override
		public void onReignFwVersionReceived(BcReignService.Version version) {
			super.onReignFwVersionReceived(version);
			Log.d(TAG, String.format("Received Band FW Version: %s",
			                         version.toString()));
			// The version is kept in a static field and a broadcast is sent, so other components
			// learn that it has changed.
			JaybirdApplication.currentLocalFirmware = version.toString();
			mContext.sendBroadcast(new Intent("com.quarinia.reign.firmware_version_received"));

			// Strips a leading 'v', so "v1.2.3" becomes "1.2.3".
			String firmware = version.toString();
			if (firmware.charAt(0) == 'v') {
				firmware = firmware.substring(1);
			}
		}

		@Override
		public void onReignIsStuck() {
			mBluetoothServiceConnection.disconnect();
		}

		@Override
		public void onReignDisconnected(BcReignService.Error error, int i) {
			super.onReignDisconnected(error, i);
			// A set pendingOperation turns this disconnect into a reconnect. Clearing the flag
			// lets the following disconnect end the wait.
			if (pendingOperation) {
				mBluetoothServiceConnection.scanAndConnect();
				pendingOperation = false;
			}
			else {
				mLatch.countDown();
			}
		}

		@Override
		public void onInitializationError() {
			super.onInitializationError();
			mLatch.countDown();
		}

		@Override
		public void onReignDidNotConnect() {
			super.onReignDidNotConnect();
			mLatch.countDown();
		}

		@Override
		public void podInUnhandledState() {
			super.podInUnhandledState();
			mLatch.countDown();
		}

		@Override
		public void onReignNotPaired() {
			super.onReignNotPaired();
			mLatch.countDown();
		}
	}

	/**
	 * Only issues the request; the answer comes back through onReignFwVersionReceived.
	 */
	private void getFirmwareVersion() {
		mBluetoothServiceConnection.requestFirmwareVersion();
	}

}
