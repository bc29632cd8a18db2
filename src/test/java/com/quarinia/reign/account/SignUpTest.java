package com.quarinia.reign.account;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.R;
import com.quarinia.reign.Start;
import com.quarinia.reign.TestSupport;
import com.quarinia.reign.activity.dashboard.DashboardActivity;
import com.quarinia.reign.activity.settings.ChargeReignActivity;
import com.quarinia.reign.activity.settings.PairingActivity;
import com.quarinia.reign.activity.user.activities.UserCreationActivity;
import com.quarinia.reign.activity.user.activities.UserSetUpActivity;
import com.quarinia.reign.api.objects.ReignCloudProfile;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.data.db.DataServiceLayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static com.quarinia.reign.account.AccountSteps.cloudUser;
import static com.quarinia.reign.account.AccountSteps.idle;
import static com.quarinia.reign.account.AccountSteps.opened;
import static com.quarinia.reign.account.AccountSteps.pick;
import static com.quarinia.reign.account.AccountSteps.pickDate;
import static com.quarinia.reign.account.AccountSteps.tapRight;
import static com.quarinia.reign.account.AccountSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SignUpTest extends AccountTest {

    @Test
    public void joinChecksTheFormThenSignsUpAndSetsUpTheProfile() throws Exception {
        Activity splash = Start.launch();
        splash.findViewById(R.id.button_user_join).performClick();
        // The activity that opened takes from the splash is used as the next screen, and the type
        // check stops the test at once if the flow went elsewhere.
        Activity charge = opened(splash);
        assertTrue(charge instanceof ChargeReignActivity);
        charge.findViewById(R.id.charge_next_button).performClick();
        Activity join = opened(charge);
        assertTrue(join instanceof UserCreationActivity);

        type(join, R.id.user_create_first_name, "Eve");
        type(join, R.id.user_create_last_name, "Swimmer");
        type(join, R.id.user_create_email, "eve@example");
        type(join, R.id.user_create_password, "longenough");
        type(join, R.id.user_create_password_confirm, "longenough");
        // The create button is looked up inside the bar's view because its id is the bar's generic
        // right button; the same view is clicked for every attempt below.
        View create = join.findViewById(R.id.user_creation_button_bar).findViewById(R.id.button_bar_right_button);
        create.performClick();
        idle();
        // The address eve@example is refused, and the error text is set on the email field itself
        // rather than shown elsewhere.
        assertEquals(join.getString(R.string.error_signup_email),
                ((EditText) join.findViewById(R.id.user_create_email)).getError().toString());

        // Each attempt fixes the error just seen and breaks the next rule: the address is now
        // valid, but the 5-letter password fails the length check that the 10-letter longenough
        // passes.
        type(join, R.id.user_create_email, "eve@example.com");
        type(join, R.id.user_create_password, "short");
        create.performClick();
        assertEquals(join.getString(R.string.error_signup_pw_length),
                ((EditText) join.findViewById(R.id.user_create_password)).getError().toString());
        // The length now passes, but longenough! differs from the confirmation, so the error moves
        // to the confirm field.
        type(join, R.id.user_create_password, "longenough!");
        create.performClick();
        assertEquals(join.getString(R.string.error_signup_pw_match),
                ((EditText) join.findViewById(R.id.user_create_password_confirm)).getError().toString());

        type(join, R.id.user_create_password, "longenough");
        create.performClick();
        Activity setUp = Start.follow(join);
        assertTrue(setUp instanceof UserSetUpActivity);
        // The user is read back from the database to show that sign-up stored a positive id and
        // the address entered.
        User user = DataServiceLayer.getCurrentUser(RuntimeEnvironment.getApplication());
        assertTrue(user.getUserId() > 0);
        assertEquals("eve@example.com", user.getEmail());
        // Epoch milliseconds, so the dashboard does not refresh the new token at once.
        assertTrue(user.getTokenExpiration() > System.currentTimeMillis());

        // Page 1: birthday, gender, units, height, weight.
        pickDate(setUp.findViewById(R.id.tv_birthday), 1985, 2, 7);
        setUp.findViewById(R.id.tv_toggle_button_female).performClick();
        // A picker's index is the wanted value minus its first entry: 168 - 122 = 46 selects 168,
        // which the cloud later holds as 1.68, and 60 - 23 = 37 selects 60.
        pick(setUp.findViewById(R.id.tv_height), R.id.set_height, new int[]{R.id.height_major_unit}, 168 - 122);
        pick(setUp.findViewById(R.id.tv_weight), R.id.set_weight, new int[]{R.id.weight_major_unit}, 60 - 23);
        tapRight(setUp, R.id.setup_button_bar);

        // Page 2: how often she swims and runs.
        pick(setUp.findViewById(R.id.view_activity_swimming).findViewById(R.id.root), R.id.generic_save_button,
                new int[]{R.id.generic_picker}, 3);
        // Swimming at index 3 comes back from the cloud as 5+ and running at index 1 as 1-2;
        // walking is never picked and stays 0.
        pick(setUp.findViewById(R.id.view_activity_running).findViewById(R.id.root), R.id.generic_save_button,
                new int[]{R.id.generic_picker}, 1);
        tapRight(setUp, R.id.setup_button_bar);

        // Page 3: workouts, bedtime, sleep.
        pick(setUp.findViewById(R.id.tv_button_workout_days), R.id.generic_save_button, new int[]{R.id.generic_picker}, 1);
        pick(setUp.findViewById(R.id.tv_button_workout_intensity), R.id.generic_save_button, new int[]{R.id.generic_picker}, 2);
        // Duration index 3 comes back as 60-90, the same index that WorkoutLengthTest maps to
        // SixtyToNinety.
        pick(setUp.findViewById(R.id.tv_button_workout_duration), R.id.generic_save_button, new int[]{R.id.generic_picker}, 3);
        setUp.findViewById(R.id.tv_button_bed_time).performClick();
        idle();
        // Bedtime uses the platform TimePickerDialog, fetched as the latest dialog once the click
        // has been idled; the time only counts after the positive button is pressed.
        TimePickerDialog bedtime = (TimePickerDialog) ShadowDialog.getLatestDialog();
        bedtime.updateTime(22, 30);
        bedtime.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Hours index 7 and minutes index 6 come back as 7 h 30 min, so the minutes index is not
        // itself the number of minutes.
        pick(setUp.findViewById(R.id.tv_button_sleep), R.id.time_duration_save_button,
                new int[]{R.id.time_duration_hours_picker, R.id.time_duration_min_picker}, 7, 6);
        tapRight(setUp, R.id.setup_button_bar);

        // Page 4: the suggested goal, raised once.
        TextView goal = (TextView) setUp.findViewById(R.id.goal_points_suggestion);
        assertTrue(Integer.parseInt(goal.getText().toString()) > 0);
        setUp.findViewById(R.id.button_increase_goal).performClick();
        tapRight(setUp, R.id.setup_button_bar);
        Activity pairing = Start.follow(setUp);
        assertTrue(pairing instanceof PairingActivity);
        // The label is read after the increase, so matching the rounded initial goal shows that
        // the raised figure is the one saved.
        assertEquals(goal.getText().toString(), String.valueOf(Math.round(JaybirdApplication.getCurrentUser().getInitialGoal())));

        ReignCloudProfile profile = cloudUser(JaybirdApplication.getCurrentUser().getAuthToken()).getProfile();
        // pickDate takes its month counted from zero, so 1985, 2, 7 is stored as 1985-03-07.
        assertEquals("1985-03-07", profile.getBirthDate());
        assertEquals(ReignCloudProfile.Gender.F, profile.getGender());
        assertEquals(1.68, profile.getHeight(), 0.001);
        assertEquals(60, profile.getWeight(), 0.001);
        assertEquals(ReignCloudProfile.DistanceUnit.KM, profile.getDistanceUnit());
        assertEquals("5+", profile.getSwimPerWeek());
        assertEquals("1-2", profile.getRunPerWeek());
        assertEquals("0", profile.getWalkPerWeek());
        assertEquals("3-4", profile.getAverageExercisePerWeek());
        assertEquals("60-90", profile.getAverageExerciseTime());
        // Bedtime is held as seconds after midnight: 22 * 3600 + 30 * 60 = 81000 for 22:30.
        assertEquals(22 * 3600 + 30 * 60, profile.getAverageBedtime());
        assertEquals(7 * 3600 + 30 * 60, profile.getOptimalSleep());

        // Pairing can wait: the fit instructions, then the dashboard.
        pairing.findViewById(R.id.pair_button_bar).findViewById(R.id.button_bar_left_button).performClick();
        // The left button skips pairing; the fit screen is identified by its title, and its next
        // button leads to the dashboard.
        Activity fit = opened(pairing);
        assertEquals(fit.getString(R.string.setup_reign_fit_title),
                ((TextView) fit.findViewById(R.id.setup_reign_text_title)).getText().toString());
        fit.findViewById(R.id.setup_reign_next).performClick();
        assertTrue(opened(fit) instanceof DashboardActivity);
    }

    /** Turning the screen keeps the set-up's pages working, and a picker open on page 2 comes back. */
    @Test
    public void setUpSurvivesTurningTheScreen() throws Exception {
        // A stored signed-in user lets the set-up screen be built directly, without going through
        // the join screens.
        TestSupport.signedInUser("turn@example.com", "secret123");
        ActivityController<UserSetUpActivity> controller = Robolectric.buildActivity(UserSetUpActivity.class).setup();
        // Recreating before any input means page 1 is filled in on the new instance, which shows
        // the pages still work after a turn.
        controller.recreate();
        Activity setUp = controller.get();
        pickDate(setUp.findViewById(R.id.tv_birthday), 1985, 2, 7);
        setUp.findViewById(R.id.tv_toggle_button_female).performClick();
        pick(setUp.findViewById(R.id.tv_height), R.id.set_height, new int[]{R.id.height_major_unit}, 168 - 122);
        pick(setUp.findViewById(R.id.tv_weight), R.id.set_weight, new int[]{R.id.weight_major_unit}, 60 - 23);
        tapRight(setUp, R.id.setup_button_bar);

        // Idling after the click lets the walking picker show, so the second recreate happens
        // while it is open.
        setUp.findViewById(R.id.view_activity_walking).findViewById(R.id.root).performClick();
        idle();
        controller.recreate();
        idle();
        // The latest dialog must be showing and must hold the generic picker after recreation,
        // which means the picker came back with the new instance.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.generic_picker) != null);
    }
}
