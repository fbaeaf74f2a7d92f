/*
 * Robolectric tests that starting the capture screen, either way, runs the UDP clock measurement
 * against an SNTP server on the test machine: the UDP listener gets exactly one not-blocked state
 * and the diff stays near zero.
 */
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 6 with the clock host answering SNTP (chrony).
 */
@RunWith(RobolectricTestRunner.class)
public class ClockDiffTest {

    @Test
    public void udpMeasuresTheClockDiff() throws Exception {
        VideoCaptureSDK sdk = TestSupport.freshSdk(TestSupport.LISTED_KEY);
        List<Boolean> udp = new ArrayList<>();
        List<Boolean> http = new ArrayList<>();
        sdk.setOnUDPStateChangeListener(udp::add);
        sdk.setOnHTTPStateChangeListener(http::add);

        // Any plain activity can host the start call.
        sdk.startVideoCaptureActivity(Robolectric.buildActivity(Activity.class).setup().get());
        await(() -> !udp.isEmpty());

        // Exactly one state, and it is not blocked.
        assertEquals(List.of(false), udp);
        assertFalse(sdk.isUdpBlock());
        // chrony answers from this machine's own clock
        assertTrue(Math.abs(sdk.getClockDiff()) < 0.5);
        // No HTTP state comes while the UDP measurement succeeds.
        assertTrue(http.isEmpty());
    }

    @Test
    public void theForResultStartMeasuresTheClockDiffToo() throws Exception {
        VideoCaptureSDK sdk = TestSupport.freshSdk(TestSupport.LISTED_KEY);
        List<Boolean> udp = new ArrayList<>();
        sdk.setOnUDPStateChangeListener(udp::add);

        sdk.startVideoCaptureActivityForResult(Robolectric.buildActivity(Activity.class).setup().get(), 1);
        // This wait passes extra arguments to await, unlike the first test.
        await(() -> !udp.isEmpty(), 10, Duration.ofMillis(100));

        assertEquals(List.of(false), udp);
    }
}
