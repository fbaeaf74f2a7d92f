/*
 * Robolectric tests of the capture screen on the legacy camera: the look set through the SDK,
 * denied permissions, no camera, scans before and after the warm-up, a recorder that cannot start,
 * signing in when no token is held, and close and back. Each test builds a fresh SDK and opens the
 * screen on it, while ui records the screen's callbacks by name. Errors and successes both finish
 * with RESULT_OK and differ in the result intent's action; cancelling gives RESULT_CANCELED.
 */
package com.quanovia.videocapturesdk.library;

import static com.quanovia.videocapturesdk.library.TestSupport.await;
import static com.quanovia.videocapturesdk.library.TestSupport.device;
import static com.quanovia.videocapturesdk.library.TestSupport.freshSdk;
import static com.quanovia.videocapturesdk.library.TestSupport.openScreen;
import static com.quanovia.videocapturesdk.library.TestSupport.ready;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.time.Duration;
import java.util.Arrays;

/**
 * Jobs 2 and 3: the capture screen as an app opens it, on the legacy camera.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureScreenTest {

    /**
     * Holds the names of the screen's UI callbacks in call order; one instance per test.
     */
    private final TestSupport.UiEvents ui = new TestSupport.UiEvents();

    @Test
    public void screenAppliesTheLookThatWasSetAndShowsThePreview() throws Exception {
        device(true, true);
        VideoCaptureSDK sdk = freshSdk(TestSupport.LISTED_KEY);
        sdk.setCameraScreenUiListener(ui);
        // The overlay colour is also the custom text's colour, as checked below.
        sdk.setOverlayColorToCameraPreview(0xFF2196F3);
        sdk.setBackgroundColor(0xFF101010);
        sdk.setCustomText("Point at the screen");

        VideoCaptureActivity activity = openScreen(sdk);

        TextView custom = activity.findViewById(R.id.text_custom);
        assertEquals("Point at the screen", custom.getText().toString());
        assertEquals(0xFF2196F3, custom.getCurrentTextColor());
        assertEquals(0xFF101010, ((ColorDrawable) activity.findViewById(R.id.activity_video_capture).getBackground()).getColor());
        Drawable overlay = activity.findViewById(R.id.camera_overlay).getBackground();
        assertNotNull(overlay);
        // Opening alone reports only previewStarted.
        assertEquals(Arrays.asList("previewStarted"), ui.events);
        assertEquals("CAMERA_1", ShadowLog.getLogsForTag("CAMERA_API").get(0).msg);

        // A host view laid out at zero height gives the overlay empty bounds.
        overlay.setBounds(0, 0, 1080, 0);
        // Passes as long as drawing with empty bounds does not throw.
        overlay.draw(new Canvas());
    }

    @Test
    public void deniedPermissionsEndWithTheErrorResult() throws Exception {
        device(true, false);
        VideoCaptureSDK sdk = freshSdk(TestSupport.LISTED_KEY);
        sdk.setCameraScreenUiListener(ui);
        VideoCaptureActivity activity = openScreen(sdk);

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Both capture permissions, camera first, in one request.
        assertEquals(Arrays.asList(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO),
                Arrays.asList(asked.requestedPermissions));
        // One denied result next to a granted one is enough for the error result.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        assertErrorResult(activity);
    }

    @Test
    public void noCameraEndsWithTheErrorResult() throws Exception {
        device(false, true);
        VideoCaptureSDK sdk = freshSdk(TestSupport.LISTED_KEY);
        sdk.setCameraScreenUiListener(ui);

        assertErrorResult(openScreen(sdk));
    }

    @Test
    public void scanAfterTheWarmUpRecordsAndEndsWithCaptureSuccess() throws Exception {
        device(true, true);
        VideoCaptureSDK sdk = freshSdk(TestSupport.LISTED_KEY);
        await(() -> LoginProcess.apiToken.length() > 0);
        sdk.setCameraScreenUiListener(ui);
        VideoCaptureActivity activity = openScreen(sdk);
        View scan = activity.findViewById(R.id.btn_scan);

        scan.performClick();
        // Before the warm-up is over the click is ignored and nothing records.
        assertFalse(ui.events.contains("recordingStarted"));

        await(() -> ready(activity));
        scan.performClick();
        assertTrue(ui.events.contains("recordingStarted"));
        await(activity::isFinishing);

        // The screen finishes by itself once the clip is taken.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(VideoCaptureActivity.ACTION_CAPTURE_SUCCESS, shadowOf(activity).getResultIntent().getAction());
        assertTrue(ui.events.contains("recordingSuccess"));
    }

    @Test
    @Config(shadows = RecorderThatCannotStart.class)
    public void aRecorderThatCannotStartEndsWithTheErrorResultAndNoCapture() throws Exception {
        device(true, true);
        VideoCaptureSDK sdk = freshSdk(TestSupport.LISTED_KEY);
        await(() -> LoginProcess.apiToken.length() > 0);
        sdk.setCameraScreenUiListener(ui);
        VideoCaptureActivity activity = openScreen(sdk);

        await(() -> ready(activity));
        // The shadow's start throws, so the clip never begins.
        activity.findViewById(R.id.btn_scan).performClick();
        // The recorder's own fallback stop would have run by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // The failed start ends in the error result, and no success is ever reported.
        assertErrorResult(activity);
        assertFalse(ui.events.contains("recordingSuccess"));
    }

    @Implements(MediaRecorder.class)
    public static class RecorderThatCannotStart extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void start() {
            throw new IllegalStateException("the device refused the profile");
        }
    }

    @Test
    public void withoutATokenTheScreenSignsInFirst() throws Exception {
        device(true, true);
        VideoCaptureSDK sdk = freshSdk(TestSupport.LISTED_KEY);
        await(() -> LoginProcess.apiToken.length() > 0);
        // Clearing the shared token after sign-in makes the scan fetch a new one.
        LoginProcess.apiToken = "";
        VideoCaptureActivity activity = openScreen(sdk);

        await(() -> ready(activity));
        activity.findViewById(R.id.btn_scan).performClick();
        await(activity::isFinishing);

        // The token was filled again before the capture succeeded.
        assertTrue(LoginProcess.apiToken.length() > 0);
        assertEquals(VideoCaptureActivity.ACTION_CAPTURE_SUCCESS, shadowOf(activity).getResultIntent().getAction());
    }

    @Test
    public void whenNoTokenComesTheCaptureEndsWithTheErrorResult() throws Exception {
        device(true, true);
        // A key that brings no token.
        VideoCaptureSDK sdk = freshSdk("unlisted-key");
        sdk.setCameraScreenUiListener(ui);
        VideoCaptureActivity activity = openScreen(sdk);

        await(() -> ready(activity));
        activity.findViewById(R.id.btn_scan).performClick();
        await(activity::isFinishing);

        // No token arrived, and the scan ends in the error result.
        assertEquals("", LoginProcess.apiToken);
        assertErrorResult(activity);
    }

    @Test
    public void closeAndBackCancel() throws Exception {
        device(true, true);
        VideoCaptureSDK sdk = freshSdk(TestSupport.LISTED_KEY);
        sdk.setCameraScreenUiListener(ui);

        VideoCaptureActivity closed = openScreen(sdk);
        // The click handler is called with no view.
        closed.closeButtonOnClick(null);
        assertTrue(closed.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).getResultCode());

        VideoCaptureActivity backed = openScreen(sdk);
        backed.onBackPressed();
        assertTrue(backed.isFinishing());
        // One ui listener spans both screens, so the events of each open and cancel add up in
        // order.
        assertEquals(Arrays.asList("previewStarted", "canceled", "previewStarted", "canceled"), ui.events);
    }

    /**
     * Failures finish with RESULT_OK carrying ACTION_CAPTURE_ERROR, unlike the RESULT_CANCELED of
     * close and back, and report canceledWithError.
     */
    private void assertErrorResult(VideoCaptureActivity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(VideoCaptureActivity.ACTION_CAPTURE_ERROR, shadowOf(activity).getResultIntent().getAction());
        assertTrue(ui.events.contains("canceledWithError"));
    }
}
