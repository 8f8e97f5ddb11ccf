package com.obrarix.gr.connect;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Tests run the app as its host starts it: Robolectric builds ConnectApplication from the
 * manifest, and AndroidHost runs the services the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final AndroidHost host = new AndroidHost();

    @After
    public void endProcess() {
        AndroidHost.resetProcess();
    }
}
