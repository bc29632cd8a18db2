/*
 * Keeps the user's server profile in step with the phone, through two independent operations whose
 * server results are only logged. checkForNewTimeZone runs on a background thread. It compares the
 * device's current UTC offset in minutes with the offset stored on the User. When they differ, it
 * saves the new offset locally and sends it with updateUser. registerPairedDeviceWithServer reads
 * the paired device address from the "bc_reign_lib_dat" preferences and stores it without colons
 * as the current user's pod MAC. It then saves the user locally and to the cloud and registers the
 * pod with addUserPod.
 */
package com.quarinia.reign.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.api.JaybirdAPIClient;
import com.quarinia.reign.api.callbacks.ReignCloudCallback;
import com.quarinia.reign.api.callbacks.ReignCloudUserInfoCallback;
import com.quarinia.reign.api.objects.ReignCloudUser;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.enums.APIErrorType;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class CloudHelper {

    private static final String TAG = CloudHelper.class.getSimpleName();

    public static void checkForNewTimeZone(final Context context, final User user) {
        // Runs on the thread pool, off the main thread, so the network check and request don't
        // queue behind other AsyncTasks on the default serial executor.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                if (NetworkHelper.isNetworkAvailable(context)) {
                    DateTimeZone dateTimeZone = DateTimeZone.getDefault();
                    Long instant = DateTime.now().getMillis();
                    // getOffset at the current instant includes daylight saving. For example,
                    // 19,800,000 ms ahead of UTC becomes 330 minutes.
                    int timeZoneOffsetMins = (int) TimeUnit.MILLISECONDS.toMinutes(dateTimeZone.getOffset(instant));
                    Log.d(TAG, String.format("Timezone -- user offset: %d device offset: %d", user.getTimeZoneOffset(), timeZoneOffsetMins));
                    // The local save and server update happen only when the offsets differ, so
                    // repeated calls with an unchanged zone send nothing.
                    if (user.getTimeZoneOffset() != timeZoneOffsetMins) {
                        user.setTimeZoneOffset(timeZoneOffsetMins);
                        user.saveUserToDevice(context);

                        JaybirdAPIClient apiClient = new JaybirdAPIClient(user);
                        // "self" is passed as the user id, and the server outcome is only logged.
                        apiClient.updateUser("self", user.getAuthToken(), user.toCloudUser(context), new ReignCloudUserInfoCallback() {
                            @Override
                            public void onGetUserError(APIErrorType apiErrorType) {
                                Log.d(TAG, "Timezone not updated at server");
                            }

                            @Override
                            public void onGetUserSuccess(ReignCloudUser cloudUser) {
                                Log.d(TAG, "Timezone updated at server");
                            }
                        });

                    }
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    public static  String registerPairedDeviceWithServer(Context con){
        SharedPreferences settings = con.getSharedPreferences("bc_reign_lib_dat", Context.MODE_PRIVATE);
        String pairedDevice = settings.getString("bc_reign_paired_device_address", "");//send to our server
        // Removing the colons turns a colon-separated address into one unbroken run of characters,
        // the form stored on the user and sent to the server.
        pairedDevice = pairedDevice.replace(":","");
        User user = JaybirdApplication.getCurrentUser();
        user.setPodMAC(pairedDevice);

        user.saveUserToDevice(con);
        user.saveUserToCloud(con);
        Log.d(TAG, "adding user pod: " + user.getPodMAC()+ " for user ID: " + user.getUserId());
        JaybirdAPIClient apiClient = new JaybirdAPIClient(user);
        // The numeric user id is sent as a string, together with the stripped pod address.
        apiClient.addUserPod(String.valueOf(user.getUserId()), user.getAuthToken(), user.getPodMAC(), new ReignCloudCallback() {

            @Override
            public void onError(APIErrorType apiErrorType) {

                Log.e(TAG, "addPod error - " + apiErrorType.name());

            }

            @Override
            public void onSuccess() {

                Log.d(TAG, "addPod success");

            }
        });
        // Returns the colon-free address as it is now stored on the user.
        return user.getPodMAC();
    }

}
