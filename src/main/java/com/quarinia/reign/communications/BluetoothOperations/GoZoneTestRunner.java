/*
 * Runs a two-minute Go Zone heart-rate test on top of HeartRateStreamRunnerBase. Time counts down
 * only while a heart-rate stream is detected, and the test fails after 30 consecutive seconds
 * without one. The base calls startCountDown once the stream has been started, and the countdown
 * then ticks on its own HandlerThread. On success it scores the collected RR intervals, saves the
 * score, derives a goal recommendation from yesterday's activity total, and sends the results out
 * by broadcasts and a bus event.
 */
package com.quarinia.reign.communications.BluetoothOperations;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.data.db.DataServiceLayer;
import com.quarinia.reign.data.models.ActivityGoalRecommendation;
import com.quarinia.reign.data.models.ActivitySummary;
import com.quarinia.reign.data.models.GoZoneInfo;
import com.quarinia.reign.helpers.GAHelper;
import com.quarinia.reign.helpers.LogHelper;
import com.quarinia.reign.payloads.GoalPayload;

import net.tortevan.TorteVan;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class GoZoneTestRunner extends HeartRateStreamRunnerBase {
	private final static String TAG = "GoZoneTestRunner";

	/**
	 * 2 × 60 × 1000 = 120000 ms, which is 120 one-second ticks with the stream detected.
	 */
	private final static int GO_ZONE_DURATION = 2 * 60 * 1000;
	/**
	 * 30000 ms, which is 30 consecutive one-second ticks without a detected stream.
	 */
	private final static int GO_ZONE_FAIL_DURATION = 30 * 1000;
    /**
     * Scores below 5 trigger a remote log that includes the raw RR data.
     */
    private final static int LOW_GO_SCORE_SEND_LOGS = 5;

    /**
     * Remaining test time in milliseconds, broadcast on every tick.
     */
    private long timeLeft;

	private long failTimeLeft;

	public GoZoneTestRunner(Context context) {
		super(context);
	}

	@Override
	protected void startCountDown() {
		timeLeft = GO_ZONE_DURATION;

		failTimeLeft = GO_ZONE_FAIL_DURATION;

		// A dedicated looper thread runs the ticks; stopCountDown quits this looper when the test
		// ends.
		HandlerThread handlerThread = new HandlerThread("GoZoneCountdownThread");
		handlerThread.start();

		mHandler = new Handler(handlerThread.getLooper());

		// Ticks every second; the test time only runs while a heart-rate stream is detected,
		// otherwise the failure timer runs down.
		mRunnable = new Runnable() {
			@Override
			public void run() {
				// Each tick queues the next one before checking the timers, so the tick that ends
				// the test has already queued a successor. stopCountDown then removes that
				// successor with removeCallbacks.
				mHandler.postDelayed(mRunnable, 1000);
				if (currentHRStreamDetected) {
					// Any detected tick resets the failure timer, so failure needs 30 undetected
					// seconds in a row.
					failTimeLeft = GO_ZONE_FAIL_DURATION;
					timeLeft -= 1000;

					if (timeLeft <= 0) {
						endTest();
						stopCountDown();
					}
				}
				else {
					failTimeLeft -= 1000;

					if (failTimeLeft <= 0) {
						endTestWithFailure();
						stopCountDown();
					}
				}

				// The broadcast also goes out on the final tick, when timeLeft may already be 0 or
				// less.
				Intent intent = new Intent("com.quarinia.reign.go_zone_time_left");
				intent.putExtra(HEART_RATE_TIME, timeLeft);
				mContext.sendBroadcast(intent);
			}
		};
		// The first tick runs straight away on the calling thread rather than on the handler
		// thread. If no stream is detected yet, failTimeLeft drops to 29000 immediately.
		mRunnable.run();
		// The base resets lastRRValue and lastHrValue.
		super.startCountDown();
	}

	@Override
	protected void endTest() {
		// The base disconnects and broadcasts the end of the test before the score is computed and
		// saved.
		super.endTest();
		saveGoZoneInfo();
		GAHelper.sendEventHit(mContext, "ui_action", "button_press", "Go Zone End");
	}

	private void saveGoZoneInfo() {
		// The score is computed from every RR interval gathered during the test.
		int goZoneScore = JaybirdApplication.getTorteVan().recoveryIndex(rrData, TorteVan
				.analysisModes.GoZone, DateTime.now());
        if (goZoneScore < LOW_GO_SCORE_SEND_LOGS) {
            String log = String.format("Low Go Zone Score: %d\nRR Data: %s\nRA: %s\nUser: %s",
                    goZoneScore,
                    rrData,
                    LogHelper.getTorteVanInfoForLog(),
                    JaybirdApplication.getCurrentUser().toString());
            LogHelper.sendLogglyData(mContext, log);
        }

		GoZoneInfo goZoneInfo = new GoZoneInfo(DateTime.now(), goZoneScore);
		DataServiceLayer.saveGoZoneInfo(mContext, goZoneInfo);

		Log.d(TAG, "Go Zone score: " + goZoneScore);


		LocalDate now = LocalDate.now();
		ActivitySummary lastActivitySummary = null;
		// Stays 0 when no summary exists for yesterday; that 0 is then fed to the recommendation.
		long lastActivityScore = 0;
		// The query window runs from the start of yesterday to the start of today.
		now = now.minusDays(1);
		lastActivitySummary = DataServiceLayer.loadPreviousDayActivitySummary(mContext,
		                                                                      now
			                                                                      .toDateTimeAtStartOfDay(),
		                                                                      now.plusDays(
			                                                                      1).toDateTimeAtStartOfDay());
		if (lastActivitySummary != null) {
			Log.d(TAG, "Recommendation has lastActivitySummary: " + lastActivitySummary
				.getTotalScore());
			lastActivityScore = lastActivitySummary.getTotalScore();
		}

		ActivityGoalRecommendation recommendedGoal;

		recommendedGoal = JaybirdApplication.getTorteVan().activityRecommendation(
			lastActivityScore,
			TorteVan.analysisModes.GoZone, TorteVan.switchStateFlags.No, DateTime.now());
		JaybirdApplication.backupTorteVan();

		Log.d(TAG, "recommendedGoal Date:" + recommendedGoal.getDate() + " recommendedGoal: " +
		           recommendedGoal.getRecommendedActivityGoal() + " defaultGoal: " + recommendedGoal
			           .getDefaultActivityGoal());
		DataServiceLayer.saveActivityGoalRecommendation(mContext, recommendedGoal);

		mContext.sendBroadcast(new Intent("com.quarinia.reign.data_updated"));

		// send goal to band
		Intent updateBand = new Intent("com.quarinia.reign.update_band_goal");
		updateBand.putExtra(ActivityGoalUpdater.ACTIVITY_GOAL, recommendedGoal
			.getRecommendedActivityGoal());
		updateBand.putExtra(ActivityGoalUpdater.TOMORROW_ACTIVITY_GOAL, recommendedGoal
			.getDefaultActivityGoal());
		mContext.sendBroadcast(updateBand);

		// Posts the day's score and goals on the application bus, keyed by today's date as
		// yyyy-MM-dd.
		JaybirdApplication.getBus().post(new GoalPayload(DateTime.now().toString("yyyy-MM-dd"),
		                                                 goZoneScore,
		                                                 recommendedGoal
			                                                 .getRecommendedActivityGoal(),
		                                                 recommendedGoal
			                                                 .getDefaultActivityGoal()));
	}
}
