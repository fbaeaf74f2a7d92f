package com.quanovia.videocapturesdk.library;

import static com.quanovia.videocapturesdk.library.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 6 with no SNTP answer: run by its own surefire execution, whose hosts file sends the clock
 * host to an address of this machine where nothing listens on UDP 123.
 */
@RunWith(RobolectricTestRunner.class)
public class ClockDiffUdpBlockedTest {

    @Test
    public void blockedUdpFallsBackToHttpAndIsNotTriedAgain() throws Exception {
        VideoCaptureSDK sdk = TestSupport.freshSdk(TestSupport.LISTED_KEY);
        List<Boolean> udp = new ArrayList<>();
        List<Boolean> http = new ArrayList<>();
        sdk.setOnUDPStateChangeListener(udp::add);
        sdk.setOnHTTPStateChangeListener(http::add);
        Field clockDiff = VideoCaptureSDK.class.getDeclaredField("clockDiff");
        clockDiff.setAccessible(true);
        clockDiff.set(sdk, 99.0);

        sdk.startVideoCaptureActivity(Robolectric.buildActivity(Activity.class).setup().get());
        await(() -> !http.isEmpty());

        assertEquals(List.of(true), udp);
        assertTrue(sdk.isUdpBlock());
        assertEquals(List.of(false), http);
        assertFalse(sdk.isHttpBlock());
        // The Date header has whole seconds; the diff is measured against this machine's clock.
        assertTrue(Math.abs(sdk.getClockDiff()) < 2);

        List<Runnable> started = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(started::add);
        sdk.UpdateClockDiff();
        assertTrue(started.isEmpty());
    }
}
