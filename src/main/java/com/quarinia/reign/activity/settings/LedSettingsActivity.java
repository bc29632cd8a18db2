/*
 * Shows two switches for the LEDs on the Reign device and keeps them in step with it through a
 * bound Bluetooth service. Each onStart disables the switches, attaches change listeners and binds
 * a new ReignBluetoothServiceConnection. Its observer requests the current LED configuration once
 * the device reports it is connected or idle. A received configuration is applied to the switches
 * on the UI thread, which then re-enables them. A user toggle disables both switches, encodes both
 * states into one LedConfiguration, passes it to the connection and requests the configuration
 * again, so the switches come back only when the device answers.
 */
package com.quarinia.reign.activity.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;

import com.ixmezo.bcreign.lib.enums.BootMode;
import com.ixmezo.bcreign.lib.service.BcReignService;
import com.ixmezo.bcreign.lib.service.HardwareBcReignService;
import com.quarinia.reign.R;
import com.quarinia.reign.communications.ReignBluetoothObserver;
import com.quarinia.reign.communications.ReignBluetoothServiceConnection;

/**
 * Activity displaying controls to interact with the settings for the LEDs connected to the Reign
 *
 */
public class LedSettingsActivity extends AppCompatActivity {
    private static final String TAG = "LedSettingsActivity";

    private SwitchCompat mGoalSwitch;
    private SwitchCompat mTimeSwitch;

    private ReignBluetoothServiceConnection mBluetoothServiceConnection;

    /**
     * Set and cleared inside a single UI-thread Runnable, and read only by the two switch
     * listeners.
     */
    private boolean mSettingFromConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_led_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        configToolbar(toolbar);

        setSupportActionBar(toolbar);

        mGoalSwitch = (SwitchCompat) findViewById(R.id.goal_switch);
        mTimeSwitch = (SwitchCompat) findViewById(R.id.time_switch);
    }

    /**
     * A new service connection is built and bound on every start and unbound in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        startBluetoothServiceConnection();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mBluetoothServiceConnection != null) {
            unbindService(mBluetoothServiceConnection);
        }
    }

    private void disableSwitches() {
        mGoalSwitch.setEnabled(false);
        mTimeSwitch.setEnabled(false);

        mGoalSwitch.setClickable(false);
        mTimeSwitch.setClickable(false);
    }

    private void enableSwitches() {
        mTimeSwitch.setEnabled(true);
        mGoalSwitch.setEnabled(true);

        mGoalSwitch.setClickable(true);
        mTimeSwitch.setClickable(true);
    }

    public void startBluetoothServiceConnection() {

        // The switches stay disabled until the first configuration arrives, so they cannot be
        // toggled before the device state is known.
        disableSwitches();

        // setChecked in setLedSwitchesFromConfig also fires these listeners when a state flips;
        // they ignore those calls while mSettingFromConfig is set.
        mGoalSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mSettingFromConfig) {
                    return;
                }
                disableSwitches();
                // The other switch's current state is read so that the configuration passed on
                // covers both LEDs.
                mBluetoothServiceConnection.setLedConfiguration(getLedConfigurationFromValues(
                        isChecked, mTimeSwitch.isChecked()));
                // Requesting the configuration back leads to onLedConfigurationReceived, which is
                // the only place the switches are re-enabled.
                mBluetoothServiceConnection.requestLedConfiguration();
            }
        });

        mTimeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mSettingFromConfig) {
                    return;
                }
                disableSwitches();
                mBluetoothServiceConnection.setLedConfiguration(getLedConfigurationFromValues(
                        mGoalSwitch.isChecked(), isChecked));
                mBluetoothServiceConnection.requestLedConfiguration();
            }
        });

        // Both listeners read this field when they fire, so they always use the connection created
        // on the latest start.
        mBluetoothServiceConnection = new ReignBluetoothServiceConnection(
                new LedSettingsObserver(getApplicationContext()));

        // BIND_AUTO_CREATE creates the service if it is not already running.
        bindService(new Intent(getApplicationContext(), HardwareBcReignService.class),
                mBluetoothServiceConnection, BIND_AUTO_CREATE
        );
    }

    private class LedSettingsObserver extends ReignBluetoothObserver {
        public LedSettingsObserver(Context applicationContext) {
            super(applicationContext);
        }

        @Override
        public void onReignConnected(BootMode bootMode, String address) {
            super.onReignConnected(bootMode, address);
            // The LED state is requested on a fresh connection and also when the device is already
            // connected and idle, so both entry paths fill the switches.
            getPodLedSettings();
        }

        @Override
        public void onReignAlreadyConnectedAndIdle() {
            super.onReignAlreadyConnectedAndIdle();
            getPodLedSettings();
        }

        private void getPodLedSettings() {
            mBluetoothServiceConnection.requestLedConfiguration();
        }

        @Override
        public void onLedConfigurationReceived(BcReignService.LedConfiguration config) {
            super.onLedConfigurationReceived(config);
            setLedSwitchesFromConfig(config);
        }

        @Override
        public void onReignIsStuck() {
            mBluetoothServiceConnection.disconnect();
        }
    }

    private BcReignService.LedConfiguration getLedConfigurationFromValues(
            boolean goalIsLit, boolean timeIsLit) {
        // The index is goal * 2 + time. For example, goal on and time off gives 2. It relies on
        // the enum order matching the names handled in setLedSwitchesFromConfig: 0 none, 1 time, 2
        // goal, 3 both.
        BcReignService.LedConfiguration config = BcReignService.LedConfiguration.values()
                [(goalIsLit ? 2 : 0) + (timeIsLit ? 1 : 0)];
        Log.d(TAG, "getLedConfigurationFromValues: SETTING VALUE OF: " +
                config.name());
        return config;
    }

    private void setLedSwitchesFromConfig(final BcReignService.LedConfiguration ledConfiguration) {
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise, so the switches are changed only there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSettingFromConfig = true;
                switch (ledConfiguration) {
                    case LED_CONFIGURATION_NONE:
                        mTimeSwitch.setChecked(false);
                        mGoalSwitch.setChecked(false);
                        break;
                    case LED_CONFIGURATION_TIME:
                        mTimeSwitch.setChecked(true);
                        mGoalSwitch.setChecked(false);
                        break;
                    case LED_CONFIGURATION_GOAL:
                        mTimeSwitch.setChecked(false);
                        mGoalSwitch.setChecked(true);
                        break;
                    case LED_CONFIGURATION_GOAL_AND_TIME:
                        mTimeSwitch.setChecked(true);
                        mGoalSwitch.setChecked(true);
                        break;
                    // An unlisted value leaves both switches as they are but still re-enables them
                    // below.
                    default:
                        break;

                }
                mSettingFromConfig = false;
                enableSwitches();
            }
        });
    }

    /**
     * @param toolbar to config
     */
    private void configToolbar(Toolbar toolbar) {
        Drawable backIcon;
        backIcon = ContextCompat.getDrawable(getApplicationContext(),
                R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        // The tint is applied only when a drawable is returned; the navigation icon is set either
        // way.
        if (backIcon != null) {
            backIcon.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        }
        toolbar.setNavigationIcon(backIcon);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes to the declared parent activity rather than the previous one in the stack.
                NavUtils.navigateUpFromSameTask(LedSettingsActivity.this);
            }
        });

    }
}
