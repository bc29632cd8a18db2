/*
 * Checks two runtime permissions, coarse location and external storage writing. When one is
 * missing on Android 6.0 or later, it shows an explanatory dialog, and dismissing that dialog
 * starts the system permission request. The answer comes back to the activity's
 * onRequestPermissionsResult with one of the request codes below, so a check returning false only
 * means a request is pending. The denied dialogs are built here but shown by the caller. Below
 * Android 6.0 every check reports the permission as held.
 */
package com.quarinia.reign.helpers;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import com.quarinia.reign.R;

public class PermissionRequestor {
	public static final String TAG = PermissionRequestor.class.getSimpleName();
	/**
	 * Request codes passed to requestPermissions; the activity's result callback receives them and
	 * uses them to tell which prompt the user answered.
	 */
	public static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
	public static final int PERMISSION_REQUEST_EXTERNAL_STORAGE = 2;

	/**
	 * Used for the permission checks, for building the dialogs and as the activity that receives
	 * the permission results.
	 */
	private Activity mActivity;

	public PermissionRequestor(Activity context) {
		mActivity = context;
	}

	@TargetApi(Build.VERSION_CODES.M)
	public boolean checkLocationPermission() {
		// Starts true so devices below Android 6.0, where permissions are granted at install time,
		// report the permission as held.
		boolean hasCoarseLocation = true;

		// Marshmallow permission checking
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (mActivity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle(mActivity.getString(R.string.permissions_coarse_location_title));
				builder.setMessage(R.string.permissions_coarse_location_message);
				builder.setPositiveButton(android.R.string.ok, null);

				// The request is made on dismiss rather than on the OK button. Tapping OK,
				// pressing back or tapping outside the dialog all lead to the system prompt.
				builder.setOnDismissListener((dialog) -> {
					mActivity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
				});
				builder.show();

				// The grant arrives later through the activity callback, so the caller cannot
				// learn the outcome here. Calling again before the user answers shows another
				// dialog.
				hasCoarseLocation = false;
			}
		}

		return hasCoarseLocation;
	}

	/*
	* Just a convenience function for checking whether app has a permission.
	* */

	@TargetApi(Build.VERSION_CODES.M)
	public boolean hasPermission(String permission) {
		boolean hasPermission = true;

		// Unlike the two check methods, this never shows a dialog or requests anything; it only
		// reports the current state.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
				hasPermission = false;
		}

		return hasPermission;
	}

	@TargetApi(Build.VERSION_CODES.M)
	public boolean checkExternalStoragePermission() {
		boolean hasWriteExternal = true;

		// Marshmallow permission checking
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Follows the same dialog-then-request flow as the location check, using the storage
			// permission and request code 2.
			if (mActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
					PackageManager.PERMISSION_GRANTED) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle(mActivity.getString(R.string.permissions_external_storage_title));
				builder.setMessage(R.string.permissions_external_storage_message);
				builder.setPositiveButton(android.R.string.ok, null);
				builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						mActivity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								PERMISSION_REQUEST_EXTERNAL_STORAGE);
					}
				});
				builder.show();

				hasWriteExternal = false;
			}
		}

		return hasWriteExternal;
	}

	/**
	 * Returned without being shown, so the caller decides when to display it, for example after
	 * the result callback reports a denial.
	 */
	public AlertDialog getLocationPermissionDeniedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(mActivity.getString(R.string.permissions_coarse_location_reject_title));
		builder.setMessage(mActivity.getString(R.string.permissions_coarse_location_reject_message));
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Nothing to do
			}
		});

		return builder.create();
	}

	/**
	 * Same as the location denied dialog, but with the storage texts.
	 */
	public AlertDialog getExternalStoragePermissionDeniedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(mActivity.getString(R.string.permissions_external_storage_reject_title));
		builder.setMessage(mActivity.getString(R.string.permissions_external_storage_reject_message));
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Nothing to do
			}
		});

		return builder.create();
	}
}
