/*
 * Signs the user out by wiping local state and then sending them to the splash screen in a fresh
 * task. onCreate does this at once and sets no layout. The static logout method clears two
 * preference files, the data layer's user session, the user held by the application, the local
 * database, queued network operations and the Intercom session. Because logout takes any Context,
 * other code can run the same cleanup without starting this activity.
 */
package com.quarinia.reign.activity.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.activity.user.activities.UserSplashActivity;
import com.quarinia.reign.api.NetworkOperationsPreferencesManager;
import com.quarinia.reign.data.db.DataServiceLayer;
import com.quarinia.reign.data.db.ReignDbHelper;

import io.intercom.android.sdk.Intercom;

public class LogoutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logoutUser();
    }

    private void logoutUser() {
        // clear local user data
        logout(this);
        Intent intent = new Intent(getApplicationContext(), UserSplashActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity in the current task, so back
        // cannot return to screens of the signed-out user.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

    }

    public static void logout(Context c) {
        // commit writes synchronously, so both preference files are empty before the session and
        // database are torn down.
        c.getSharedPreferences("bc_reign_lib_dat", Context.MODE_PRIVATE)
                .edit().clear().commit();
        c.getSharedPreferences(
                "achievements_file", Context.MODE_PRIVATE).edit()
                .clear()
                .commit();
        DataServiceLayer.logOutUser(c);
        JaybirdApplication.setUser(null);
        JaybirdApplication.removeTorteVan();
        ReignDbHelper.getInstance(c.getApplicationContext()).deleteReignDatabase(c.getApplicationContext());
        NetworkOperationsPreferencesManager.get(c).clearAllNetworkOperations();
        Intercom.client().reset();
    }
}
