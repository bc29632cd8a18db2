/*
 * Lets the current user choose a bedtime and save it. The working value, selectedBedTime, is in
 * seconds after midnight: onCreate loads it from the current user, updateDisplayBedtime shows it
 * as H:MM, and a time picker opened from either bedtime text view replaces it. Pressing the button
 * bar's right button writes the value into the user, saves the user on the device and sends it to
 * the cloud API. Success closes the screen, and failure shows a dialog chosen by error type.
 */
package com.quarinia.reign.activity.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import com.quarinia.reign.Constants;
import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.R;
import com.quarinia.reign.activity.user.fragment.UserDetailsPartThree;
import com.quarinia.reign.api.JaybirdAPIClient;
import com.quarinia.reign.api.callbacks.ReignCloudUserInfoCallback;
import com.quarinia.reign.api.objects.ReignCloudUser;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.enums.APIErrorType;
import com.quarinia.reign.view.ButtonBar;

public class BedtimeSettingsActivity extends AppCompatActivity {
    private static final String TAG = BedtimeSettingsActivity.class.getSimpleName();

    private TextView bedTimeDescriptionTextView;
    private TextView bedTimeValueTextView;
    private User user;


    /**
     * Holds -1 only until onCreate copies the stored bedtime. Picker edits change this copy alone,
     * and the user object is touched only when the right button is pressed.
     */
    private int selectedBedTime = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bedtime_settings);

        // setting up toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        configToolbar(toolbar);
        setSupportActionBar(toolbar);

        // Must run before updateDisplayBedtime, which writes into the text view that initView
        // looks up.
        initView();

        user = JaybirdApplication.getCurrentUser();
        selectedBedTime = user.getBedTime();

        updateDisplayBedtime();

        ButtonBar buttonBar = (ButtonBar) findViewById(R.id.user_goal_button_bar);
        buttonBar.setOnClickListener(new ButtonBar.ButtonBarClickListener() {
            // The left button is deliberately given no action on this screen.
            @Override
            public void onLeftButtonClick() {

            }

            @Override
            public void onRightButtonClick() {

                final ProgressDialog updateDialog = new ProgressDialog(BedtimeSettingsActivity.this);
                updateDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                updateDialog.setTitle(getResources().getString(R.string.please_wait));
                updateDialog.setMessage(getString(R.string.saving_user));
                updateDialog.show();
                // The bedtime is set before both the device save and toCloudUser, so the local
                // copy and the cloud payload both carry the new value.
                user.setBedTime(selectedBedTime);
                user.saveUserToDevice(BedtimeSettingsActivity.this);

                final ReignCloudUser cloudUser = user.toCloudUser(BedtimeSettingsActivity.this.getApplicationContext());
                JaybirdAPIClient apiClient = new JaybirdAPIClient(user);
                // The "self" identifier and the user's auth token are sent along with the
                // converted profile. The callback below decides whether the screen closes.
                apiClient.updateUser("self", user.getAuthToken(), cloudUser, new ReignCloudUserInfoCallback() {
                    @Override
                    public void onGetUserError(APIErrorType errorType) {
                        // The dialog is dismissed only if it is still showing, which guards
                        // against a second dismiss.
                        if (updateDialog.isShowing()) {
                            updateDialog.dismiss();
                        }
                        // The device copy already holds the new bedtime by this point. Only the
                        // cloud update failed, and the screen stays open for another try.
                        showErrorDialog(errorType);
                    }

                    @Override
                    public void onGetUserSuccess(ReignCloudUser user) {
                        // This parameter shadows the activity's user field inside the callback.
                        Log.d(TAG, "User Profile updated: " + user.toString());
                        if (updateDialog.isShowing()) {
                            updateDialog.dismiss();
                        }
                        finish();
                    }
                });
            }
        });
    }


    /**
     * UNAUTHORIZED maps to the credentials message and NETWORK to the no-internet message. Every
     * other error type keeps the generic exception message set first.
     */
    public void showErrorDialog(APIErrorType errorType) {
        int errorStringId = R.string.api_login_error_exception;
        switch (errorType) {
            case UNAUTHORIZED:
                errorStringId = R.string.api_login_error_credentials;
                break;
            case NETWORK:
                errorStringId = R.string.no_internet_dialog;
                break;
            default:
                break;
        }

        String message = getString(errorStringId);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(BedtimeSettingsActivity.this)
                .setTitle(getResources().getString(R.string.error))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    private void initView() {
        bedTimeDescriptionTextView = (TextView) findViewById(R.id.tv_button_bed_time);
        bedTimeValueTextView = (TextView) findViewById(R.id.tv_button_bed_time_selection);

        bedTimeDescriptionTextView.setOnClickListener(bedtimeListener);
        bedTimeValueTextView.setOnClickListener(bedtimeListener);

    }

    private void updateDisplayBedtime() {
        Log.d(TAG, "selectedBedTime: " + selectedBedTime);
        // Example: a bedtime of 22 hours' worth of seconds plus 1800 gives hours 22 and minutes
        // 1800 / 60 = 30, shown as 22:30. The %02d format pads 5 minutes to 05.
        int hours = selectedBedTime / Constants.SECONDS_IN_HOUR;
        int minutes = (selectedBedTime % Constants.SECONDS_IN_HOUR) / 60;
        bedTimeValueTextView.setText(String.format("%d:%02d", hours, minutes));
    }

    private View.OnClickListener bedtimeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UserDetailsPartThree.TimePickerDialogFragment fragment = new UserDetailsPartThree.TimePickerDialogFragment();
            // The stored seconds are converted to minutes after midnight before being handed to
            // the picker.
            fragment.setTime(selectedBedTime / 60);
            fragment.setTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    //selected bed time needs to be in seconds
                    selectedBedTime = hourOfDay * Constants.SECONDS_IN_HOUR + minute * 60;
                    updateDisplayBedtime();
                }
            });
            // The tag names this dialog fragment in the support fragment manager.
            fragment.show(getSupportFragmentManager(), "bedTimePicker");
        }
    };


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void configToolbar(Toolbar toolbar) {

        // add back arrow to toolbar
        Drawable backIcon = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        // The tint is applied only when a drawable is returned; the result is passed to
        // setNavigationIcon either way.
        if (backIcon != null) {
            backIcon.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        }

        toolbar.setNavigationIcon(backIcon);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes to the parent activity declared for this activity, not simply back in the
                // stack.
                NavUtils.navigateUpFromSameTask(BedtimeSettingsActivity.this);
            }
        });

    }
}
