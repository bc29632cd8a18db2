/*
 * Lets the signed-in user edit their profile. It loads the logged-in user, shows
 * UserDetailsPartOne in editing mode, and saves when the right button of the ButtonBar is pressed.
 * Saving copies the form into the user, stores it on the device, backs up TorteVan and sends the
 * update to the cloud. Success shows a toast and closes the screen; failure shows an error dialog
 * and keeps the screen open.
 */
package com.quarinia.reign.activity.user.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.R;
import com.quarinia.reign.activity.user.fragment.UserDetailsPartOne;
import com.quarinia.reign.api.JaybirdAPIClient;
import com.quarinia.reign.api.callbacks.ReignCloudUserInfoCallback;
import com.quarinia.reign.api.objects.ReignCloudUser;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.enums.APIErrorType;
import com.quarinia.reign.helpers.GAHelper;
import com.quarinia.reign.view.ButtonBar;

/**
 * User Profile Activity
 */
public class UserProfileActivity extends AppCompatActivity {
    ButtonBar buttonBar;
    /**
     * The same User reference goes to the fragment for display and back to saveUserData for the
     * form values, so edits land in this object.
     */
    User user;
    UserDetailsPartOne userDetailsPartOneFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        buttonBar = (ButtonBar) findViewById(R.id.user_profile_button_bar);

        // Get the user object with current profile info
        user = User.getLoggedInUser(this);
        // Records a screen view under this class's simple name.
        GAHelper.sendScreenHit(getApplicationContext(), getClass().getSimpleName());

        // Initialize the UserDetailsPartOne fragment
        userDetailsPartOneFragment = new UserDetailsPartOne();
        // Editing mode is given the user so the fragment can show the current profile values.
        userDetailsPartOneFragment.setEditingProfile(true, user);

        // Load the first part of the user details fragment.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // replace leaves only this fragment in the container.
        fragmentTransaction.replace(R.id.fragment_container, userDetailsPartOneFragment).commit();

        buttonBar.setOnClickListener(new ButtonBar.ButtonBarClickListener() {
            @Override
            public void onLeftButtonClick() {
                // Do nothing on the left button click.
            }

            @Override
            public void onRightButtonClick() {
                saveProfile();
            }
        });
    }

    /**
     * Order matters here. The fragment writes the form into the user, then the user is saved
     * locally and TorteVan is backed up before the API call. Local changes therefore remain
     * even when the cloud update fails.
     */
    private void saveProfile() {
        final ProgressDialog updateProfileDialog = new ProgressDialog(this);
        updateProfileDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        updateProfileDialog.setTitle(getResources().getString(R.string.please_wait));
        updateProfileDialog.setMessage(getString(R.string.updating_user));
        updateProfileDialog.show();

        userDetailsPartOneFragment.saveUserData(user);

        user.saveUserToDevice(this);
        JaybirdApplication.backupTorteVan();
        JaybirdAPIClient apiClient = new JaybirdAPIClient(user);
        // The update targets "self" with the user's stored token, and the body is built from the
        // just-edited user by toCloudUser.
        apiClient.updateUser("self", user.getAuthToken(), user.toCloudUser(this), new ReignCloudUserInfoCallback() {
            @Override
            public void onGetUserError(APIErrorType apiErrorType) {
                if(updateProfileDialog.isShowing()){
                    updateProfileDialog.dismiss();
                }
                showErrorDialog(apiErrorType);
            }

            @Override
            public void onGetUserSuccess(ReignCloudUser user) {
                if(updateProfileDialog.isShowing()){
                    updateProfileDialog.dismiss();
                }
                Toast.makeText(UserProfileActivity.this, getString(R.string.user_updated), Toast.LENGTH_LONG).show();
                // The screen closes only after the cloud confirms the update.
                UserProfileActivity.this.finish();
            }
        });
    }

    /**
     * Shows an AlertDialog with the error message related to the APIErrorTypeError
     * @param apiErrorType - used to set the message
     */
    public void showErrorDialog(APIErrorType apiErrorType){
        // Unlike the login screen, this mapping has no missing-field cases but adds USER_EXISTS;
        // every unnamed type falls back to the generic message.
        int messageResourceId = R.string.api_login_error_exception;
        switch (apiErrorType){
            case NETWORK:
                messageResourceId = R.string.no_internet_dialog;
                break;
            case UNAUTHORIZED:
                messageResourceId = R.string.api_login_error_credentials;
                break;
            case USER_EXISTS:
                messageResourceId = R.string.api_create_email_exists_error;
                break;
            default:
                break;
        }

        final String message = getString(messageResourceId);

        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.error))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
