/*
 * Drives the log-in screens end to end against a CloudServer for each test. It covers a returning
 * user whose tokens were cleared, a fresh account with no profile, the error dialogs for bad input
 * and lost connectivity, and the password reset checked by birthday. Each test reaches the log-in
 * screen from the launcher through the splash and types into it. It then either follows started
 * activities with Start.follow or polls for the alert dialog that comes after the progress dialog.
 * After each test the app's logout routine clears the stored user.
 */
package com.quarinia.reign.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.R;
import com.quarinia.reign.Start;
import com.quarinia.reign.TestSupport;
import com.quarinia.reign.activity.dashboard.DashboardActivity;
import com.quarinia.reign.activity.user.LogoutActivity;
import com.quarinia.reign.activity.user.activities.UserLoginActivity;
import com.quarinia.reign.activity.user.activities.UserLoginTroubleActivity;
import com.quarinia.reign.activity.user.activities.UserSetUpActivity;
import com.quarinia.reign.api.JaybirdAPIClient;
import com.quarinia.reign.api.callbacks.ReignCloudUserCreatedCallback;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.data.db.DataServiceLayer;
import com.quarinia.reign.enums.APIErrorType;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicReference;

import static com.quarinia.reign.account.AccountSteps.idle;
import static com.quarinia.reign.account.AccountSteps.opened;
import static com.quarinia.reign.account.AccountSteps.pickDate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AccountTest {

    @After
    public void wipeDevice() {
        // The app keeps its user and database in static fields, which outlive a test's
        // application: the app's own logout wipes them for the next test.
        LogoutActivity.logout(RuntimeEnvironment.getApplication());
    }

    /** From the launcher to the splash, then Log in. */
    private Activity openLogin() throws Exception {
        Activity splash = Start.launch();
        splash.findViewById(R.id.button_user_login).performClick();
        // opened does not wait for background work: it starts the login activity as soon as the
        // tap has queued it.
        Activity login = opened(splash);
        assertTrue(login instanceof UserLoginActivity);
        return login;
    }

    private static void type(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.et_user_email)).setText(email);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        // The answer arrives asynchronously, so callers wait either by following activities or by
        // polling for a dialog.
        login.findViewById(R.id.button_user_login).performClick();
    }

    private Activity logIn(Activity login, String email, String password) throws Exception {
        type(login, email, password);
        // follow sleeps and idles until the login screen starts another activity and keeps
        // following from there, so the result is where the flow finally rests.
        return Start.follow(login);
    }

    /** Types and taps Log in; returns the error the screen then shows. */
    private String showError(Activity login, String email, String password) throws Exception {
        // Resetting first drops dialogs from earlier steps, so the wait below sees only dialogs
        // raised by this tap.
        ShadowAlertDialog.reset();
        type(login, email, password);
        return awaitDialogMessage();
    }

    /**
     * Polls up to 400 times at 25 ms while there is no alert dialog or the latest one is still the
     * ProgressDialog. It returns null if no other dialog appears in time, and an assertEquals
     * against a string then fails.
     */
    private static String awaitDialogMessage() throws InterruptedException {
        // The progress dialog is an AlertDialog too: wait for the one after it.
        for (int i = 0; i < 400 && (ShadowAlertDialog.getLatestAlertDialog() == null
                || ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); i++) {
            Thread.sleep(25);
            idle();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void returningUserGoesToTheDashboard() throws Exception {
        // signedInUser creates the account on the cloud and stores it on the device before it is
        // signed out here.
        User user = TestSupport.signedInUser("ada@example.com", "secret123");
        // Signed out by the dashboard: tokens gone, the local record stays.
        user.setAuthToken("");
        user.setRefreshToken("");
        // Saving with empty tokens and clearing the application's user leaves the device holding
        // the record but no session.
        DataServiceLayer.saveUser(RuntimeEnvironment.getApplication(), user);
        JaybirdApplication.setUser(null);

        Activity next = logIn(openLogin(), "ada@example.com", "secret123");

        assertTrue(next instanceof DashboardActivity);
        User stored = DataServiceLayer.getCurrentUser(RuntimeEnvironment.getApplication());
        // Logging in again must renew the stored session: the new access token is non-empty and
        // its expiry lies in the future.
        assertTrue(stored.getAuthToken().length() > 0);
        assertTrue(stored.getTokenExpiration() > System.currentTimeMillis());
    }

    @Test
    public void newDeviceWithoutProfileStartsTheSetUpWizard() throws Exception {
        Activity login = openLogin();
        final AtomicReference<Object> created = new AtomicReference<>();
        // The account exists only on the cloud. Nothing is saved on the device, and no profile is
        // sent, unlike in signedInUser.
        new JaybirdAPIClient().createUser("bo@example.com", "secret123", "Bo", "Walker", new ReignCloudUserCreatedCallback() {
            public void onUserCreatedSuccess() { created.set(Boolean.TRUE); }
            public void onUserCreatedError(APIErrorType error) { created.set(error); }
        });
        // Comparing with TRUE makes sure sign-up succeeded rather than setting an APIErrorType.
        assertEquals(Boolean.TRUE, TestSupport.await(created));

        Activity next = logIn(login, "bo@example.com", "secret123");

        // Without a cloud profile the flow ends in the set-up wizard, yet the user is already
        // stored with a cloud id, the email, and set-up not complete.
        assertTrue(next instanceof UserSetUpActivity);
        User stored = DataServiceLayer.getCurrentUser(RuntimeEnvironment.getApplication());
        assertTrue(stored.getUserId() > 0);
        assertEquals("bo@example.com", stored.getEmail());
        assertFalse(stored.isSetupComplete());
    }

    @Test
    public void loginErrorsShowTheirMessages() throws Exception {
        Activity login = openLogin();

        // Three cases: an empty email, an empty password, and a wrong password checked by the
        // cloud. Each returns the message of the dialog raised by that tap.
        assertEquals(login.getString(R.string.api_login_error_no_email), showError(login, "", "secret123"));
        assertEquals(login.getString(R.string.api_login_error_no_password), showError(login, "cy@example.com", ""));
        assertEquals(login.getString(R.string.api_login_error_credentials), showError(login, "cy@example.com", "wrong-pass"));

        // The connection drops: Android's broadcast shows the banner, and a log in says why it can't
        ConnectivityManager connectivity = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network the device reads as offline. The broadcast and the idle let
        // the screen's receiver react before the banner is checked.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        login.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_no_internet_layout).getVisibility());
        // With the connection gone, even correct credentials get the no-internet message.
        assertEquals(login.getString(R.string.no_internet_dialog), showError(login, "cy@example.com", "secret123"));
    }

    @Test
    public void passwordResetNeedsTheBirthdayOnRecord() throws Exception {
        Activity login = openLogin();
        // The account is registered after the screen is open, and signedInUser records the
        // birthday 1990-05-17.
        TestSupport.signedInUser("di@example.com", "secret123");
        login.findViewById(R.id.button_login_trouble).performClick();
        Activity trouble = opened(login);
        assertTrue(trouble instanceof UserLoginTroubleActivity);
        ((EditText) trouble.findViewById(R.id.et_user_email)).setText("di@example.com");

        // The month is 0-based, so 4 is May. The 18th differs from the record and is refused; the
        // 17th matches and succeeds.
        assertEquals(trouble.getString(R.string.text_login_trouble_bad_data_message), submitReset(trouble, 1990, 4, 18));
        assertEquals(trouble.getString(R.string.text_login_trouble_success_message), submitReset(trouble, 1990, 4, 17));
        // Confirming the success dialog must close the trouble screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(trouble.isFinishing());
    }

    /** Picks the birthday (month 0-based), submits, returns the answer shown. */
    private String submitReset(Activity trouble, int year, int month, int day) throws Exception {
        // The date is set through the picker dialog. The dialog record is reset after picking, so
        // the DatePickerDialog, itself an AlertDialog, is not taken for the answer.
        pickDate(trouble.findViewById(R.id.et_birthday), year, month, day);
        ShadowAlertDialog.reset();
        trouble.findViewById(R.id.button_submit).performClick();
        return awaitDialogMessage();
    }
}
