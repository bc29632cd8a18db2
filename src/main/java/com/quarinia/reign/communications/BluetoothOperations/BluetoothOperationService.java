/*
 * Runs one band operation per incoming intent, chosen by the BluetoothOperation in its
 * OPERATION_TYPE extra. As an IntentService it handles intents one at a time on a worker thread,
 * so the blocking latch waits inside each runner stay off the main thread and queued operations
 * run in order.
 */
package com.quarinia.reign.communications.BluetoothOperations;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class  BluetoothOperationService  extends IntentService {
	private static final String TAG = BluetoothOperationService.class.getSimpleName();

	public static final String OPERATION_TYPE = "bluetooth_operation_type";

	public BluetoothOperationService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The operation extra must be present: a null value reaching the switch throws
		// NullPointerException.
		BluetoothOperation operation = (BluetoothOperation) intent.getSerializableExtra
			(OPERATION_TYPE);
		Log.d(TAG, "onHandleIntent() called with: " + "operation = [" + operation + "]");
		switch (operation) {
			case SYNC:
				new Syncer(getApplicationContext()).sync();
				break;

			case UPDATE_GOAL:
				// Missing goal extras default to 0. ActivityGoalUpdater then skips a zero today
				// goal and copies today's goal into a zero tomorrow goal.
				int goal = intent.getIntExtra(ActivityGoalUpdater.ACTIVITY_GOAL, 0);
				int tomorrowGoal = intent.getIntExtra(ActivityGoalUpdater.TOMORROW_ACTIVITY_GOAL, 0);
				new ActivityGoalUpdater(getApplicationContext()).updateGoals(goal, tomorrowGoal);
				break;

			case GO_ZONE:
				HeartRateStreamRunnerBase.TestType type = (HeartRateStreamRunnerBase.TestType) intent.getSerializableExtra
					(HeartRateStreamRunnerBase.TEST_TYPE);

				// The TEST_TYPE extra picks the runner and must also be non-null. start() blocks
				// until its test ends.
				switch (type) {
					case GO_ZONE:
						new GoZoneTestRunner(getApplicationContext()).start();
						break;

					case HEART_RATE:
						new HeartRateTestRunner(getApplicationContext()).start();
						break;
				}
				break;

			case REQUEST_FIRMWARE_VERSION:
				new FirmwareChecker(getApplicationContext()).checkFirmware();
				break;

			case SWIMMING_DETECTION:
				// The presence of the extra chooses between writing the setting and reading it
				// back from the band.
				if (intent.hasExtra("swimming_detection")) {
					new SwimmingDetectionUpdater(getApplicationContext()).updateSetting(
						intent.getBooleanExtra
							("swimming_detection", false));
				}
				else {
					new SwimmingDetectionUpdater(getApplicationContext()).requestSetting();
				}

				break;
		}
	}
}
