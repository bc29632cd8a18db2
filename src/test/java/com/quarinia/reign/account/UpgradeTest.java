/*
 * Checks that the first launch after an update turns a stored old-style token back into the
 * cloud's own token and keeps the user signed in. A signed-in user is saved with a suffixed token
 * and dropped from memory, so the launch has to load and repair the stored copy.
 */
package com.quarinia.reign.account;

import android.content.Context;

import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.Start;
import com.quarinia.reign.TestSupport;
import com.quarinia.reign.activity.dashboard.DashboardActivity;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.data.db.DataServiceLayer;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static com.quarinia.reign.account.AccountSteps.cloudUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UpgradeTest extends AccountTest {

    @Test
    public void firstStartAfterAnUpdateCutsTheOldTokenAndSendsTheUser() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        User user = TestSupport.signedInUser("hal@example.com", "secret123");
        String token = user.getAuthToken();
        // An old version's token: only the part before the dot is the cloud's token.
        user.setAuthToken(token + ".v1");
        user.setFirstName("Hal");
        DataServiceLayer.saveUser(context, user);
        // Clearing the in-memory user forces the launch to use the altered copy from the database.
        JaybirdApplication.setUser(null);

        assertTrue(Start.launch() instanceof DashboardActivity);

        User stored = DataServiceLayer.getCurrentUser(context);
        assertEquals(token, stored.getAuthToken());
        assertEquals(token, stored.getRefreshToken());
        assertTrue(stored.getTokenExpiration() > DateTime.now().plusDays(13).getMillis());
        // The first name was set only on the device, so finding it on the cloud shows the profile
        // was sent with the repaired token.
        assertEquals("Hal", cloudUser(token).getFirstName());
    }
}
