/*
 * Drives Bluetooth pairing from a settings screen. Every request from the user goes through
 * checkBTAndLocationPermissions, which offers to enable Bluetooth, checks the location permission
 * and location services, and confirms before replacing an existing pairing. startPairing clears
 * the stored address, the user's saved MAC and a matching system bond, binds to
 * HardwareBcReignService with a PairingObserver, and arms a 40-second timeout. Observer callbacks
 * finish the attempt through onSuccessfulPairing or onPairingFailed. The progress dialog, the
 * timeout runnable and the service connection are fields shared by all of these paths.
 */
package com.quarinia.reign.activity.settings.fragment;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixmezo.bcreign.lib.enums.BootMode;
import com.ixmezo.bcreign.lib.enums.ReignState;
import com.ixmezo.bcreign.lib.service.BcReignService;
import com.ixmezo.bcreign.lib.service.HardwareBcReignService;
import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.R;
import com.quarinia.reign.activity.dashboard.DashboardActivity;
import com.quarinia.reign.activity.settings.PairingActivity;
import com.quarinia.reign.activity.user.activities.SetupReignImageActivity;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.communications.ReignBluetoothObserver;
import com.quarinia.reign.communications.ReignPairingServiceConnection;
import com.quarinia.reign.helpers.CloudHelper;
import com.quarinia.reign.helpers.LocationServicesHelper;
import com.quarinia.reign.helpers.PermissionRequestor;
import com.quarinia.reign.helpers.UiHelper;
import com.quarinia.reign.view.ButtonBar;

import java.lang.reflect.Method;

/**
 * Implements the activity's permission callback so that a permission result re-runs the same check
 * chain.
 */
public class PairingFragment extends Fragment implements PairingActivity.OnPermissionsUpdatedListener {
    private final static String TAG = PairingFragment.class.getSimpleName();
    /**
     * startPairing multiplies this by 1000, giving a delay of 40000 ms.
     */
    private static final int TIMEOUT_SECONDS = 40;

    private PermissionRequestor mPermissionRequestor;
    private ReignPairingServiceConnection mBluetoothServiceConnection;
    private ProgressDialog mPairingDialog;
    private AlertDialog mCompleteDialog;
    private AlertDialog mFailedDialog;
    private AlertDialog bluetoothDisabledDialog;
    /**
     * Handler on the creating thread's looper, used only for the pairing timeout; success, failure
     * and onDestroy each remove timeoutRunnable from it.
     */
    private final Handler timeoutHandler = new Handler();
    private Runnable timeoutRunnable;

    /**
     * Prevents several Bluetooth-disabled dialogs from stacking when the checks run repeatedly;
     * either dialog button clears it.
     */
    private boolean showingBluetoothDisabled = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pairing, container, false);

        // Extras of the host activity's intent; when they are null, the left button behaves as in
        // a normal, non-setup launch.
        final Bundle args = getActivity().getIntent().getExtras();

        // -- Setup Button Bar --
        ButtonBar buttonBar = (ButtonBar) view.findViewById(R.id.pair_button_bar);
        buttonBar.setOnClickListener(new ButtonBar.ButtonBarClickListener() {
            @Override
            public void onLeftButtonClick() {
                // If this is part of the setup pairing navigate to pod image
                if (args != null && args.getBoolean("setup_pairing")) {
                    // In the setup flow, the left button replaces the whole task with the image
                    // screen, so pressing back does not return here.
                    Intent i = new Intent(getActivity(), SetupReignImageActivity.class);
                    i.putExtra("image_type", SetupReignImageActivity.Image.FIT);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                } else {
                    // Outside setup, the left button just closes the host activity.
                    getActivity().finish();
                }
            }

            @Override
            public void onRightButtonClick() {
                // Runs the same check chain that onAttach and onPermissionsUpdated use.
                checkBTAndLocationPermissions();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Starts the checks as soon as the fragment is attached, before its view exists, so the
        // first dialog can appear without any tap.
        checkBTAndLocationPermissions();
    }

    private void showBluetoothDisabledAlert() {
        if (!showingBluetoothDisabled) {
            showingBluetoothDisabled = true;

            // Not cancelable, so the user has to press a button, and both buttons reset the guard
            // flag.
            bluetoothDisabledDialog = new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle)
                    .setTitle(getString(R.string.reign_bt_status_disabled))
                    .setMessage(getString(R.string.reign_bt_status_disabled_message))
                    .setCancelable(false)
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingBluetoothDisabled = false;
                        }
                    })
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingBluetoothDisabled = false;
                            turnOnBluetooth();
                        }
                    })
            .show();
        }
    }

    /**
     * Enables the adapter without a system prompt and, only if it was off, re-runs the checks
     * after 2500 ms. enable() returns before the adapter is on, so if it is still off at that
     * point, the disabled dialog appears again.
     */
    public void turnOnBluetooth() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkBTAndLocationPermissions();
                }
            }, 2500);
        }
    }

    private void showPairConfirmation() {
        // Warns only when an address is stored, because startPairing erases that address and a
        // matching bond.
        if (hasPairedDevice()) {
            new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle)
                    .setTitle(R.string.pairing_warning_title)
                    .setMessage(R.string.settings_pair_reign_dialog_body)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            startPairing();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            startPairing();
        }
    }

    /**
     * Paired means the library's preference file holds a non-empty address; a missing key returns
     * the empty default and so counts as not paired.
     */
    private boolean hasPairedDevice() {
        Context context = getActivity().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("bc_reign_lib_dat", Context.MODE_PRIVATE);
        String address = prefs.getString("bc_reign_paired_device_address", "");

        boolean isPaired = address.length() > 0;

        Log.d(TAG, "hasPairedDevice: " +  address);

        return isPaired;
    }

    private void showComplete() {
        // Reached from observer callbacks, so the dialog is built on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCompleteDialog = new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle)
                        .setTitle(R.string.settings_pair_reign_successful_title)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Send to dashboard
                                dialogInterface.dismiss();
                                sendToDashboard();
                            }
                        })
                        .show();
            }
        });
    }

    private void sendToDashboard() {
        Intent intent = new Intent(getActivity(), DashboardActivity.class);
        startActivity(intent);
    }

    private void showFailed() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFailedDialog = new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle)
                        .setTitle(getString(R.string.pairing_failed_title))
                        .setMessage(getString(R.string.pairing_failed_message))
                        .setCancelable(false)
                        .setNegativeButton(getString(R.string.cancel), null)
                        .setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Try again goes straight to startPairing, skipping the Bluetooth
                                // check, the permission check and the replace confirmation.
                                startPairing();
                            }
                        })
                        .show();
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    private void startPairing() {
        Log.d(TAG, "startPairing()");

        // Location services are checked again here because the confirmation dialog and Try again
        // both reach this method directly.
        if (LocationServicesHelper.getLocationServicesRequired(getActivity())) {
            Log.d(TAG, "location services enable needed");
            showNoLocationServicesDialog();
        } else {
            // Keeps the screen on for the attempt; success, failure and onStop each turn it off
            // again.
            UiHelper.keepScreenOn(getActivity(), true);

            mPairingDialog = new ProgressDialog(getActivity());
            mPairingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mPairingDialog.setCancelable(false);
            mPairingDialog.setTitle(getResources().getString(R.string.pairing_dialog_title));
            mPairingDialog.setMessage(getResources().getString(R.string.pairing_dialog_message));
            mPairingDialog.show();

            // The old address, the user's MAC and the bond are cleared before the service is
            // bound, so the previous pairing is no longer stored when callbacks begin.
            removeBond();

            createServiceConnection();

            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    onPairingFailed();
                }
            };

            // 40 * 1000 = 40000 ms; if neither COMPLETE nor FAILED cancels this first, the attempt
            // is reported as failed.
            timeoutHandler.postDelayed(timeoutRunnable, TIMEOUT_SECONDS * 1000);
        }
    }

    private void createServiceConnection() {
        // Bind to BluetoothService
        mBluetoothServiceConnection = new ReignPairingServiceConnection(getActivity().getApplicationContext(),
                                                                          new PairingObserver(getActivity().getApplicationContext()));
        // Binding goes through the activity, so unbinding must also use getActivity(), as
        // removeServiceConnection and onStop both do; BIND_AUTO_CREATE starts the service if it is
        // not running.
        getActivity().bindService(new Intent(getActivity().getApplicationContext(), HardwareBcReignService.class),
                                  mBluetoothServiceConnection,
                                  Context.BIND_AUTO_CREATE);
    }

    private void removeServiceConnection() {
        if (mBluetoothServiceConnection != null) {
            // Detaches the observer before unbinding so no further callbacks reach this fragment;
            // nulling the field turns a second call into a no-op.
            mBluetoothServiceConnection.clearDelegate();
            getActivity().unbindService(mBluetoothServiceConnection);
            mBluetoothServiceConnection = null;
        }
    }

    /**
     * showComplete posts to the UI thread, so the dialog may appear after the unbind and server
     * registration below have already run.
     */
    private void onSuccessfulPairing() {
        showComplete();
        removeServiceConnection();
        CloudHelper.registerPairedDeviceWithServer(getContext());
    }

    private void removeBond() {
        SharedPreferences sharedPref = getActivity().getSharedPreferences("bc_reign_lib_dat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("bc_reign_paired_device_address");
        // apply() writes to disk asynchronously, but the in-memory preferences lose the key at
        // once, so hasPairedDevice sees the change immediately.
        editor.apply();

        User user = JaybirdApplication.getCurrentUser();
        user.setPodMAC("");
        user.saveUserToDevice(getActivity().getApplicationContext());

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With the adapter off or absent, no bond is removed; only the stored address and MAC are
        // cleared.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            // Remove the bond of the first bonded REIGN device
            for (BluetoothDevice tempDevice : bluetoothAdapter.getBondedDevices()) {
                if (tempDevice.getName() != null && tempDevice.getName().contains("REIGN")) {
                    try {
                        Log.d(TAG, "Removing Bond: " + tempDevice.getName() + " BT Address: " + tempDevice.getAddress());
                        // removeBond is not part of the public BluetoothDevice API, so it is
                        // looked up and called by reflection; if that fails, the error is printed
                        // and the loop tries the next matching device.
                        Method m = tempDevice.getClass().getMethod("removeBond", (Class[]) null);
                        m.invoke(tempDevice, (Object[]) null);
                        // Returns after the first successful removal, so at most one matching
                        // device is unpaired per call.
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Leaving the screen restores the screen timeout, dismisses all three dialogs and unbinds,
        // but the timeout runnable stays posted until onDestroy.
        UiHelper.keepScreenOn(getActivity(), false);

        if (mFailedDialog != null && mFailedDialog.isShowing()) {
            mFailedDialog.dismiss();
        }

        if (mPairingDialog != null && mPairingDialog.isShowing()) {
            mPairingDialog.dismiss();
        }

        if (mCompleteDialog != null && mCompleteDialog.isShowing()) {
            mCompleteDialog.dismiss();
        }

        if (mBluetoothServiceConnection != null) {
            getActivity().unbindService(mBluetoothServiceConnection);
            // With the field null, a later removeServiceConnection from a callback or the timeout
            // skips the unbind.
            mBluetoothServiceConnection = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        timeoutHandler.removeCallbacks(timeoutRunnable);
    }

    /**
     * Shared failure path for the timeout, the FAILED state and a stuck device. It closes the
     * progress dialog, offers Try again, unbinds, restores the screen timeout and cancels the
     * timeout runnable.
     */
    private void onPairingFailed() {
        if (mPairingDialog != null && mPairingDialog.isShowing()) {
            mPairingDialog.dismiss();
        }
        showFailed();
        removeServiceConnection();
        UiHelper.keepScreenOn(getActivity(), false);
        timeoutHandler.removeCallbacks(timeoutRunnable);
    }

    @Override
    public void onPermissionsUpdated() {
        // Restarts the whole check chain once the activity reports a permission result.
        checkBTAndLocationPermissions();
    }

    private void showNoLocationServicesDialog() {
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setMessage(R.string.location_services_disabled_message)
                .setTitle(R.string.location_services_disabled_title)
                .setCancelable(false)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Opens the system location settings; the checks are not re-run
                                // from this dialog.
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        });

        // 3. Get the AlertDialog from create()
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void checkBTAndLocationPermissions() {
        Log.d(TAG, "checkLocationPermissions() called");

        // Check if Bluetooth is enabled
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device with no Bluetooth adapter also lands here; the dialog is shown, but
        // turnOnBluetooth does nothing with a null adapter.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            showBluetoothDisabledAlert();
        } else {
            mPermissionRequestor = new PermissionRequestor(getActivity());
            // If the check returns false, the chain stops here; onPermissionsUpdated restarts it
            // later.
            if (mPermissionRequestor.checkLocationPermission()) {
                // Check if location services are enabled
                if (LocationServicesHelper.getLocationServicesRequired(getActivity())) {
                    Log.d(TAG, "Unable to pair due to Location Disabled");
                    showNoLocationServicesDialog();
                } else {
                    showPairConfirmation();
                }
            }
        }
    }

    /**
     * Receives service callbacks for one attempt; every override except onReignIsStuck calls the
     * base handler first.
     */
    private class PairingObserver extends ReignBluetoothObserver {
        public PairingObserver(Context context) {
            super(context);
        }

        @Override
        public void onReignDidUpdatePairingState(BcReignService.PairingState state, int currentIndex) {
            super.onReignDidUpdatePairingState(state, currentIndex);

            Log.d(TAG, "onReignDidUpdatePairingState state: " + state.name());

            // Any state other than COMPLETE or FAILED is only logged and leaves the timeout
            // running.
            switch (state) {
                case COMPLETE: {
                    if (mPairingDialog != null && mPairingDialog.isShowing()) {
                        mPairingDialog.dismiss();
                    }
                    // On success the fragment shows completion, unbinds, registers the device with
                    // the server, restores the screen timeout and cancels the timeout runnable.
                    onSuccessfulPairing();
                    UiHelper.keepScreenOn(getActivity(), false);
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                }
                break;
                case FAILED:
                    onPairingFailed();
                    break;
            }
        }

        @Override
        public void onReignConnected(BootMode bootMode, String address) {
            super.onReignConnected(bootMode, address);

            Log.d(TAG, "onReignConnected mode: " + bootMode.name());

            if (mBluetoothServiceConnection != null) {
                // Turns on streaming when the device connects, and again whenever it reports idle.
                mBluetoothServiceConnection.setStreamingEnabled(true);
            }
        }

        @Override
        public void onReignStateChanged(ReignState state) {
            super.onReignStateChanged(state);

            if (state == ReignState.REIGN_STATE_IDLE && mBluetoothServiceConnection != null) {
                mBluetoothServiceConnection.setStreamingEnabled(true);
            }
        }

        @Override
        public void onReignIsStuck() {
            if (mBluetoothServiceConnection != null) {
                // Disconnects the device before the failure path unbinds the service.
                mBluetoothServiceConnection.disconnect();
            }
            onPairingFailed();
        }

        @Override
        public void onReignDisconnected(BcReignService.Error error, int errorCode) {
            super.onReignDisconnected(error, errorCode);

            Log.d(TAG, "onReignDisconnected: Disconnect/Reconnect to initiate pairing");
            // pendingOperation comes from the observer base class; when it is set, a disconnect
            // triggers pairing again. The flag is cleared on every disconnect, so each pending
            // operation triggers this at most once.
            if (pendingOperation && mBluetoothServiceConnection != null)
                mBluetoothServiceConnection.initiatePairing();

            pendingOperation = false;
        }
    }
}
