/*
 * Base class for the account tests. Each test gets a new CloudServer, whose address goes into
 * reign.endpoint before the test, and the server stops after it.
 */
package com.quarinia.reign.account;

import com.quarinia.reign.stubs.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each account test runs the app against its own stand-in cloud. */
@RunWith(RobolectricTestRunner.class)
public abstract class AccountTest {
    private final CloudServer mCloud = new CloudServer();

    @Before
    public void startCloud() throws Exception {
        System.setProperty("reign.endpoint", mCloud.start());
    }

    @After
    public void stopCloud() {
        mCloud.stop();
    }
}
