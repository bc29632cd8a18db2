/*
 * Signs a user in, logs out through the drawer and its confirmation dialog, and checks three
 * things. The device keeps the user record with an empty token, following on from the dashboard
 * ends on the splash, and so does a fresh launch.
 */
package com.quarinia.reign.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.quarinia.reign.R;
import com.quarinia.reign.Start;
import com.quarinia.reign.activity.user.activities.UserSplashActivity;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.data.db.DataServiceLayer;
import com.quarinia.reign.helpers.NavDrawerHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.quarinia.reign.account.AccountSteps.dashboard;
import static com.quarinia.reign.account.AccountSteps.idle;
import static com.quarinia.reign.account.AccountSteps.tapDrawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LogoutTest extends AccountTest {

    @Test
    public void logoutWipesTheDeviceAndReturnsToTheSplash() throws Exception {
        Activity dashboard = dashboard("gus@example.com");
        tapDrawer(dashboard, NavDrawerHelper.SELECTION_LOGOUT);
        // Tapping the drawer entry raises a confirmation dialog, whose message is checked before
        // confirming.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(dashboard.getString(R.string.logout_message),
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // follow waits for the activity that the logout started and follows on until no further
        // activity is started.
        Activity splash = Start.follow(dashboard);
        assertTrue(splash instanceof UserSplashActivity);
        User stored = DataServiceLayer.getCurrentUser(RuntimeEnvironment.getApplication());
        // The record is still stored; only its token has been emptied.
        assertEquals("", stored.getAuthToken());
        // The next start stays on the splash.
        assertTrue(Start.launch() instanceof UserSplashActivity);
    }
}
