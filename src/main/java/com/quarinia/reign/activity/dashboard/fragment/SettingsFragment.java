/*
 * Shows the settings screen from a preference XML resource and opens a separate activity for most
 * entries. The swimming-detection checkbox works through broadcasts: on resume the fragment asks
 * for the current state and disables the box. A registered receiver then fills in the answer and
 * re-enables it. A user change sends the new value and disables the box again until the next
 * answer arrives. The reset entry asks for confirmation in a dialog before calling into the
 * application class.
 */
package com.quarinia.reign.activity.dashboard.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.R;
import com.quarinia.reign.activity.settings.AboutActivity;
import com.quarinia.reign.activity.settings.BedtimeSettingsActivity;
import com.quarinia.reign.activity.settings.LedSettingsActivity;
import com.quarinia.reign.activity.settings.PairingActivity;
import com.quarinia.reign.activity.user.activities.UserCreationActivity;
import com.quarinia.reign.activity.user.activities.UserGoalActivity;
import com.quarinia.reign.activity.user.activities.UserProfileActivity;
import com.quarinia.reign.helpers.PermissionRequestor;

public class SettingsFragment extends PreferenceFragment {
    private static final String TAG = SettingsFragment.class.getSimpleName();
    /**
     * Created in onCreate, registered on the application context in onResume and unregistered in
     * onPause, so it only updates the checkbox while the fragment is resumed.
     */
    private BroadcastReceiver mBroadcastReceiver;
    private IntentFilter mIntentFilter;

    /**
     * Looked up by key in initLayout; each key must exist in the settings XML, because
     * configLayout calls methods on these without null checks.
     */
    private Preference userProfile;
    private Preference accountSettings;
    private Preference activityGoal;
    private CheckBoxPreference swimmingDetection;
    private Preference ledSettings;
    private Preference pairing;
    private Preference resetPodRA;
    private Preference changeBedtime;
    private Preference about;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences must be inflated before initLayout looks them up by key, and initLayout must
        // run before configLayout attaches listeners to what it found.
        addPreferencesFromResource(R.xml.settings);
        initLayout();
        configLayout();

        // Runs on every fragment creation, including recreation after a configuration change.
        PermissionRequestor permissionRequestor = new PermissionRequestor(getActivity());
        permissionRequestor.checkLocationPermission();

        mIntentFilter = new IntentFilter("com.quarinia.reign.swimming_detection_result");
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    // The checkbox takes the reported value and becomes usable again; a missing
                    // extra reads as false and unchecks it.
                    case "com.quarinia.reign.swimming_detection_result":
                        boolean result;
                        result = intent.getBooleanExtra("swimming_detection", false);
                        swimmingDetection.setChecked(result);
                        swimmingDetection.setEnabled(true);
                        break;
                }
            }
        };
    }

    private void initLayout() {
        userProfile = findPreference("settings_profile");
        accountSettings = findPreference("settings_account_settings");
        activityGoal = findPreference("settings_change_activity_goal");
        // Cast to CheckBoxPreference, so the XML entry for this key must be a checkbox or this
        // throws ClassCastException.
        swimmingDetection = (CheckBoxPreference) findPreference("settings_swimming_detection");
        ledSettings = findPreference("settings_pod_leds");
        pairing = findPreference("settings_pairing");
        resetPodRA = findPreference("settings_reset_pod_ra");
        changeBedtime = findPreference("settings_change_bedtime");
        about = findPreference("settings_about");
    }

    private void configLayout() {
        userProfile.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                startActivity(makeIntent(UserProfileActivity.class));
                return false;
            }
        });

        accountSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                Bundle accountExtra = new Bundle();
                accountExtra.putBoolean("load_user_data", true);
                final Intent intent = makeIntent(UserCreationActivity.class);
                intent.putExtras(accountExtra);
                startActivity(intent);
                return false;
            }
        });

        activityGoal.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                startActivity(makeIntent(UserGoalActivity.class));
                return false;
            }
        });

        ledSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                startActivity(makeIntent(LedSettingsActivity.class));
                return false;
            }
        });

        changeBedtime.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                startActivity(makeIntent(BedtimeSettingsActivity.class));
                return false;
            }
        });

        pairing.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                startActivity(makeIntent(PairingActivity.class));
                return false;
            }
        });

        resetPodRA.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                // The reset only happens after the user confirms in the dialog built by
                // confirmTorteVanReset.
                confirmTorteVanReset();
                return false;
            }
        });

        about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                startActivity(makeIntent(AboutActivity.class));
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered on the application context, and onPause unregisters from that same context;
        // the two must match or unregisterReceiver throws IllegalArgumentException.
        getActivity().getApplicationContext().registerReceiver(mBroadcastReceiver, mIntentFilter);
        // Runs after registration, so the reply to the request it sends can be received.
        checkSwimmingDetection();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getApplicationContext().unregisterReceiver(mBroadcastReceiver);
    }

    private void checkSwimmingDetection() {
        // The box stays disabled from here until a result broadcast arrives; if none arrives, it
        // stays disabled.
        getActivity().sendBroadcast(new Intent("com.quarinia.reign.request_swimming_detection"));
        swimmingDetection.setEnabled(false);

        // The change listener is set again on every resume, each time replacing the previous one.
        swimmingDetection.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning true lets the checkbox show the new value right away, while it stays
                // disabled until a result broadcast confirms the state.
                swimmingDetection.setEnabled(false);
                Intent i = new Intent("com.quarinia.reign.set_swimming_detection");
                i.putExtra("swimming_detection", (boolean) newValue);
                getActivity().sendBroadcast(i);
                return true;
            }
        });
    }

    /**
     * Uses the host activity as context for an explicit intent, so it needs the fragment to be
     * attached.
     */
    private Intent makeIntent(Class classToLaunch) {
        return new Intent(getActivity(), classToLaunch);
    }

    private void confirmTorteVanReset() {
        // Not cancelable, so back or a touch outside does not close it, only OK or Cancel; Cancel
        // has no listener and just closes the dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.reset_pod_ra_title)
                .setMessage(R.string.reset_pod_ra_message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int position) {
                        // On OK the steps run in this order: dismiss, removeTorteVan, then
                        // getTorteVan.
                        dialogInterface.dismiss();
                        JaybirdApplication.removeTorteVan();
                        JaybirdApplication.getTorteVan("");

                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
