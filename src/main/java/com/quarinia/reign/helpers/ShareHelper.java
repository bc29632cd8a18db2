/*
 * Prepares a share by capturing a view as a bitmap on the calling thread. A background task then
 * saves it as a JPEG in the app's external files directory while a non-cancelable progress dialog
 * is shown. Afterwards it either opens ShareActivity with the message or shows a toast if saving
 * failed. Separate static methods check for an active Twitter session and post a status through
 * the Twitter API client.
 */
package com.quarinia.reign.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.quarinia.reign.activity.ShareActivity;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.services.StatusesService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareHelper {
	private static final String TAG = ShareHelper.class.getSimpleName();

	/**
	 * The name is fixed, so each share overwrites the image from the previous one.
	 */
	public static final String SHARE_IMAGE_FILE_NAME = "shareimage.jpg";

	public static void share(Activity activity, View view, final String message) {
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle("Loading");
		progressDialog.setMessage("Preparing to share.");
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		progressDialog.show();
		// The capture runs before the task starts, so the background step only touches the bitmap
		// and never the view.
		final Bitmap bitmap = createBitmapFromView(view);

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			// Set in doInBackground and read in onPostExecute; AsyncTask runs these in that order
			// on different threads.
			private boolean failed;

			@Override
			protected Void doInBackground(Void... params) {
				File file = new File(activity.getExternalFilesDir(null), "/" + SHARE_IMAGE_FILE_NAME);

				try {
					FileOutputStream out = new FileOutputStream(file);
					// compress returns false when it cannot encode the image. Quality 90 of 100
					// trades file size for detail.
					if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
						failed = true;
					}
					out.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					failed = true;
				} catch (IOException e) {
					e.printStackTrace();
					failed = true;
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void param) {
				// The dialog is dismissed before either branch so it never stays up after a
				// failure.
				progressDialog.dismiss();

				if (failed) {
					Toast.makeText(activity, "Could not prepare the image to share.", Toast.LENGTH_SHORT).show();
					return;
				}

				// Only the message travels in the intent; the image stays in the saved file.
				Intent intent = new Intent(activity, ShareActivity.class);
				intent.putExtra("share_message", message);
				activity.startActivity(intent);
			}
		};

		task.execute();
	}

	private static Bitmap createBitmapFromView(View v) {
		v.setDrawingCacheEnabled(true);
		// JPEG has no alpha channel, so transparent parts of the view are drawn on white instead.
		v.setDrawingCacheBackgroundColor(Color.WHITE);
		// The bitmap is made before the cache is turned off, because turning it off discards the
		// cached drawing.
		Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache());
		v.setDrawingCacheEnabled(false);
		return bitmap;
	}

	// Twitter Dependent Functions 
	public static boolean isLoggedIntoTwitter() {
		return TwitterCore.getInstance().getSessionManager().getActiveSession() != null;
	}

	public static void shareOnTwitter(String message, Callback<Tweet> callback) {
		TwitterApiClient twitterApiClient = TwitterCore.getInstance().getApiClient();
		StatusesService statusesService = twitterApiClient.getStatusesService();
		// The post runs asynchronously; the callback receives either the posted Tweet or the
		// failure.
		statusesService.update(message, 0L, false, -500.0, -500.0, "", false, false, "", callback);
	}
}
