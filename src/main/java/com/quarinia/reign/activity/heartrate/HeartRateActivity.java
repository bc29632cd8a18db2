/*
 * Runs a heart-rate test screen driven entirely by broadcasts. The ring's start button broadcasts
 * an initiate request with the heart-rate test type, and the receiver registered in onCreate turns
 * connection, sample, timer and end events into state changes. State only sets the prompt text and
 * ring visibility. Non-zero BPM samples are collected into a list, and the timer events fill the
 * red ring over ten seconds. End, error, disconnect and not-found events all go through endTest,
 * which shows the rounded mean, turns off keep-screen-on and returns to INITIAL, which starts a
 * fresh sample list.
 */
package com.quarinia.reign.activity.heartrate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.TextView;

import com.quarinia.reign.R;
import com.quarinia.reign.activity.dashboard.listeners.GoZoneDialClickListener;
import com.quarinia.reign.communications.BluetoothOperations.HeartRateStreamRunnerBase;
import com.quarinia.reign.helpers.NavDrawerHelper;
import com.quarinia.reign.helpers.UiHelper;
import com.mikepenz.materialdrawer.Drawer;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class HeartRateActivity extends AppCompatActivity {

	private static final String TAG = "HeartRateActivity";
	/**
	 * Ten seconds in milliseconds; the red ring fills over this span.
	 */
	private static final int HEART_RATE_MINIMUM_TIME = 10 * 1000;

	private Drawer mDrawer;
	private TextView mInstructionMessage;
	private HeartRateRing mHeartRateRing;
	private TextView mLastResultValue;
	private BroadcastReceiver mBroadcastReceiver;
	private IntentFilter mIntentFilter;
	private State mState;
	/**
	 * A fresh list is created on every move to INITIAL; it holds only the non-zero samples of the
	 * current test.
	 */
	private List<Integer> mHeartRateValues;

	private enum State {
		INITIAL,
		CONNECTING,
		CONNECTED_READY_TO_START,
		MEASURING,
		CONNECTED_READY_TO_END
	}




	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_heart_rate );
		Toolbar myToolbar = (Toolbar) findViewById( R.id.toolbar );
		setSupportActionBar( myToolbar );
		mDrawer = NavDrawerHelper.make(
				this,
				myToolbar,
				3
		);

		mInstructionMessage = (TextView) findViewById( R.id.instruction_message );
		mHeartRateRing = (HeartRateRing) findViewById( R.id.heart_rate_ring );
		mLastResultValue = (TextView) findViewById( R.id.last_result_value );

		mHeartRateRing.setStartButtonClickListener(
				new GoZoneDialClickListener() {
					@Override
					public void onStartTestClicked() {
						Log.d( TAG, "onClick: Starting Heart Rate measurement." );
						Intent initiateHeartRate = new Intent( "com.quarinia.reign.initiate_go_zone_test" );
						initiateHeartRate.putExtra( "go_zone_test_type", HeartRateStreamRunnerBase.TestType.HEART_RATE );
						sendBroadcast( initiateHeartRate );
						setState( State.CONNECTING );
					}
				}
		);

		setupBroadcastReceiver();
		// Only senders holding this permission can deliver to the receiver; with a null scheduler
		// onReceive runs on the main thread. It is unregistered in onDestroy.
		registerReceiver( mBroadcastReceiver, mIntentFilter, "com.quarinia.reign.permission.BROADCAST", null );

		// INITIAL must run before any hr_data arrives, because it creates the list that
		// updateHeartRate adds to.
		setState( State.INITIAL );
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver( mBroadcastReceiver );
		// Clears the keep-screen-on flag set on connect, in case no end event came.
		UiHelper.keepScreenOn( this, false );


	}


	private void setState( State state ) {
		mState = state;
		switch ( mState ) {
			case INITIAL:
				mHeartRateRing.setStartButtonVisible( true );
				mHeartRateRing.setBpmVisible( false );
				mHeartRateRing.setRedRingPercent( 0.0f );
				mInstructionMessage.setText( getString( R.string.heart_rate_message_start ) );
				mHeartRateValues = new ArrayList<>();
				break;
			case CONNECTING:
				mHeartRateRing.setStartButtonVisible( false );
				mHeartRateRing.setBpmVisible( true );
				mInstructionMessage.setText( getString( R.string.heart_rate_message_connecting ) );
				break;
			case CONNECTED_READY_TO_START:
				mInstructionMessage.setText( getString( R.string.heart_rate_message_ready ) );
				break;
			case MEASURING:
				mInstructionMessage.setText( getString( R.string.heart_rate_message_measuring ) );
				break;
			case CONNECTED_READY_TO_END:
				mInstructionMessage.setText( getString( R.string.heart_rate_message_let_go ) );
				break;
		}
	}


	// Method to pass BPM to UI and ring
	private void updateHeartRate( final int hrData ) {
		// Zero, which is also the default when the extra is missing, is shown on the ring but left
		// out of the average.
		if ( hrData != 0 ) {
			mHeartRateValues.add( hrData );
		}
		runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						Log.d( TAG, "run: BPM: " + hrData );
						mHeartRateRing.setBpm( hrData );
					}
				}
		);
	}


	private void updateTimer( final long timeRunning ) {
		runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						float redRingAmount;

						// The time-left extra is read as milliseconds run: 2500 fills a quarter of
						// the ring, and anything at or over 10000 fills it.
						if ( timeRunning < HEART_RATE_MINIMUM_TIME ) {
							redRingAmount = (float) timeRunning / HEART_RATE_MINIMUM_TIME;
						} else {
							redRingAmount = 1.0f;
						}
						mHeartRateRing.setRedRingPercent( redRingAmount );
						// The strict comparison means exactly 10000 fills the ring without yet
						// prompting the user to let go; the state check keeps setState from
						// repeating.
						if ( timeRunning > HEART_RATE_MINIMUM_TIME && mState != State.CONNECTED_READY_TO_END ) {
							setState( State.CONNECTED_READY_TO_END );
						}
						mHeartRateRing.invalidate();
					}
				}
		);
	}


	private void endTest() {
		runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						// With no non-zero samples the average is skipped, which avoids dividing
						// by zero and leaves the previous result on screen.
						if ( mHeartRateValues.size() > 0 ) {
							int meanHeartRate = getAverageHeartRate( mHeartRateValues );
							setLastResult( meanHeartRate, DateTime.now() );
						}
						UiHelper.keepScreenOn( HeartRateActivity.this, false );

						setState( State.INITIAL );
					}
				}
		);
	}


	private void setLastResult( int averageHeartRate, DateTime timeStamp ) {
		mLastResultValue.setText( String.valueOf( averageHeartRate ) );
	}


	private int getAverageHeartRate( List<Integer> heartRateList ) {
		int heartRateSum = 0;
		for ( Integer bpm : heartRateList ) {
			heartRateSum += bpm;
		}
		// Divides as floats, then rounds half up: 72 and 73 give 72.5, shown as 73.
		return Math.round( (float) heartRateSum / heartRateList.size() );
	}


	private void setupBroadcastReceiver() {
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction( "com.quarinia.reign.hr_data" );
		mIntentFilter.addAction( "com.quarinia.reign.reign_connected_event" );
		mIntentFilter.addAction( "com.quarinia.reign.reign_disconnected_event" );
		mIntentFilter.addAction( "com.quarinia.reign.reign_disconnect_error_event" );
		mIntentFilter.addAction( "com.quarinia.reign.reign_not_found" );
		mIntentFilter.addAction( "com.quarinia.reign.end_go_zone_test" );
		mIntentFilter.addAction( "com.quarinia.reign.end_go_zone_test_error" );
		mIntentFilter.addAction( "com.quarinia.reign.go_zone_time_left" );

		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive( Context context, Intent intent ) {
				// Each action added to the filter above has a matching case; every kind of ending
				// goes through endTest.
				switch ( intent.getAction() ) {
					case "com.quarinia.reign.hr_data":
						// The action string also serves as the extra key.
						int heartRate = intent.getIntExtra( "com.quarinia.reign.hr_data", 0 );
						updateHeartRate( heartRate );
						// The first sample moves to MEASURING, but a test already at
						// CONNECTED_READY_TO_END is never moved back.
						if ( mState != State.MEASURING && mState != State.CONNECTED_READY_TO_END ) {
							setState( State.MEASURING );
						}
						break;
					case "com.quarinia.reign.end_go_zone_test":
						endTest();
						break;
					case "com.quarinia.reign.end_go_zone_test_error":
						Log.d( TAG, "onReceive: Heart Rate test ended with an error." );
						endTest();
						break;
					case "com.quarinia.reign.go_zone_time_left":
						// A missing extra reads as 0 and leaves the ring empty.
						long timeLeft = intent.getLongExtra( "go_zone_time_left", 0 );
						updateTimer( timeLeft );
						break;
					case "com.quarinia.reign.reign_not_found":
						endTest();
						break;
					case "com.quarinia.reign.reign_connected_event":
						// The screen stays on from connection until endTest or onDestroy clears
						// the flag.
						UiHelper.keepScreenOn( HeartRateActivity.this, true );
						setState( State.CONNECTED_READY_TO_START );
						break;
					case "com.quarinia.reign.reign_disconnected_event":
						endTest();
						break;
					case "com.quarinia.reign.reign_disconnect_error_event":
						Log.d( TAG, "Reign disconnected with an error" );
						endTest();
						break;
				}
			}
		};
	}
}
