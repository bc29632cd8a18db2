/*
 * Migrates stored data from the previously installed version off the main thread, then opens
 * UserSplashActivity as the root of a new task. The background task loads the current user into
 * mUser, runs upgrade(), and then retries any pending user update. upgrade() reads the stored
 * version code, rewrites tokens when it is 0, re-runs analysis when it is below 50, and finally
 * stores the current code. Server updates mark and unmark a pending flag in
 * NetworkOperationsPreferencesManager, so a failed update is repeated by a later
 * performOutstandingNetworkOperations.
 */
package com.quarinia.reign.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.quarinia.reign.BuildConfig;
import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.R;
import com.quarinia.reign.activity.user.activities.UserSplashActivity;
import com.quarinia.reign.api.JaybirdAPIClient;
import com.quarinia.reign.api.NetworkOperationsPreferencesManager;
import com.quarinia.reign.api.NetworkOperationsType;
import com.quarinia.reign.api.callbacks.ReignCloudUserInfoCallback;
import com.quarinia.reign.api.objects.ReignCloudUser;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.data.analysis.DataAnalyzer;
import com.quarinia.reign.enums.APIErrorType;

import org.joda.time.DateTime;

public class UpgradeActivity extends AppCompatActivity {
  public static final String TAG = UpgradeActivity.class.getSimpleName();
  private Class<?> nextActivity = UserSplashActivity.class;
  /**
   * Set on the background thread in doInBackground. upgrade and both server callbacks read and
   * change it.
   */
  private User mUser;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_upgrade);

    UpgradeAsyncTask executor = new UpgradeAsyncTask();
    executor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Migrates stored user data and calculations from the previously installed app version.
   */
  private void upgrade() {
    int previousVersion = JaybirdApplication.getAppVersion();

    // A stored version of 0 is the only case that takes the token rewrite, and only when the
    // user's auth token is non-empty and contains a dot.
    if (previousVersion == 0 && mUser != null && mUser.getAuthToken() != null
        && mUser.getAuthToken().length() > 0 && mUser.getAuthToken().contains(".")) {
      mUser.toLog("before upgrading");
      // keep only the part of the token before the first '.'
      String[] parts = mUser.getAuthToken().split("\\.");
      // split drops trailing empty strings. For "abc.def", parts is ["abc","def"], so both tokens
      // become "abc". For ".", parts is empty, so the refresh token takes the whole auth token.
      if (parts.length > 0) {
        mUser.setAuthToken(parts[0]);
        mUser.setRefreshToken(parts[0]);
      } else {
        mUser.setRefreshToken(mUser.getAuthToken());
      }
      // The new expiration is fourteen days from now, in epoch milliseconds.
      mUser.setTokenExpiration(DateTime.now().plusDays(14).getMillis());
      // Saved before the server call, so the device keeps the rewritten tokens even if that call
      // fails.
      mUser.saveUserToDevice(getApplicationContext());
      mUser.toLog("after upgrading");

      updateUserOnServer();
    }

    // Versions before 50: clear the stored values and re-run the analysis of all sessions.
    if (previousVersion < 50) {
      DataAnalyzer analyzer = new DataAnalyzer(getApplicationContext());
      analyzer.clearStoredCalculations();
      analyzer.analyze();
      Log.d(TAG, "Cleared stored calculations and re-analyzed.  Prev version was: " + previousVersion);
    }

    // Written last, so both checks above read the old value. A later launch reads this code
    // instead.
    JaybirdApplication.setAppVersion(BuildConfig.VERSION_CODE);
  }

  /**
   * Send the local user to the server.
   */
  private void updateUserOnServer() {
    mUser.toLog("local user before updateUserOnServer");
    new JaybirdAPIClient(mUser).updateUser
        ("self", mUser.getAuthToken(), mUser.toCloudUser(getApplicationContext()),
            new ReignCloudUserInfoCallback() {
              @Override
              public void onGetUserError(APIErrorType errorType) {
                // If there's an error, record an outstanding operation to update
                // the user on the server so it can be retried later.
                NetworkOperationsPreferencesManager prefs =
                    NetworkOperationsPreferencesManager.get(getApplicationContext());
                prefs.addOutstandingNetworkOperation
                    (NetworkOperationsType.UPDATE_USER_ON_SERVER);
              }

              @Override
              public void onGetUserSuccess(ReignCloudUser userFromCloud) {
                NetworkOperationsPreferencesManager prefs =
                    NetworkOperationsPreferencesManager.get(getApplicationContext());
                // Success clears the pending flag, so performOutstandingNetworkOperations will not
                // resend the update.
                prefs.removeOutstandingNetworkOperation
                    (NetworkOperationsType.UPDATE_USER_ON_SERVER);
                Log.d(TAG, "updateUserOnServer user from cloud: " + userFromCloud.toString());
                // The server's id replaces the local one and is persisted straight away.
                mUser.setUserId(userFromCloud.getId());
                mUser.saveUserToDevice(getApplicationContext());
                mUser.toLog("local user after updateUserOnServer");
              }
            });
  }

  /**
   * If there are any outstanding operations, perform them.
   */
  private void performOutstandingNetworkOperations() {
    NetworkOperationsPreferencesManager prefs =
        NetworkOperationsPreferencesManager.get(this);

    // Only the user update is checked for. Other operation types are not handled here.
    if (prefs.hasOutstandingNetworkOperation(NetworkOperationsType.UPDATE_USER_ON_SERVER)) {
      updateUserOnServer();
    }
  }

  /**
   * Run the upgrade in the background, then start the next activity.
   */
  class UpgradeAsyncTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
      // Must come before upgrade(), which reads mUser for the token rewrite and the server call.
      mUser = JaybirdApplication.getCurrentUser();
      upgrade();
      performOutstandingNetworkOperations();
      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      super.onPostExecute(aVoid);

      Intent i = new Intent(getApplicationContext(), nextActivity);
      // CLEAR_TASK with NEW_TASK makes the next activity the only one in its task, so back does
      // not return here. The zero transition switches screens without animation.
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
          Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(i);
      overridePendingTransition(0, 0);
    }
  }

}
