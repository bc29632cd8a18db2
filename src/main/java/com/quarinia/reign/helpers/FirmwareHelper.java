package com.quarinia.reign.helpers;

import android.content.Context;
import android.util.Log;

import com.quarinia.reign.JaybirdApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class FirmwareHelper {
	
	private static final String TAG = FirmwareHelper.class.getSimpleName();

	/**
	 * The downloaded flag is cleared first and set again only after all three parts are stored. It
	 * stays false when the network is down, the URL is empty or the fetch fails.
	 */
	public static void getLatestAvailableFwVersion(final Context con) {
		
		// Reset state on fw download to latest available fw version from server
		JaybirdApplication.latestAvailableFirmwareDownloaded = false;
		if (NetworkHelper.isNetworkAvailable(con)) {
			new Thread(new Runnable() {
			
			@Override
			public void run() {

				// Background priority keeps the fetch from competing with the UI thread.
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				BufferedReader in = null;
				String fwVersion;
				
				try {
			    	if(JaybirdApplication.fwVersionURL.length() > 0) {
			    		URL obj = new URL(JaybirdApplication.fwVersionURL);
			    		URLConnection connection = obj.openConnection();
			    		in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			    		fwVersion = in.readLine();
			    		if (fwVersion == null) {
			    			Log.d(TAG, "Empty FW version response");
			    			return;
			    		}
			    		Log.d(TAG, "Retrieved latest available FW version : " + fwVersion);
			    		// The first response line must hold at least three dot-separated integers;
			    		// only the first three are stored.
			    		String versionSegments[] = fwVersion.split("\\.");
			    		if (versionSegments.length < 3) {
			    			Log.d(TAG, "Malformed FW version : " + fwVersion);
			    			return;
			    		}
			    		
			    		// As soon as you can start processing, acquire a lock
			    		synchronized (JaybirdApplication.latestAvailableFirmware) {
			    			// Then process and do the updates while inside the synchronized block.
			    			for(int i = 0;i < 3; i++){
			    				JaybirdApplication.latestAvailableFirmware[i]=Integer.parseInt(versionSegments[i]);
			    			}

			    			// Also reset the state variable to indicate that we're done updating
			    			// underlying storage variables
			    			JaybirdApplication.latestAvailableFirmwareDownloaded = true;
			    		}
			    		// End processing
			    		
			    	} else {
			    		Log.d(TAG, "fwVersionURL not available");
			    	}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

				return;
		}
			}).start();
		}
		return;
	}

}
