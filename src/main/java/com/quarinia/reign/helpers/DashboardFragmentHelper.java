package com.quarinia.reign.helpers;

import android.app.Activity;
import android.content.res.TypedArray;
import android.view.View;

/**
 * Provide logic and helper methods for the dashboard fragments
 */
public class DashboardFragmentHelper {

	/**
	 * Adds to the existing top padding, so repeated calls stack.
	 */
	public static void addTopPadding(Activity con, View v){
		// Styled attributes must be recycled after reading; a missing actionBarSize reads as 0.
		final TypedArray styledAttributes = con.getTheme().obtainStyledAttributes(
			    new int[] { android.R.attr.actionBarSize });
		float actionBarSize = styledAttributes.getDimension(0, 0);
		// Push the content down by twice the action bar height
		v.setPadding(v.getPaddingLeft(),(int)(2*actionBarSize) + v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
		styledAttributes.recycle();
	}

	/**
	 * Replaces all four paddings. The 215 is in raw pixels.
	 */
	public static void addTopPaddingForGoZoneRing(Activity con, View v){
		final TypedArray styledAttributes = con.getTheme().obtainStyledAttributes(
				new int[] { android.R.attr.actionBarSize });
		float actionBarSize = styledAttributes.getDimension(0, 0);
		// Push the content down below the action bar plus a fixed offset
		v.setPadding(0,(int)(actionBarSize)+215, 0, 0);
		styledAttributes.recycle();
	}

	/**
	 * Snaps a percentage to the nearest quarter: 12 → 0, 13 → 25, 88 → 100. Inputs are ints, so
	 * the .5 bounds never tie, and anything above 87 reaches the else branch.
	 */
	public static int syncProgressToChunk(int lastProgress) {
		if (lastProgress >= 0 && lastProgress < 12.5) {
			return 0;
		} else if (lastProgress > 12.5 && lastProgress <= 37.5) {
			return 25;
		} else if (lastProgress > 37.5 && lastProgress <= 62.5) {
			return 50;
		} else if (lastProgress > 62.5 && lastProgress <= 87.5) {
			return 75;
		} else {
			return 100;
		}
	}
}
