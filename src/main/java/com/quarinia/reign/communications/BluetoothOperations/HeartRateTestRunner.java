package com.quarinia.reign.communications.BluetoothOperations;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * <p>This specific type of {@link HeartRateStreamRunnerBase} ends the test differently then the
 * default implementation. The test can run for a maximum of 30 seconds without heart rate data
 * before the test will end with a failure. Once heart rate data has been counted, the test also
 * ends with a failure if the heart rate stream is lost for 5 seconds.</p>
 */
public class HeartRateTestRunner extends HeartRateStreamRunnerBase {
    private static final String TAG = "HeartRateTestRunner";

    private long mTestRunTime;
    private long mTimeTilTestEnds;
    private long mFailTimeLeft;

    private static final int HEART_RATE_STOP_TIME = 5000; // milliseconds
    private static final int HEART_RATE_FAIL_DURATION = 30000;

    private static final int LOOP_TIME = 33; // in milliseconds

    /**
     * Constructor initializes the superclass with the supplied {@link Context}.
     * @param context {@link Context} that will send the service broadcast.
     */
    public HeartRateTestRunner(Context context) {
        super(context);
    }


    /**
     * Resets the counters and starts a fresh countdown loop on its own HandlerThread each time it
     * is called.
     */
    protected void startCountDown() {
        super.startCountDown();

        mTimeTilTestEnds = HEART_RATE_STOP_TIME;
        mFailTimeLeft = HEART_RATE_FAIL_DURATION;
        mTestRunTime = 0L;

        HandlerThread handlerThread = new HandlerThread("GoZoneCountdownThread");
        handlerThread.start();

        mHandler = new Handler(handlerThread.getLooper());
        /**
         * This runnable loops every LOOP_TIME milliseconds. It accumulates the test run time while
         * a heart rate is streamed and ends the test with a failure when the stream never starts
         * or drops out for too long. The run time is broadcast on every loop.
         */
        mRunnable = new Runnable() {
            @Override
            public void run() {
                // The next pass is queued before the checks below, so it is already posted when a
                // failing branch calls stopCountDown.
                mHandler.postDelayed(mRunnable, LOOP_TIME);
                if (currentHRStreamDetected) {
                    // count time only while a heart rate value is present; reset the drop-out countdown
                    if (lastHrValue != 0 ) {
                        mTestRunTime += LOOP_TIME;
                    }
                    mTimeTilTestEnds = HEART_RATE_STOP_TIME;

                } else {
                    // Clearing the value here means run time grows again only once a new nonzero
                    // value is stored after the stream returns.
                    lastHrValue = 0;
                    // With no time counted yet, the 30000 ms budget applies: at 33 ms a pass it
                    // reaches zero or below on pass 910. Once counted, the 5000 ms drop-out limit
                    // takes about 152 passes.
                    if(mTestRunTime == 0) {
                        mFailTimeLeft -= LOOP_TIME;
                        if (mFailTimeLeft <= 0) {
                            endTestWithFailure();
                            stopCountDown();
                        }
                    } else {
                        mTimeTilTestEnds -= LOOP_TIME;

                        if (mTimeTilTestEnds <= 0) {
                            endTestWithFailure();
                            stopCountDown();
                        }
                    }
                }
                // Sent on every pass, including the one that ends the test.
                Intent broadcast = new Intent("com.quarinia.reign.go_zone_time_left");
                broadcast.putExtra("go_zone_time_left", mTestRunTime);

                mContext.sendBroadcast(broadcast);
            }
        };
        // start the handler off running
        mRunnable.run();
    }

}
