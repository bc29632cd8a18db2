/*
 * Sends today's and tomorrow's activity goals to the band over a Bluetooth service binding, and
 * blocks the calling thread until that exchange ends or 60 seconds pass. updateGoals checks the
 * goals, creates a fresh latch and connection, and binds HardwareBcReignService. The observer
 * writes the goals once the band is connected or already idle, then disconnects. The disconnect
 * callback either starts another scan, when the base observer's pendingOperation flag is set, or
 * releases the latch. Each failure callback releases the latch directly.
 */
package com.quarinia.reign.communications.BluetoothOperations;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixmezo.bcreign.lib.enums.BootMode;
import com.ixmezo.bcreign.lib.service.BcReignService;
import com.ixmezo.bcreign.lib.service.HardwareBcReignService;
import com.quarinia.reign.communications.ReignBluetoothObserver;
import com.quarinia.reign.communications.ReignBluetoothServiceConnection;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ActivityGoalUpdater {
	private static final String TAG = "ActivityGoalUpdater";

	private Context mContext;

	private ReignBluetoothServiceConnection mBluetoothServiceConnection;

	public static final String ACTIVITY_GOAL = "activity_goal";
	public static final String TOMORROW_ACTIVITY_GOAL = "tomorrow_activity_goal";
	public static final int TIMEOUT = 60;
	private CountDownLatch mLatch;

	private int mTodayGoal;

	private int mTomorrowGoal;

	public ActivityGoalUpdater(Context context) {
		mContext = context;
	}

	public void updateGoals(int todayGoal, int tomorrowGoal) {
		mTodayGoal = todayGoal;
		mTomorrowGoal = tomorrowGoal;

		// A today goal of zero or below sends nothing and binds nothing; for example
		// updateGoals(0, 8000) returns at once.
		if (mTodayGoal <= 0) {
			Log.w(TAG, "updateGoals: Not updating goal because it is 0");
			return;
		}

		// Tomorrow's goal falls back to today's, so updateGoals(5000, 0) sends 5000 for both days.
		if (mTomorrowGoal <= 0) {
			mTomorrowGoal = mTodayGoal;
		}

		// Each call gets its own one-count latch, which the first terminal callback releases.
		mLatch = new  CountDownLatch(1);
		mBluetoothServiceConnection = new  ReignBluetoothServiceConnection  (
			new  ActivityGoalObserver  (mContext));

		mContext.bindService(new Intent(mContext, HardwareBcReignService.class),
		                     mBluetoothServiceConnection,
		                     Context.BIND_AUTO_CREATE);
		try {
			// Blocks for up to TIMEOUT seconds; a timeout returns the same way as a completed
			// exchange.
			mLatch.await(TIMEOUT, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Disconnecting right after the write leads to onReignDisconnected, which is what releases the
	 * latch.
	 */
	private void setActivityGoal() {
		mBluetoothServiceConnection.setActivityGoal(mTodayGoal, mTomorrowGoal);
		mBluetoothServiceConnection.disconnect();
	}

	private class ActivityGoalObserver extends ReignBluetoothObserver {
		public ActivityGoalObserver(Context context) {
			super(context);
		}

		@Override
		public void onReignConnected(BootMode mode, String address) {
			super.onReignConnected(mode, address);
			setActivityGoal();
		}

		@Override
		public void onReignAlreadyConnectedAndIdle() {
			super.onReignAlreadyConnectedAndIdle();
			setActivityGoal();
		}

		@Override
		public void onReignDisconnected(BcReignService.Error error, int i) {
			super.onReignDisconnected(error, i);
			Log.d(TAG, "onReignDisconnected() called with: " + "error = [" + error + "], i = [" + i +
			"]");
			// With pendingOperation set, the disconnect is treated as mid-operation: a new
			// scan-and-connect starts, and clearing the flag lets the next disconnect release the
			// latch.
			if (pendingOperation) {
				mBluetoothServiceConnection.scanAndConnect();
				pendingOperation = false;
			}
			else {
				mLatch.countDown();
			}
		}

		@Override
		public void onReignIsStuck() {
			mBluetoothServiceConnection.disconnect();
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
}
