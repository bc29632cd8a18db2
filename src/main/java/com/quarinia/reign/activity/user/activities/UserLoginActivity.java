/*
 * Drives sign-in to the cloud account. The login button checks the typed email and password, shows
 * a spinner and calls the API client, and the callbacks decide where the user goes next. A
 * returning user, whose local id is above zero, only gets fresh tokens and goes to the dashboard.
 * Otherwise the account is fetched, saved on the device, and sent either to the dashboard or to
 * setup, depending on whether it has a profile. While resumed, the activity listens on the
 * application bus so that network changes toggle the offline panel.
 */
package com.quarinia.reign.activity.user.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quarinia.reign.BuildConfig;
import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.R;
import com.quarinia.reign.activity.dashboard.DashboardActivity;
import com.quarinia.reign.api.JaybirdAPIClient;
import com.quarinia.reign.api.callbacks.ReignCloudUserInfoCallback;
import com.quarinia.reign.api.callbacks.ReignCloudUserLoginCallback;
import com.quarinia.reign.api.objects.ReignCloudUser;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.data.db.DataServiceLayer;
import com.quarinia.reign.enums.APIErrorType;
import com.quarinia.reign.helpers.IntercomHelper;
import com.quarinia.reign.helpers.NetworkHelper;
import com.quarinia.reign.helpers.UiHelper;
import com.quarinia.reign.payloads.NetworkChangePayload;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import org.joda.time.DateTime;

/**
 * View for the Reign Cloud User Login
 */
public class UserLoginActivity extends AppCompatActivity {
    private static final String TAG = UserLoginActivity.class.getSimpleName();
    private EditText mEmailText, mPasswordText;
    private Button debugSetup, loginButton, troubleButton;
    /**
     * Spinner created by login and shared with both API callbacks, RAInitUser and onDestroy; it
     * stays null until the first login attempt that passes validation, which is why onDestroy and
     * onPostExecute check for null.
     */
    private ProgressDialog loginDialog;
    private ImageView mHideInternetPanelImage;
    private RelativeLayout mNoInternetLayout;
    /**
     * Application event bus, registered only between onResume and onPause, so
     * getNetworkChangePayload fires only while this screen is in the foreground.
     */
    Bus bus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because every findViewById there reads from it.
        setContentView(R.layout.fragment_user_login);
        initViews();
        configViews();
    }
    // -----------------------------------------------
    // Lifecycle methods
    // -----------------------------------------------
    @Override
    public void onResume() {
        super.onResume();

        bus = JaybirdApplication.getBus();
        // Pairs with the unregister in onPause; the same bus is looked up again there rather than
        // relying on this field.
        bus.register(this);

        // Re-checks on every resume, because network events posted while paused are not delivered
        // to this screen.
        checkForInternetConnection();
    }

    @Override
    public void onPause() {
        super.onPause();

        bus = JaybirdApplication.getBus();
        bus.unregister(this);
    }

    private void initViews() {
        mEmailText = (EditText) findViewById(R.id.et_user_email);
        mPasswordText = (EditText) findViewById(R.id.et_password);
        debugSetup = (Button) findViewById(R.id.initialSetUp);
        loginButton = (Button) findViewById(R.id.button_user_login);
        troubleButton = (Button) findViewById(R.id.button_login_trouble);
        mNoInternetLayout = (RelativeLayout) findViewById(R.id.login_no_internet_layout);
        mHideInternetPanelImage = (ImageView) findViewById(R.id.login_no_internet_close_imageview);
        User user = JaybirdApplication.getCurrentUser();
        // Prefills the email when a stored user already has one, so a returning user only types
        // the password; getCurrentUser must not return null here.
        if(user.getEmail() != null){
            mEmailText.setText(user.getEmail());
        }
    }

    private void configViews(){
        debugSetup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(UserLoginActivity.this, UserSetUpActivity.class);
                // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to the
                // login screen.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);

            }
        });
        // The listener above is attached, but the button stays hidden, so it only takes effect if
        // this visibility changes.
        debugSetup.setVisibility(View.GONE);

        troubleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                // Started without clearing flags, so Back from the trouble screen returns here.
                startActivity(new Intent(UserLoginActivity.this, UserLoginTroubleActivity.class));
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text is passed untrimmed, so an email of only spaces passes the emptiness check
                // in login.
                login(mEmailText.getText().toString(), mPasswordText.getText().toString());
            }
        });

        mHideInternetPanelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the panel only until the next resume or network event re-runs
                // checkForInternetConnection.
                mNoInternetLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Checks run in order (missing email, missing password, no network), and only the first
     * failure is shown, with no request made; for example, a blank email with a blank password
     * reports only the email.
     */
    public void login(final String email, String password){
        UiHelper.hideKeyboard(this);

        if(email.isEmpty()){
            showErrorDialog(APIErrorType.MISSING_USERNAME);
        } else if(password.isEmpty()){
            showErrorDialog(APIErrorType.MISSING_PASSWORD);
        } else if(!NetworkHelper.isNetworkAvailable(getApplicationContext())) {
            showErrorDialog(APIErrorType.NETWORK);
        } else {
            // Each valid attempt creates a new dialog and overwrites the field that the callbacks
            // and onDestroy use.
            loginDialog = new ProgressDialog(this);
            loginDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loginDialog.setTitle(getResources().getString(R.string.please_wait));
            loginDialog.setMessage(getResources().getString(R.string.logging_in));
            loginDialog.show();

            JaybirdAPIClient apiClient = new JaybirdAPIClient();

            apiClient.loginUser(email, password, new ReignCloudUserLoginCallback() {
                @Override
                public void onLoginError(APIErrorType apiErrorType) {
                    if(loginDialog.isShowing()){
                        loginDialog.dismiss();
                    }
                    showErrorDialog(apiErrorType);
                }

                @Override
                public void onLoginSuccess(String authToken, String refreshToken, int expiresIn) {
                    User user = JaybirdApplication.getCurrentUser();
                    JaybirdApplication.setAppVersion(BuildConfig.VERSION_CODE);
                    // An id above zero means this device already holds a saved account, so only
                    // the tokens are refreshed; zero or less is treated as a first login on this
                    // device.
                    if(user.getUserId() > 0) {
                        if(loginDialog.isShowing()) loginDialog.dismiss();
                        Log.d(TAG, "this was a user logging back in");
                        user.setAuthToken(authToken);
                        user.setRefreshToken(refreshToken);
                        // Stored as an absolute time in milliseconds: an expiresIn of 3600 becomes
                        // the current time plus one hour.
                        user.setTokenExpiration(new DateTime().plusSeconds(expiresIn).getMillis());
                        user.saveUserToDevice(UserLoginActivity.this);
                        IntercomHelper.registerUser(user);
                        sendToDashboard();
                    } else {
                        // Query API for user info
                        Log.d(TAG, "this was a New Login");
                        // The spinner stays open here; getCurrentUserFromAPI or RAInitUser closes
                        // it.
                        getCurrentUserFromAPI(authToken, refreshToken, expiresIn);
                    }
                }

            });

        }
    }

    private void sendToDashboard() {
        Intent i = new Intent(this, DashboardActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    private void getCurrentUserFromAPI(final String authToken, final String refreshToken, final int expiresIn){
        JaybirdAPIClient apiClient = new JaybirdAPIClient();
        // "self" asks for the account that owns authToken, since no user id is known yet.
        apiClient.getUserInfo("self", authToken, new ReignCloudUserInfoCallback() {
            @Override
            public void onGetUserError(APIErrorType apiErrorType) {
                if(loginDialog.isShowing()){
                    loginDialog.dismiss();
                }

                showErrorDialog(apiErrorType);
            }

            @Override
            public void onGetUserSuccess(ReignCloudUser reignCloudUser) {
                Log.d(TAG, "Got current user from Cloud: " + reignCloudUser.toString());
                User user = reignCloudUser.toLocalUser(UserLoginActivity.this);
                // Credentials are stored under the cloud id before the local user is saved.
                DataServiceLayer.setUserCredentials(UserLoginActivity.this, reignCloudUser.getId(), authToken);
                user.setAuthToken(authToken);
                user.setRefreshToken(refreshToken);
                user.setTokenExpiration( new DateTime().plusSeconds(expiresIn).getMillis());
                // A cloud profile forces setup complete; without one the flag keeps whatever
                // toLocalUser set, which picks the branch below.
                if(reignCloudUser.getProfile() != null ){
                    user.setSetupComplete(true);
                }
                user.saveUserToDevice(UserLoginActivity.this);
                user.toLog("Cloud user saved to device.");
                IntercomHelper.registerUser(user);

                if(user.isSetupComplete()){
                    Log.d(TAG, "Setup complete - sending to dashboard");
                    // RAInitUser runs in the background while the dashboard starts at once; the
                    // spinner is then closed by onPostExecute or by onDestroy, whichever runs
                    // while it is still showing.
                    new RAInitUser().execute(user);
                    sendToDashboard();
                } else {
                    if(loginDialog.isShowing()){
                        loginDialog.dismiss();
                    }
                    Intent i = new Intent(UserLoginActivity.this, UserSetUpActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                }
            }
        });

    }

    /**
     * Shows an AlertDialog with the error message related to the APIErrorTypeError
     * @param apiErrorType - used to set the message
     */
    public void showErrorDialog(APIErrorType apiErrorType){
        // Fallback message for every error type the switch does not name.
        int messageResourceId = R.string.api_login_error_exception;
        switch (apiErrorType){
            case MISSING_PASSWORD:
                messageResourceId = R.string.api_login_error_no_password;
                break;
            case MISSING_USERNAME:
                messageResourceId = R.string.api_login_error_no_email;
                break;
            case NETWORK:
                messageResourceId = R.string.no_internet_dialog;
                break;
            case UNAUTHORIZED:
                messageResourceId = R.string.api_login_error_credentials;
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

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a showing dialog from outliving its window, for example when a
        // clearing navigation destroys this activity while the spinner is up.
        if(loginDialog != null && loginDialog.isShowing()){
            loginDialog.dismiss();
        }
        super.onDestroy();
    }

    private void checkForInternetConnection(){
        // Panel is visible exactly when NetworkHelper reports no network.
        if(!NetworkHelper.isNetworkAvailable(getApplicationContext())) {
            mNoInternetLayout.setVisibility(View.VISIBLE);
        } else {
            mNoInternetLayout.setVisibility(View.GONE);
        }
    }

    @Subscribe
    public void getNetworkChangePayload(NetworkChangePayload payload){
        checkForInternetConnection();
    }

    /**
     * Computes the new user's initial goal off the main thread and then closes the login spinner.
     */
    private class RAInitUser extends AsyncTask<User, Void, Void> {

        @Override
        protected Void doInBackground(User... sUser) {

            User user = sUser[0];
            // initUser returns the score used as the initial goal; the backup runs after it so the
            // stored copy includes this user.
            double userScore = JaybirdApplication.getTorteVan().initUser(user);
            JaybirdApplication.backupTorteVan();

            user.setInitialGoal(userScore);
            // A second save, after the one in getCurrentUserFromAPI, so that the device copy also
            // holds the goal.
            user.saveUserToDevice(UserLoginActivity.this);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if(loginDialog != null && loginDialog.isShowing()){
                loginDialog.dismiss();
            }
        }
    }


}
