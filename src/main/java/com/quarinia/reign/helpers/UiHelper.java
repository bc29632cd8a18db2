/*
 * Static helpers that act on an activity's window. They restyle the platform action bar title,
 * either with a bold custom font or with today's date centered across the screen. They also hide
 * the soft keyboard and switch keep-screen-on. The title view is found by looking up the framework
 * id name "action_bar_title" at runtime, so those two methods rely on the platform action bar
 * layout containing that view.
 */
package com.quarinia.reign.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.quarinia.reign.R;
import com.quarinia.reign.view.fonts.JaybirdFonts;

import java.text.SimpleDateFormat;

import org.joda.time.DateTime;

public class UiHelper {
	private static final String ACTION_BAR_DATE_FORMAT = "MMMM dd, yyyy";

	public static void setActionBarFont(Activity activity) {
		int resID = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView actionBarTitle = (TextView) activity.findViewById(resID);

		Typeface headerFont = JaybirdFonts.getFont(activity, "lte50144.ttf");

		actionBarTitle.setTypeface(headerFont, Typeface.BOLD);
	}

	public static void setActionBarTitleAsDate(Activity activity) {
		int resID = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView actionBarTitle = (TextView) activity.findViewById(resID);
		actionBarTitle.setGravity(Gravity.CENTER);
		actionBarTitle.setTextSize(14);
		actionBarTitle.setTextColor(activity.getResources().getColor(R.color.text_black));

		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);

		// Making the title as wide as the display lets center gravity center the date on the
		// screen, not just within the text's own width.
		actionBarTitle.setWidth(size.x);

		//Get today and format into MMMM dd, yyyy format
		DateTime today = new DateTime();
		// The pattern gives the full month name, a two-digit day and a four-digit year in the
		// default locale, all upper-cased before display.
		SimpleDateFormat dateFormat = new SimpleDateFormat(ACTION_BAR_DATE_FORMAT);
		String todayString = dateFormat.format(today.toDate()).toUpperCase();

		activity.getActionBar().setTitle(todayString);
	}

	public static void hideKeyboard(Activity activity) {
		InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

		// check if no view has focus:
		View view = activity.getCurrentFocus();
		// With nothing focused there is no window token to hide the keyboard from, so the method
		// does nothing.
		if (view == null) {
			return;
		}

		IBinder binder = view.getWindowToken();
		// HIDE_NOT_ALWAYS leaves the keyboard up if it was shown with SHOW_FORCED.
		inputManager.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public static void keepScreenOn(final Activity activity, final boolean screenOn) {
		// A null activity is ignored. runOnUiThread lets callers on any thread change the window
		// flag, which must happen on the UI thread.
		if (activity != null)
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (screenOn)
						activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					else
						activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});
	}

}
