/*
 * Checks that a first start, with a fresh CloudServer whose address is put in the reign.endpoint
 * property, goes from the launcher activity through whatever the app starts by itself. It must
 * come to rest on the splash screen with both its buttons visible and labelled.
 */
package com.quarinia.reign;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.quarinia.reign.activity.user.activities.UserSplashActivity;
import com.quarinia.reign.stubs.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private final CloudServer mCloud = new CloudServer();

    @Before
    public void setUp() throws Exception {
        // Set before launching, so anything that reads reign.endpoint during the launch gets this
        // run's server.
        System.setProperty("reign.endpoint", mCloud.start());
    }

    @After
    public void tearDown() {
        // Stopped after each test, so the next test's setUp starts its own server.
        mCloud.stop();
    }

    @Test
    public void launcherPassesTheUpgradeGateToTheSplash() throws Exception {
        // Start.launch keeps following started activities until none starts another, so this is
        // the screen where the chain settles.
        Activity activity = Start.launch();

        assertTrue(activity instanceof UserSplashActivity);
        Button login = (Button) activity.findViewById(R.id.button_user_login);
        Button join = (Button) activity.findViewById(R.id.button_user_join);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals(View.VISIBLE, join.getVisibility());
        assertEquals(activity.getString(R.string.splash_log_in), login.getText().toString());
        assertEquals(activity.getString(R.string.splash_join), join.getText().toString());
        // The gate recorded this version, so the next start skips the migration.
        assertEquals(124, JaybirdApplication.getAppVersion());
    }
}
