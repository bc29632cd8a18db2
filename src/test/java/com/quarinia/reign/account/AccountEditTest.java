/*
 * From a signed-in user's dashboard, opens Settings through the drawer and edits three things in
 * turn, each on a screen reached from a preference: the profile, the account, and the activity
 * goal. After each screen saves and finishes itself, the test checks the result. It reads back
 * what the CloudServer holds, logs in with the new password, or reads the stored goal
 * recommendation. One settings activity is reused for all three edits, so each starts from the
 * state the previous one left.
 */
package com.quarinia.reign.account;

import android.app.Activity;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.R;
import com.quarinia.reign.activity.settings.SettingsActivity;
import com.quarinia.reign.activity.user.activities.UserCreationActivity;
import com.quarinia.reign.activity.user.activities.UserGoalActivity;
import com.quarinia.reign.activity.user.activities.UserProfileActivity;
import com.quarinia.reign.TestSupport;
import com.quarinia.reign.api.JaybirdAPIClient;
import com.quarinia.reign.api.callbacks.ReignCloudUserLoginCallback;
import com.quarinia.reign.api.objects.ReignCloudProfile;
import com.quarinia.reign.api.objects.ReignCloudUser;
import com.quarinia.reign.data.db.DataServiceLayer;
import com.quarinia.reign.enums.APIErrorType;
import com.quarinia.reign.helpers.NavDrawerHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import static com.quarinia.reign.account.AccountSteps.awaitFinish;
import static com.quarinia.reign.account.AccountSteps.cloudUser;
import static com.quarinia.reign.account.AccountSteps.dashboard;
import static com.quarinia.reign.account.AccountSteps.tapDrawer;
import static com.quarinia.reign.account.AccountSteps.opened;
import static com.quarinia.reign.account.AccountSteps.pick;
import static com.quarinia.reign.account.AccountSteps.tapRight;
import static com.quarinia.reign.account.AccountSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Gets a fresh CloudServer for each test from AccountTest.
 */
public class AccountEditTest extends AccountTest {

    /** Taps the setting with this key and follows to the screen it opens. */
    private static Activity openSetting(Activity settings, String key) throws Exception {
        // Finds the preference in the fragment at fragment_container and calls its click listener
        // directly instead of tapping its row. opened then starts whatever activity the listener
        // launched.
        Preference preference = ((PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.fragment_container)).findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        return opened(settings);
    }

    @Test
    public void settingsEditTheProfileTheAccountAndTheGoal() throws Exception {
        Activity dashboard = dashboard("fay@example.com");
        tapDrawer(dashboard, NavDrawerHelper.SELECTION_SETTINGS);
        Activity settings = opened(dashboard);
        assertTrue(settings instanceof SettingsActivity);
        String token = JaybirdApplication.getCurrentUser().getAuthToken();

        Activity profile = openSetting(settings, "settings_profile");
        assertTrue(profile instanceof UserProfileActivity);
        profile.findViewById(R.id.tv_toggle_button_male).performClick();
        // The major-unit wheel gets 70 - 23 = 47, while the cloud is expected below to hold 70. So
        // in this test the wheel's value sits 23 below the weight it selects.
        pick(profile.findViewById(R.id.tv_weight), R.id.set_weight, new int[]{R.id.weight_major_unit}, 70 - 23);
        tapRight(profile, R.id.user_profile_button_bar);
        awaitFinish(profile);
        assertEquals(profile.getString(R.string.user_updated), ShadowToast.getTextOfLatestToast());
        // The cloud profile is read with the token taken before the edits.
        ReignCloudProfile cloudProfile = cloudUser(token).getProfile();
        assertEquals(ReignCloudProfile.Gender.M, cloudProfile.getGender());
        assertEquals(70, cloudProfile.getWeight(), 0.001);
        // The birthday set by signedInUser is not touched by this edit and comes back as a
        // year-month-day string.
        assertEquals("1990-05-17", cloudProfile.getBirthDate());

        Activity account = openSetting(settings, "settings_account_settings");
        assertTrue(account instanceof UserCreationActivity);
        type(account, R.id.user_create_last_name, "Sprinter");
        type(account, R.id.user_create_password, "newsecret9");
        type(account, R.id.user_create_password_confirm, "newsecret9");
        tapRight(account, R.id.user_creation_button_bar);
        awaitFinish(account);
        ReignCloudUser cloud = cloudUser(token);
        assertEquals("Sprinter", cloud.getLastName());
        final AtomicReference<Object> login = new AtomicReference<>();
        // The new password is checked by logging in with it directly through the client.
        new JaybirdAPIClient().loginUser("fay@example.com", "newsecret9", new ReignCloudUserLoginCallback() {
            public void onLoginSuccess(String accessToken, String refreshToken, int expiresIn) { login.set(accessToken); }
            public void onLoginError(APIErrorType error) { login.set(error); }
        });
        // A String means onLoginSuccess ran; an error would have set an APIErrorType.
        assertTrue(TestSupport.await(login) instanceof String);

        Activity goalScreen = openSetting(settings, "settings_change_activity_goal");
        assertTrue(goalScreen instanceof UserGoalActivity);
        goalScreen.findViewById(R.id.button_increase_goal).performClick();
        // Reads the goal as the screen shows it after one increase, so the check below does not
        // depend on the step size.
        int shown = Integer.parseInt(((TextView) goalScreen.findViewById(R.id.goal_points_suggestion)).getText().toString());
        tapRight(goalScreen, R.id.user_goal_button_bar);
        awaitFinish(goalScreen);
        // The dashboard's analysis made a recommendation: the edit goes there.
        assertEquals(shown, DataServiceLayer.loadLastActivityGoalRecommendation(goalScreen).getRecommendedActivityGoal());
    }
}
