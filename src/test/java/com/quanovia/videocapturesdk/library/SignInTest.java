package com.quanovia.videocapturesdk.library;

import static com.quanovia.videocapturesdk.library.TestSupport.await;
import static com.quanovia.videocapturesdk.library.TestSupport.freshSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Job 1: init and sign-in against the vendor service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void initSignsInForATokenAndIsRefusedBeforeAndTwice() throws Exception {
        TestSupport.clearSdk();
        assertThrows(IllegalStateException.class, VideoCaptureSDK::getInstance);
        assertThrows(IllegalArgumentException.class, () -> VideoCaptureSDK.init("", RuntimeEnvironment.getApplication()));

        freshSdk(TestSupport.LISTED_KEY);
        await(() -> LoginProcess.apiToken.length() > 0);

        assertThrows(IllegalStateException.class,
                () -> VideoCaptureSDK.init(TestSupport.LISTED_KEY, RuntimeEnvironment.getApplication()));
    }

    @Test
    public void unlistedKeyGivesNoTokenAndTheListenerIsToldOnce() throws Exception {
        freshSdk("unlisted-key");
        AtomicInteger told = new AtomicInteger();

        LoginProcess.login(0, told::incrementAndGet);
        await(() -> told.get() > 0);
        // Room for a second notification, had the retry told the listener as well.
        Thread.sleep(1500);

        assertEquals(1, told.get());
        assertEquals("", LoginProcess.apiToken);
    }
}
