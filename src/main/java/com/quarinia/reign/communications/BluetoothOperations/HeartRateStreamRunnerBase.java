/*
 * Base for band heart-rate stream tests. start binds the Bluetooth service and blocks for up to
 * four minutes. Once connected, the observer starts the stream and calls startCountDown, which
 * subclasses override to time the test. Incoming samples add changed RR intervals to rrData and
 * rebroadcast the heart rate, RR values and detection changes. A subclass finishes through endTest
 * or endTestWithFailure, both of which disconnect. The resulting disconnect callback stops the
 * countdown and releases the latch, which returns control from start.
 */
package com.quarinia.reign.communications.BluetoothOperations;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.ixmezo.bcreign.lib.enums.BootMode;
import com.ixmezo.bcreign.lib.model.HrData;
import com.ixmezo.bcreign.lib.service.BcReignService;
import com.ixmezo.bcreign.lib.service.HardwareBcReignService;
import com.quarinia.reign.communications.ReignBluetoothObserver;
import com.quarinia.reign.communications.ReignBluetoothServiceConnection;
import com.quarinia.reign.helpers.GAHelper;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract  class  HeartRateStreamRunnerBase {

	private static final String TAG = HeartRateStreamRunnerBase.class.getSimpleName();

	public static final String TEST_TYPE = "go_zone_test_type";

	public enum TestType {
		GO_ZONE,
		HEART_RATE
	}

	public static final String HEART_RATE_TIME = "go_zone_time_left";

	/**
	 * 4 × 60 = 240 seconds of waiting in start.
	 */
	public static final int TIMEOUT = 60 * 4;
	private CountDownLatch mLatch;

	private ReignBluetoothServiceConnection mBluetoothServiceConnection;


	/**
	 * The last recorded RR interval; 0 means none has been recorded since the last reset.
	 */
	protected int lastRRValue = 0;
	protected int lastHrValue = 0;

	/**
	 * Written by the detection callback and read by the subclass countdown on each tick.
	 */
	protected boolean currentHRStreamDetected = false;

	protected Context mContext;

	/**
	 * RR intervals in arrival order, with consecutive repeats dropped; subclasses score this list.
	 */
	ArrayList<Integer> rrData = new ArrayList<>();

	protected Handler mHandler;

	protected Runnable mRunnable;

	public HeartRateStreamRunnerBase(Context context) {
		mContext = context;
	}

	public void start() {
		mLatch = new  CountDownLatch  (1);
		mBluetoothServiceConnection = new  ReignBluetoothServiceConnection  (
			new GoZoneObserver(mContext));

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

	private class GoZoneObserver extends ReignBluetoothObserver {
		public GoZoneObserver(Context context) {
			super(context);
		}

		@Override
		public void onReignConnected(BootMode mode, String address) {
			super.onReignConnected(mode, address);
			startGoZone();
		}

		@Override
		public void onReignAlreadyConnectedAndIdle() {
			super.onReignAlreadyConnectedAndIdle();
			startGoZone();
		}

		@Override
		public void onReignHRStreamDataReceived(HrData data) {
			Log.d(TAG, "onReignHRStreamDataReceived() called with: " + "hrData = [" + data + "]");

			// A value is stored only if it differs from the previous one, so samples 800, 800, 812
			// store 800 and 812. While lastRRValue is 0, every value passes this check.
			if (lastRRValue == 0 || lastRRValue != data.rrInterval) {
				lastRRValue = data.rrInterval;
				rrData.add(data.rrInterval);

				Intent intent = new Intent();
				intent.setAction("com.quarinia.reign.rr_data");
				intent.putExtra("com.quarinia.reign.rr_data", data.rrInterval);
				mContext.sendBroadcast(intent);

			}

			// The heart rate is broadcast on every sample, including samples whose RR value was
			// skipped.
			lastHrValue = data.heartRate;

			Intent intent = new Intent();
			intent.setAction("com.quarinia.reign.hr_data");
			intent.putExtra("com.quarinia.reign.hr_data", data.heartRate);
			mContext.sendBroadcast(intent);
		}

		@Override
		public void onReignHRStreamDataDetected(boolean detected) {
			// A broadcast goes out only when the detection state changes, not on every report.
			if (currentHRStreamDetected != detected) {
				Log.d(TAG, "onReignHRStreamDataDetected() called with: " + "streamDetected = [" +
				           detected + "]");
				currentHRStreamDetected = detected;
				Intent intent = new Intent();
				intent.setAction("com.quarinia.reign.hr_detected");
				intent.putExtra("com.quarinia.reign.hr_detected", detected);
				mContext.sendBroadcast(intent);

			}
		}

		@Override
		public void onReignIsStuck() {
			// Listeners hear about the error first. The disconnect callback that follows then ends
			// the wait.
			mContext.sendBroadcast(new Intent("com.quarinia.reign.end_go_zone_test_error"));
			mBluetoothServiceConnection.disconnect();
		}

		@Override
		public void onReignDisconnected(BcReignService.Error error, int i) {
			super.onReignDisconnected(error, i);
			if (pendingOperation) {
				mBluetoothServiceConnection.scanAndConnect();
				pendingOperation = false;
			}
			else {
		        // Only a final disconnect unblocks start and stops the countdown ticks.
		        mLatch.countDown();
				stopCountDown();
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
			// The error is broadcast and the wait released without disconnecting.
			mContext.sendBroadcast(new Intent("com.quarinia.reign.end_go_zone_test_error"));
			mLatch.countDown();
		}

		@Override
		public void onReignNotPaired() {
			super.onReignNotPaired();
			mLatch.countDown();
		}
	}

	private void startGoZone() {
		Log.d(TAG, "startGoZone() called with: " + "");
		// The stream is started before the countdown begins.
		mBluetoothServiceConnection.startGoZone();
		startCountDown();
	}

	/**
	 * Subclasses call this through super. It clears the last RR and heart-rate values so the first
	 * RR sample of a new run is always stored.
	 */
	protected void startCountDown() {
		lastRRValue = 0;
		lastHrValue = 0;
	}

	/**
	 * Does nothing until a subclass has created mHandler; otherwise also ends the countdown's
	 * thread.
	 */
	protected void stopCountDown() {
		if (mHandler != null) {
			mHandler.removeCallbacks(mRunnable);
			mHandler.getLooper().quit();
		}
	}

	/**
	 * Disconnecting leads to the disconnect callback, which stops the countdown and releases
	 * start's wait.
	 */
	protected void endTestWithFailure() {
		mBluetoothServiceConnection.disconnect();
		mContext.sendBroadcast(new Intent("com.quarinia.reign.end_go_zone_test_error"));

		GAHelper.sendEventHit(mContext, "ui_action", "button_press", "Go Zone Failed");
	}

	protected void endTest() {
		// Ends the test the same way, but broadcasts the normal end action instead of the error
		// one.
		mBluetoothServiceConnection.disconnect();
		mContext.sendBroadcast(new Intent("com.quarinia.reign.end_go_zone_test"));
	}
}
