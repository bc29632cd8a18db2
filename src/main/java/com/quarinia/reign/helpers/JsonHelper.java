package com.quarinia.reign.helpers;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class JsonHelper {

    private static final String TAG = JsonHelper.class.getSimpleName();

    /**
     * Reads a file packed with the app (e.g. "res/raw/x.json") through the class loader.
     *
     * @return its text, or "" when the file is not there or can't be read
     */
    public static String readJsonFile(String path) {
        InputStream in = JsonHelper.class.getClassLoader().getResourceAsStream(path);
        if (in == null) {
            Log.w(TAG, "File not found: " + path);
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "Could not read " + path, e);
            return "";
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                Log.e(TAG, "Could not close " + path, e);
            }
        }
    }
}
