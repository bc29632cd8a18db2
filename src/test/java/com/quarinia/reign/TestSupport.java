package com.quarinia.reign;

import android.content.Context;
import android.os.Looper;

import com.quarinia.reign.api.JaybirdAPIClient;
import com.quarinia.reign.api.callbacks.ReignCloudUserCreatedCallback;
import com.quarinia.reign.api.callbacks.ReignCloudUserInfoCallback;
import com.quarinia.reign.api.callbacks.ReignCloudUserLoginCallback;
import com.quarinia.reign.api.objects.ReignCloudUser;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.data.db.DataServiceLayer;
import com.quarinia.reign.enums.APIErrorType;
import com.quarinia.reign.enums.Gender;

import org.joda.time.DateTime;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** What several tests share: waiting for the app's network callbacks, and a signed-in user. */
public class TestSupport {

    /** Runs the main looper until the reference is set (the app's Retrofit callbacks land there). */
    public static <T> T await(AtomicReference<T> result) throws InterruptedException {
        for (int i = 0; i < 400 && result.get() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no answer from the stand-in cloud", result.get());
        return result.get();
    }

    /**
     * Signs a new account up on the stand-in cloud through the app's client, sends it a set-up
     * profile, and stores it on the device as a signed-in user who finished the set-up wizard.
     */
    public static User signedInUser(String email, String password) throws InterruptedException {
        final Context context = RuntimeEnvironment.getApplication();
        final JaybirdAPIClient client = new JaybirdAPIClient();
        final AtomicReference<Object> created = new AtomicReference<>();
        client.createUser(email, password, "Ada", "Runner", new ReignCloudUserCreatedCallback() {
            public void onUserCreatedSuccess() { created.set(Boolean.TRUE); }
            public void onUserCreatedError(APIErrorType error) { created.set(error); }
        });
        await(created);
        final AtomicReference<String[]> tokens = new AtomicReference<>();
        client.loginUser(email, password, new ReignCloudUserLoginCallback() {
            public void onLoginSuccess(String accessToken, String refreshToken, int expiresIn) {
                tokens.set(new String[]{accessToken, refreshToken, String.valueOf(expiresIn)});
            }
            public void onLoginError(APIErrorType error) { tokens.set(new String[0]); }
        });
        await(tokens);

        User user = new User(0, tokens.get()[0]);
        user.setRefreshToken(tokens.get()[1]);
        user.setTokenExpiration(DateTime.now().plusSeconds(Integer.parseInt(tokens.get()[2])).getMillis());
        user.setEmail(email);
        user.setFirstName("Ada");
        user.setLastName("Runner");
        user.setGender(Gender.FEMALE);
        user.setBirthday(new DateTime(1990, 5, 17, 0, 0));
        user.setMetric(true);
        user.setHeight(1.7f);
        user.setWeight(62f);
        user.setBedTime(23 * 3600);
        user.setOptimalSleepAmount(8 * 3600);
        user.setInitialGoal(100);
        user.setJoinDate(DateTime.now().minusDays(10));
        user.setSetupComplete(true);
        final AtomicReference<ReignCloudUser> cloudUser = new AtomicReference<>();
        client.updateUser("self", user.getAuthToken(), user.toCloudUser(context), new ReignCloudUserInfoCallback() {
            public void onGetUserSuccess(ReignCloudUser u) { cloudUser.set(u); }
            public void onGetUserError(APIErrorType error) { cloudUser.set(new ReignCloudUser()); }
        });
        user.setUserId(await(cloudUser).getId());

        if (!DataServiceLayer.doesUserRowExist(context)) {
            DataServiceLayer.createUserRow(context);
        }
        DataServiceLayer.saveUser(context, user);
        JaybirdApplication.setUser(user);
        return user;
    }
}
