/*
 * Lets a person sign up for an account or, when started with the LOAD_USER_DATA extra, edit the
 * current user's name and password. onCreate binds the views, wires the button bar to
 * validateAndSave and switches to edit mode if the extra asks for it. Saving first runs
 * validateData. In edit mode it saves locally and sends one update call. Sign-up instead chains
 * three asynchronous calls (create, then loginUser, then getUserInfo) and hands the same progress
 * dialog along, so whichever step ends the chain dismisses it. The no-internet panel is refreshed
 * on each resume and on each network-change event from the shared Otto bus while the activity is
 * in the foreground.
 */
package com.quarinia.reign.activity.user.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.R;
import com.quarinia.reign.activity.user.helpers.Validators;
import com.quarinia.reign.api.JaybirdAPIClient;
import com.quarinia.reign.api.callbacks.ReignCloudUserCreatedCallback;
import com.quarinia.reign.api.callbacks.ReignCloudUserInfoCallback;
import com.quarinia.reign.api.callbacks.ReignCloudUserLoginCallback;
import com.quarinia.reign.api.objects.ReignCloudUser;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.data.db.ReignDbHelper;
import com.quarinia.reign.enums.APIErrorType;
import com.quarinia.reign.helpers.GAHelper;
import com.quarinia.reign.helpers.IntercomHelper;
import com.quarinia.reign.helpers.NetworkHelper;
import com.quarinia.reign.helpers.UiHelper;
import com.quarinia.reign.payloads.NetworkChangePayload;
import com.quarinia.reign.view.ButtonBar;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import org.joda.time.DateTime;

public class UserCreationActivity extends AppCompatActivity {

    /**
     * Log tag, the simple class name.
     */
    private final static String TAG = UserCreationActivity.class.getSimpleName();

    /**
     * Intent extra key; when its boolean is true the screen opens in edit mode instead of sign-up.
     */
    public static final String LOAD_USER_DATA = "load_user_data";

    /**
     * Event bus, fetched from the application in both onResume and onPause.
     */
    Bus bus;
    /**
     * In edit mode, the application's current user, loaded by loadUserData; during sign-up it is
     * replaced by a new User once the account has been created.
     */
    private User user;

    /**
     * Chooses between update and create in validateAndSave and relaxes the password rule in
     * validateData; set only by loadUserData.
     */
    private boolean isEditingUser = false;

    private RelativeLayout mNoInternetLayout;
    private ImageView mHideInternetPanelImage;

    private Toolbar mToolbar;

    private TextView userCreateHeader;
    private EditText userFirstName;
    private EditText userLastName;
    private EditText userEmail;
    private EditText password;
    private EditText passwordConfirm;
    private TextView userAgreement;
    private ButtonBar buttonBar;

    private SharedPreferences userPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_creation);

        initLayout();
        configLayout();
        GAHelper.sendScreenHit(getApplicationContext(), getClass().getSimpleName());

        // Setup UI based on Intent extras
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getBoolean returns false when the key is absent, so a bundle without this extra
            // keeps the sign-up layout.
            if (extras.getBoolean(LOAD_USER_DATA)) loadUserData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        bus = JaybirdApplication.getBus();
        // Registering here and unregistering in onPause limits network events to the time the
        // activity is in the foreground.
        bus.register(this);
        // Refreshes the panel on resume, since network changes that happen while paused are not
        // delivered.
        checkForInternetConnection();
    }

    @Override
    public void onPause() {
        super.onPause();
        bus = JaybirdApplication.getBus();
        bus.unregister(this);
    }

    /**
     * Switches the screen into edit mode: it shows the toolbar as the action bar, hides the
     * sign-up header and terms text, relabels the save button and fills the fields from the
     * current user.
     */
    private void loadUserData() {
        mToolbar.setVisibility(View.VISIBLE);
        mToolbar.setTitle(getString(R.string.settings_account_settings));
        setSupportActionBar(mToolbar);
        userCreateHeader.setVisibility(View.GONE);
        userAgreement.setVisibility(View.GONE);
        buttonBar.setRightButtonText(getString(R.string.account_settings_save));
        isEditingUser = true;
        user = JaybirdApplication.getCurrentUser();
        userFirstName.setText(user.getFirstName());
        userLastName.setText(user.getLastName());
        userEmail.setText(user.getEmail());
        // The email cannot be changed while editing, but validateData still checks its format.
        userEmail.setEnabled(false);
    }

    private void initLayout() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        userCreateHeader = (TextView) findViewById(R.id.user_create_header);
        userFirstName = (EditText) findViewById(R.id.user_create_first_name);
        userLastName = (EditText) findViewById(R.id.user_create_last_name);
        userEmail = (EditText) findViewById(R.id.user_create_email);
        password = (EditText) findViewById(R.id.user_create_password);
        passwordConfirm = (EditText) findViewById(R.id.user_create_password_confirm);
        userAgreement = (TextView) findViewById(R.id.user_agreement);
        // isEditingUser is still false here because loadUserData runs after this in onCreate, so
        // the terms are shown at first and hidden later in edit mode.
        userAgreement.setVisibility(isEditingUser ? View.GONE : View.VISIBLE);
        buttonBar = (ButtonBar) findViewById(R.id.user_creation_button_bar);
        mNoInternetLayout = (RelativeLayout) findViewById(R.id.user_no_internet_layout);
        mHideInternetPanelImage = (ImageView) findViewById(R.id.user_no_internet_close_imageview);
    }

    private void configLayout() {
        userAgreement.setText(Html.fromHtml(getString(R.string.sign_up_terms_warning)));
        // Needed for the links inside the HTML terms text to respond to taps.
        userAgreement.setMovementMethod(LinkMovementMethod.getInstance());

        buttonBar.setOnClickListener(new ButtonBar.ButtonBarClickListener() {
            @Override
            public void onLeftButtonClick() {
                // intentionally blank
            }

            @Override
            public void onRightButtonClick() {
                // Only the right button does anything; it runs validation and then either the
                // update flow or the sign-up flow.
                validateAndSave();
            }
        });
        // Setup button to hide "No Internet" panel
        mHideInternetPanelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the panel only until the next resume or network event, which may show it
                // again.
                mNoInternetLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Picks the flow from isEditingUser. In edit mode with valid data the current user is updated;
     * otherwise, if the data is valid, a new account is created. Invalid data leaves the field
     * errors set by validateData and starts no request.
     */
    private void validateAndSave() {
        if (isEditingUser && validateData()) {
            final ProgressDialog updateUserDialog = new ProgressDialog(this);
            updateUserDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            updateUserDialog.setTitle(getResources().getString(R.string.please_wait));
            updateUserDialog.setMessage(getString(R.string.updating_user));
            updateUserDialog.show();

            // The token is read before the local user is changed, and is passed alongside the
            // payload for the "self" update.
            String authToken = user.getAuthToken();
            user.setFirstName(userFirstName.getText().toString());
            user.setLastName(userLastName.getText().toString());
            user.setLocationConsent(true);
            // Local changes are saved before the request, so they stay on the device even if the
            // server update fails.
            user.saveUserToDevice(this);
            ReignCloudUser cloudUser = user.toCloudUser(this);
            // The password goes into the payload only when the field is not empty; validateData
            // has already required it to be at least 8 characters and to match the confirmation.
            if (password.getText().toString().length() > 0) {
                cloudUser.setPassword(password.getText().toString());
            }

            JaybirdAPIClient client = new JaybirdAPIClient(user);
            client.updateUser("self",
                    authToken,
                    cloudUser,
                    new ReignCloudUserInfoCallback() {
                        @Override
                        public void onGetUserError(APIErrorType apiErrorType) {
                            if (updateUserDialog.isShowing()) updateUserDialog.dismiss();
                            showErrorDialog(apiErrorType);
                        }

                        @Override
                        public void onGetUserSuccess(ReignCloudUser user) {
                            if (updateUserDialog.isShowing()) updateUserDialog.dismiss();
                            // On success the screen closes; on error it stays open with the
                            // entered values behind the error dialog.
                            finish();
                        }
                    });
        } else if (validateData()) {
            // Hides the keyboard so it does not cover the progress dialog or any error dialog.
            UiHelper.hideKeyboard(this);

            final ProgressDialog createDialog = new ProgressDialog(UserCreationActivity.this);
            createDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            createDialog.setTitle(getResources().getString(R.string.please_wait));
            createDialog.setMessage(getString(R.string.creating_user));
            createDialog.show();

            JaybirdAPIClient client = new JaybirdAPIClient(user);
            // Arguments go in the order email, password, first name, last name.
            client.createUser(userEmail.getText().toString(),
                    password.getText().toString(),
                    userFirstName.getText().toString(),
                    userLastName.getText().toString(),
                    new ReignCloudUserCreatedCallback() {
                        @Override
                        public void onUserCreatedError(APIErrorType apiErrorType) {
                            if (createDialog.isShowing()) createDialog.dismiss();
                            showErrorDialog(apiErrorType);
                        }

                        @Override
                        public void onUserCreatedSuccess() {
                            // Create successful, now we must log in to get the authToken
                            loginUser(userEmail.getText().toString(),
                                    password.getText().toString(),
                                    createDialog);
                            // Builds a local user from the entered name and email and saves it to
                            // the device before registering it with IntercomHelper.
                            user = new User();
                            user.setFirstName(userFirstName.getText().toString());
                            user.setLastName(userLastName.getText().toString());
                            user.setEmail(userEmail.getText().toString());
                            user.saveUserToDevice(getApplicationContext());

                            IntercomHelper.registerUser(user);
                        }
                    });
        }
    }

    /**
     * Second step of sign-up: logs in with the new credentials to obtain tokens, stores them on
     * the user field, then hands the token and the still-open dialog to getUserInfo. On error the
     * dialog is closed and the error shown, which ends the chain.
     */
    private void loginUser(String userName, String password, final ProgressDialog createDialog) {
        JaybirdAPIClient client = new JaybirdAPIClient(user);
        client.loginUser(userName,
                password,
                new ReignCloudUserLoginCallback() {
                    @Override
                    public void onLoginError(APIErrorType apiErrorType) {
                        if (createDialog.isShowing()) createDialog.dismiss();
                        showErrorDialog(apiErrorType);
                    }

                    @Override
                    public void onLoginSuccess(String authToken, String refreshToken, int expiresIn) {
                        user.setAuthToken(authToken);
                        user.setRefreshToken(refreshToken);
                        // expiresIn is in seconds and is turned into an absolute epoch time in
                        // milliseconds; for example, expiresIn 3600 gives the current time plus
                        // 3,600,000 ms.
                        user.setTokenExpiration(new DateTime().plusSeconds(expiresIn).getMillis());
                        user.saveUserToDevice(getApplicationContext());
                        getUserInfo(authToken, createDialog);
                    }
                });
    }

    /**
     * Last step of sign-up: fetches the server record for "self" to learn the user id, then fills
     * in the application's current user and moves on to account set-up.
     */
    private void getUserInfo(final String authToken, final ProgressDialog createDialog) {
        JaybirdAPIClient client = new JaybirdAPIClient(user);
        client.getUserInfo("self",
                authToken,
                new ReignCloudUserInfoCallback() {
                    @Override
                    public void onGetUserError(APIErrorType apiErrorType) {
                        if (createDialog.isShowing()) createDialog.dismiss();
                        showErrorDialog(apiErrorType);
                    }

                    @Override
                    public void onGetUserSuccess(ReignCloudUser reignCloudUser) {
                        if (createDialog.isShowing()) createDialog.dismiss();
                        Log.d(TAG, "Reign user from server: " + reignCloudUser.toString());
                        ReignDbHelper dbHelper = new ReignDbHelper(UserCreationActivity.this);
                        // Populate local user
                        User user = JaybirdApplication.getCurrentUser();
                        // The server id is the only value taken from the response; the names and
                        // email come from the form fields.
                        user.setUserId(reignCloudUser.getId());
                        user.setFirstName(userFirstName.getText().toString());
                        user.setLastName(userLastName.getText().toString());
                        user.setEmail(userEmail.getText().toString());
                        user.setLocationConsent(true);
                        user.setAuthToken(authToken);
                        user.saveUserToDevice(UserCreationActivity.this);
                        user.toLog("Local User created");

                        IntercomHelper.registerUser(user);

                        Intent intent = new Intent(UserCreationActivity.this, UserSetUpActivity.class);
                        // Starts a new task and clears the old one, so Back from the set-up screen
                        // cannot return to sign-up.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                });
    }

    /**
     * Checks the fields in the order first name, last name, email, password, and sets an error on
     * only the first one that fails. When creating, the password must be at least 8 characters and
     * equal the confirmation. When editing, the password check runs only if either password field
     * has text: both empty gives true, "abc" gives a length error, and "abcdefgh" with an empty
     * confirmation gives a match error.
     */
    private boolean validateData() {
        boolean isValid = false;
        if (userFirstName.getText().toString().length() <= 0) {
            userFirstName.setError(getString(R.string.error_signup_first_name));
        } else if (userLastName.getText().toString().length() <= 0) {
            userLastName.setError(getString(R.string.error_signup_last_name));
        } else if (!Validators.validateEmailAddress(userEmail.getText().toString())) {
            userEmail.setError(getString(R.string.error_signup_email));
        } else if (!isEditingUser || (isEditingUser && password.getText().toString().length() > 0) || (isEditingUser && passwordConfirm.getText().toString().length() > 0)) {
            if (password.getText().toString().length() < 8) {
                password.setError(getString(R.string.error_signup_pw_length));
            } else {
                if (!password.getText().toString().equals(passwordConfirm.getText().toString())) {
                    passwordConfirm.setError(getString(R.string.error_signup_pw_match));
                } else {
                    isValid = true;
                }
            }
        } else {
            isValid = true;
        }
        return isValid;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow acts like the Back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //----------------------------------------------------------------------------------------------
    //region Error Dialog
    //----------------------------------------------------------------------------------------------
    public void showErrorDialog(APIErrorType apiErrorType) {

        // Fallback message for any error type not listed below.
        int messageId = R.string.api_login_error_exception;

        switch (apiErrorType) {
            case UNAUTHORIZED:
                messageId = R.string.api_login_error_credentials;
                break;
            case USER_EXISTS:
                messageId = R.string.api_create_email_exists_error;
                break;
            case NETWORK:
                messageId = R.string.no_internet_dialog;
                break;
        }

        String message = getString(messageId);
        new AlertDialog.Builder(UserCreationActivity.this)
                .setTitle(getResources().getString(R.string.error))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
    //endregion


    //----------------------------------------------------------------------------------------------
    //region Check and Handle No Internet
    //----------------------------------------------------------------------------------------------
    private void checkForInternetConnection() {
        // Shows or hides the panel to match current connectivity; called on each resume and on
        // each network-change event.
        if (!NetworkHelper.isNetworkAvailable(getApplicationContext())) {
            // Show no internet layout
            mNoInternetLayout.setVisibility(View.VISIBLE);
        } else {
            // Hide no internet layout
            mNoInternetLayout.setVisibility(View.GONE);
        }
    }
    //endregion

    //----------------------------------------------------------------------------------------------
    //region Otto Subscription Methods
    //----------------------------------------------------------------------------------------------
    @Subscribe
    public void getNetworkChangePayload(NetworkChangePayload payload) {
        // Called by the bus for each NetworkChangePayload while registered; the payload itself is
        // not read.
        checkForInternetConnection();
    }
    //endregion
}
