/*
 * Drives a fixed sequence of two disconnections and two reconnections with the pod, fed by
 * CONNECTED and DISCONNECTED events from HardwareBcReignService. start must come first; each run
 * call then advances one step only when the event matches the awaited one, reporting the link as
 * not connected, queuing a disconnect or starting a new scan along the way. run returns true only
 * on the final reconnection; any unexpected event aborts by clearing the running flag while
 * leaving the state where it stopped.
 */
package com.ixmezo.bcreign.lib.model;

import com.ixmezo.bcreign.lib.enums.ReignState;
import com.ixmezo.bcreign.lib.service.HardwareBcReignService;
import com.ixmezo.bcreign.lib.util.BcLog;

/**
 * State machine that goes through two disconnection/reconnection cycles with the pod
 */
public class NotificationsIssueWorkaround {
    private static String TAG = NotificationsIssueWorkaround.class.getSimpleName();

    public enum State {
        WAITING_FIRST_DISCONNECTION,
        WAITING_FIRST_CONNECTION,
        WAITING_SECOND_DISCONNECTION,
        WAITING_SECOND_CONNECTION,
        SECOND_CONNECTION
    }

    public enum Event {
        DISCONNECTED,
        CONNECTED
    }

    /**
     * Null until start is called, so a run before start falls through to the abort branch.
     */
    private State mState;

    /**
     * Cleared both on normal completion and on abort; getState tells which one happened.
     */
    private boolean mRunning = false;

    HardwareBcReignService mBcReignService;

    public NotificationsIssueWorkaround(HardwareBcReignService bcReignService) {
        mBcReignService = bcReignService;
    }

    public boolean isRunning() {
        return mRunning;
    }

    public void start() {
        mRunning = true;
        mState = State.WAITING_FIRST_DISCONNECTION;
    }

    public boolean run(Event event) {
        boolean finished = false;
        if (mState == State.WAITING_FIRST_DISCONNECTION && event == Event.DISCONNECTED) {
            mState = State.WAITING_FIRST_CONNECTION;

            ReignState state = mBcReignService.getState();
            // The OTA recovery end states are kept rather than overwritten by NOT_CONNECTED, so
            // the service keeps reporting recovery progress across the disconnection.
            if (state != ReignState.REIGN_STATE_OTA_RECOVERY_PHASE_1_END
                    && state != ReignState.REIGN_STATE_OTA_RECOVERY_PHASE_2_END) {
                mBcReignService.setState(ReignState.REIGN_STATE_NOT_CONNECTED, true);
            }
            BcLog.d(TAG, "WAITING_FIRST_DISCONNECTION -> WAITING_FIRST_CONNECTION");
        } else if (mState == State.WAITING_FIRST_CONNECTION && event == Event.CONNECTED) {
            mState = State.WAITING_SECOND_DISCONNECTION;

            // Queued through the service rather than executed directly, so it waits behind any
            // GATT action already in progress.
            mBcReignService.addAction(new GattActionQueue.DisconnectGattAction());
            BcLog.d(TAG, "WAITING_FIRST_CONNECTION -> WAITING_SECOND_DISCONNECTION");
        } else if (mState == State.WAITING_SECOND_DISCONNECTION && event == Event.DISCONNECTED) {
            mState = State.WAITING_SECOND_CONNECTION;

            mBcReignService.setState(ReignState.REIGN_STATE_NOT_CONNECTED, true);
            // Starts a new connection attempt with 45000 as the scan limit; the following
            // CONNECTED event completes the sequence.
            mBcReignService.scanAndConnect(45000);

            BcLog.d(TAG, "WAITING_SECOND_DISCONNECTION -> WAITING_SECOND_CONNECTION");
        } else if (mState == State.WAITING_SECOND_CONNECTION && event == Event.CONNECTED) {
            // The only branch that returns true.
            mState = State.SECOND_CONNECTION;
            finished = true;
            mRunning = false;
            BcLog.d(TAG, "WAITING_SECOND_CONNECTION -> SECOND_CONNECTION");
        } else {
            // The state is left unchanged, so getState reports the step at which the sequence was
            // abandoned.
            mRunning = false;
            BcLog.e(TAG, "Invalid event " + event + " in state " + mState + ". Aborting workaround.");
        }

        return finished;
    }

    public State getState() {
        return mState;
    }
}
