/*
 * Shared test steps: wait on the main looper for an asynchronous answer, put a set-up user both on
 * the cloud and in the device database, tap a navigation drawer entry, and reset the app's static
 * state. signedInUser chains three client calls and awaits each one before the next, because each
 * needs the previous result: sign-up, then log-in for the tokens, then a profile update that
 * returns the cloud id. newProcess clears statics left by an earlier test and points the content
 * provider at the current database helper.
 */
package com.quarinia.reign;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProviderClient;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.quarinia.reign.api.JaybirdAPIClient;
import com.quarinia.reign.api.NetworkOperationsPreferencesManager;
import com.quarinia.reign.api.callbacks.ReignCloudUserCreatedCallback;
import com.quarinia.reign.api.callbacks.ReignCloudUserInfoCallback;
import com.quarinia.reign.api.callbacks.ReignCloudUserLoginCallback;
import com.quarinia.reign.api.objects.ReignCloudUser;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.data.db.DataServiceLayer;
import com.quarinia.reign.data.db.ReignContract;
import com.quarinia.reign.data.db.ReignDbHelper;
import com.quarinia.reign.enums.APIErrorType;
import com.quarinia.reign.enums.Gender;
import com.quarinia.reign.helpers.NetworkHelper;

import org.joda.time.DateTime;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** What several tests share: waiting for the app's network callbacks, and a signed-in user. */
public class TestSupport {

    /** Runs the main looper until the reference is set (the app's Retrofit callbacks land there). */
    public static <T> T await(AtomicReference<T> result) throws InterruptedException {
        // Polls up to 400 times at 25 ms, about ten seconds in all, and idles the main looper on
        // each pass so callbacks posted there can run. It stops early once the reference is set.
        for (int i = 0; i < 400 && result.get() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A value still null after the last pass fails the test instead of returning null. Callers
        // therefore set a non-null value on error too, as every callback below does.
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
        // Both branches set the reference, so await returns on either outcome.
        client.createUser(email, password, "Ada", "Runner", new ReignCloudUserCreatedCallback() {
            public void onUserCreatedSuccess() { created.set(Boolean.TRUE); }
            public void onUserCreatedError(APIErrorType error) { created.set(error); }
        });
        await(created);
        final AtomicReference<String[]> tokens = new AtomicReference<>();
        client.loginUser(email, password, new ReignCloudUserLoginCallback() {
            public void onLoginSuccess(String accessToken, String refreshToken, int expiresIn) {
                // The tokens travel as strings in one array: access token, refresh token, then the
                // lifetime in seconds, which is parsed back below.
                tokens.set(new String[]{accessToken, refreshToken, String.valueOf(expiresIn)});
            }
            // On error an empty array is set, and indexing it below throws
            // ArrayIndexOutOfBoundsException.
            public void onLoginError(APIErrorType error) { tokens.set(new String[0]); }
        });
        await(tokens);

        User user = new User(0, tokens.get()[0]);
        user.setRefreshToken(tokens.get()[1]);
        // Expiry is stored as epoch milliseconds. For example, an expiresIn of 3600 gives now plus
        // one hour.
        user.setTokenExpiration(DateTime.now().plusSeconds(Integer.parseInt(tokens.get()[2])).getMillis());
        user.setEmail(email);
        user.setFirstName("Ada");
        user.setLastName("Runner");
        user.setGender(Gender.FEMALE);
        user.setBirthday(new DateTime(1990, 5, 17, 0, 0));
        user.setMetric(true);
        user.setHeight(1.7f);
        user.setWeight(62f);
        // Bed time and sleep amount are given in seconds: 23 * 3600 = 82800 and 8 * 3600 = 28800.
        user.setBedTime(23 * 3600);
        user.setOptimalSleepAmount(8 * 3600);
        user.setInitialGoal(100);
        user.setJoinDate(DateTime.now().minusDays(10));
        user.setSetupComplete(true);
        final AtomicReference<ReignCloudUser> cloudUser = new AtomicReference<>();
        // The update's answer carries the cloud's id for the account, which becomes the local user
        // id. On error a blank ReignCloudUser is set, so the wait still ends.
        client.updateUser("self", user.getAuthToken(), user.toCloudUser(context), new ReignCloudUserInfoCallback() {
            public void onGetUserSuccess(ReignCloudUser u) { cloudUser.set(u); }
            public void onGetUserError(APIErrorType error) { cloudUser.set(new ReignCloudUser()); }
        });
        user.setUserId(await(cloudUser).getId());

        // Creates the user row only when doesUserRowExist reports none, then saves the user and
        // makes it the application's current user.
        if (!DataServiceLayer.doesUserRowExist(context)) {
            DataServiceLayer.createUserRow(context);
        }
        DataServiceLayer.saveUser(context, user);
        JaybirdApplication.setUser(user);
        return user;
    }

    /** Taps the navigation drawer's item with this identifier, as a finger on the open drawer would. */
    public static void tapDrawer(Activity activity, int identifier) {
        // Searches the whole window for the drawer's list, then clicks the first entry whose
        // identifier matches.
        ListView list = drawerList(activity.getWindow().getDecorView());
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof IDrawerItem && ((IDrawerItem) item).getIdentifier() == identifier) {
                // A row view is built fresh from the adapter and passed with the position and item
                // id, as a tap on that row would pass them.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        // If no entry matches, the test ends with an AssertionError that names the identifier.
        throw new AssertionError("no drawer item " + identifier);
    }

    /**
     * Depth-first search. A ListView counts as the drawer only if it is non-empty and its last
     * item is an IDrawerItem; otherwise each child is searched in order and the first match wins.
     * When nothing in the tree qualifies the result is null, and tapDrawer then throws
     * NullPointerException.
     */
    private static ListView drawerList(View view) {
        if (view instanceof ListView && ((ListView) view).getCount() > 0
                && ((ListView) view).getItemAtPosition(((ListView) view).getCount() - 1) instanceof IDrawerItem) {
            return (ListView) view;
        }
        // The instanceof check in the loop condition lets a plain view skip the cast and return
        // null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = drawerList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /**
     * The app's statics outlive a test in this JVM (its bus, user, TorteVan, network cache and
     * database helper): each test starts them afresh, as a new process would, with the provider
     * on this test's database.
     */
    public static void newProcess() {
        // The application's cached bus, user and sTorteVanDataSource are cleared by field name,
        // since they are private statics.
        for (String field : new String[]{"sBus", "sUser", "sTorteVanDataSource"}) {
            ReflectionHelpers.setStaticField(JaybirdApplication.class, field, null);
        }
        ReflectionHelpers.setStaticField(NetworkHelper.class, "sCache", null);
        ReflectionHelpers.setStaticField(NetworkOperationsPreferencesManager.class, "sPreferencesManager", null);
        // The helper singleton is cleared before getInstance is called below, so the helper given
        // to the provider is not the one cached by an earlier test.
        ReflectionHelpers.setStaticField(ReignDbHelper.class, "sReignDbHelper", null);
        Application app = RuntimeEnvironment.getApplication();
        // The provider registered under the content authority keeps its own mOpenHelper field.
        // That field is set to the same helper the app now uses, and then the client is released.
        ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(ReignContract.CONTENT_AUTHORITY);
        ReflectionHelpers.setField(client.getLocalContentProvider(), "mOpenHelper", ReignDbHelper.getInstance(app));
        client.close();
    }
}
