/*
 * Builds diagnostic text: dumps of the current logcat buffer, plus blocks of user, device, build
 * and band details read from JaybirdApplication and BuildConfig. getLogglyData joins a message,
 * these blocks and a truncated logcat into one string. sendLogglyData passes that string to Timber
 * and logs a shorter fallback line if building it throws. Each logcat reader starts a logcat
 * process and frees its reader and streams through release in a finally block.
 */
package com.quarinia.reign.helpers;

import android.content.Context;
import android.os.Build;

import com.quarinia.reign.BuildConfig;
import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.api.objects.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import timber.log.Timber;

public class LogHelper {

    private final static String TAG = LogHelper.class.getSimpleName();

    /**
     * Character cap on the logcat part in getLogglyData. Because lines are stored newest first,
     * cutting the tail keeps the most recent lines.
     */
    public static final int MAX_LENGTH = 98304;

    /**
     * A failure to close the reader does not stop the process cleanup, and the process is
     * destroyed even if closing its streams throws.
     */
    private static void release(BufferedReader reader, Process process) {
        try {
            if (reader != null) reader.close();
        } catch (IOException ignored) {
        }
        if (process != null) {
            try {
                process.getOutputStream().close();
                process.getErrorStream().close();
            } catch (IOException ignored) {
            }
            process.destroy();
        }
    }

    public static String getFullLogcat() {
        String fullLog = "";
        Process process = null;
        BufferedReader bufferedReader = null;

        try {
            // The -d flag dumps the current buffer and exits, so the read loop ends at end of
            // stream; -v time puts a timestamp on each line.
            process = Runtime.getRuntime().exec("logcat -v time -d");
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            StringBuilder log = new StringBuilder();
            String line;

            while ((line = bufferedReader.readLine()) != null) {
                // Inserting each line at index 0 reverses the order, newest line first. fullLog is
                // assigned only after the loop finishes, so an IOException makes the method return
                // an empty string.
                log.insert(0, line + "\n");
            }

            fullLog = log.toString();

        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            release(bufferedReader, process);
        }

        return fullLog;
    }

    public static String getLogglyData(User user, String message) {
        String logcat = "";
        Process process = null;
        BufferedReader bufferedReader = null;

        try {
            process = Runtime.getRuntime().exec("logcat -v time -d");
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            StringBuilder log = new StringBuilder();
            String line;

            while ((line = bufferedReader.readLine()) != null) {
                // Percent signs are removed from each line before it is stored.
                line = line.replace("%","");
                log.insert(0, line + "\n");
            }
            logcat = log.toString();

        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            release(bufferedReader, process);
        }

        // User Information
        String userInfo = getUserInfoForLog(user);

        // Device Information
        String deviceInfo = getDeviceInfoForLog();

        // Band Information
        String bandInfo = getBandInfoForLog();

        // Example: a 100000-character dump is cut to its first 98304 characters. These are the
        // newest lines, so only the oldest are dropped.
        if (logcat.length() > MAX_LENGTH) {
            logcat = logcat.substring(0, MAX_LENGTH);
        }

        String fullData = message + "\n" + userInfo + "\n" + deviceInfo + "\n" + bandInfo + "\n" + logcat;

        return fullData;
    }

    public static String getUserInfoForLog(User user) {
        // Stays "UNKNOWN" when the user is null or when formatting the fields throws; the
        // exception is printed, not rethrown.
        String userInfo = "UNKNOWN";
        if (user != null) {
            try {
                userInfo = String.format("UserId: %d\nName: %s %s\nEmail: %s\n",
                        user.getUserId(),
                        user.getFirstName(),
                        user.getLastName(),
                        user.getEmail());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return userInfo;
    }

    public static String getBandInfoForLog() {
        String bandInfo;

        // Reads the two static fields as they are at call time; a null field prints as "null"
        // through %s.
        bandInfo = String.format("Band FW: %s\nLibrary: %s\n",
                JaybirdApplication.currentLocalFirmware, JaybirdApplication.currentLibaryVersion);

        return bandInfo;
    }

    public static String getDeviceInfoForLog() {
        String deviceInfo;

        String deviceInp = getDeviceName();
        String osVersion = android.os.Build.VERSION.RELEASE;
        String appVersion = BuildConfig.VERSION_NAME;
        String buildFlavor = BuildConfig.FLAVOR;
        String buildType = BuildConfig.BUILD_TYPE;
        int buildCode = BuildConfig.VERSION_CODE;

        deviceInfo = String.format("Device: %s\nOS Version: %s\nApp Version: %s\nApp Code: %d\nBuild Flavor: %s\nBuild Type: %s\n",
                deviceInp, osVersion, appVersion, buildCode, buildFlavor, buildType);

        return deviceInfo;
    }

    /**
     * Calls getTorteVan() twice, so it must return a non-null object at the time of the call.
     */
    public static String getTorteVanInfoForLog() {
        String readyInfo;

        readyInfo = String.format("RA Initialized: %s\n DB: %s",
                JaybirdApplication.getTorteVan().isUserInitialized(), JaybirdApplication.getTorteVan().getTorteVanDB());

        return readyInfo;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker. With manufacturer "Acme", a model of "Acme X1" is returned
        // as it is, while a model of "X1" becomes "Acme X1".
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * The context argument is not used. If building the full data throws, the fallback still logs
     * the user block, the message and the exception's message, so the report is not lost entirely.
     */
    public static void sendLogglyData(Context con, String message) {
        try {
            Timber.d(LogHelper.getLogglyData(JaybirdApplication.getCurrentUser(), message));
        } catch (Exception ex) {
            ex.printStackTrace();
            String userInfo = LogHelper.getUserInfoForLog(JaybirdApplication.getCurrentUser());
            Timber.d("Failed to log all data\nUser: %s\nMessage: %s\nException:%s\n", userInfo, message, ex.getMessage());
        }
    }

}
