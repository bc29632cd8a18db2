package com.quarinia.reign.account;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.quarinia.reign.R;
import com.quarinia.reign.Start;
import com.quarinia.reign.TestSupport;
import com.quarinia.reign.activity.dashboard.DashboardActivity;
import com.quarinia.reign.api.JaybirdAPIClient;
import com.quarinia.reign.api.callbacks.ReignCloudUserInfoCallback;
import com.quarinia.reign.api.objects.ReignCloudUser;
import com.quarinia.reign.enums.APIErrorType;

import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the account tests do on the screens: type, pick, tap a ButtonBar, ask the cloud. */
class AccountSteps {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen that a tap started at once, without waiting for background work. */
    static Activity opened(Activity from) throws ClassNotFoundException {
        idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        return Start.start(Class.forName(next.getComponent().getClassName()), next);
    }

    /** Runs the main looper until the screen closes itself, after the cloud answered. */
    static void awaitFinish(Activity activity) throws InterruptedException {
        for (int i = 0; i < 400 && !activity.isFinishing(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(activity.isFinishing());
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps the right button of the screen's ButtonBar. */
    static void tapRight(Activity activity, int buttonBar) {
        activity.findViewById(buttonBar).findViewById(R.id.button_bar_right_button).performClick();
        idle();
    }

    /** Taps the trigger, sets the dialog's pickers to the values, and taps its save button. */
    static void pick(View trigger, int saveButton, int[] pickers, int... values) {
        trigger.performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int i = 0; i < pickers.length; i++) {
            ((NumberPicker) dialog.findViewById(pickers[i])).setValue(values[i]);
        }
        dialog.findViewById(saveButton).performClick();
        idle();
    }

    /** A signed-in user starts the app and lands on the dashboard. */
    static Activity dashboard(String email) throws Exception {
        TestSupport.signedInUser(email, "secret123");
        Activity dashboard = Start.launch();
        assertTrue(dashboard instanceof DashboardActivity);
        return dashboard;
    }

    /** Taps the navigation drawer's item with this identifier. */
    static void tapDrawer(Activity activity, int identifier) {
        TestSupport.tapDrawer(activity, identifier);
        idle();
    }

    /** Taps the trigger and sets the date picker it opens (month 0-based, as the picker gives it). */
    static void pickDate(View trigger, int year, int month, int day) {
        trigger.performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The user as the stand-in cloud holds it, asked through the app's client. */
    static ReignCloudUser cloudUser(String token) throws InterruptedException {
        final AtomicReference<Object> answer = new AtomicReference<>();
        new JaybirdAPIClient().getUserInfo("self", token, new ReignCloudUserInfoCallback() {
            public void onGetUserSuccess(ReignCloudUser user) { answer.set(user); }
            public void onGetUserError(APIErrorType error) { answer.set(error); }
        });
        return (ReignCloudUser) TestSupport.await(answer);
    }
}
