/*
 * Robolectric tests that the capture screen chooses its recorder from the back camera's hardware
 * level, read from the first message logged under the CAMERA_API tag: FULL gives CAMERA_2 and a
 * whole run from scan to detection, LEGACY gives CAMERA_1.
 */
package com.quanovia.videocapturesdk.library;

import static com.quanovia.videocapturesdk.library.TestSupport.await;
import static com.quanovia.videocapturesdk.library.TestSupport.device;
import static com.quanovia.videocapturesdk.library.TestSupport.freshSdk;
import static com.quanovia.videocapturesdk.library.TestSupport.openScreen;
import static com.quanovia.videocapturesdk.library.TestSupport.ready;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;

/**
 * Job 4: the capture screen on camera2, chosen when the back camera is above LEGACY.
 */
@RunWith(RobolectricTestRunner.class)
public class Camera2CaptureTest {

    /**
     * Collects the detection status events in the order they arrive.
     */
    private final TestSupport.RecordingListener detection = new TestSupport.RecordingListener();

    @Test
    public void fullBackCameraCapturesThroughCamera2() throws Exception {
        backCamera(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        device(true, true);
        VideoCaptureSDK sdk = freshSdk(TestSupport.LISTED_KEY);
        // The scan only happens once a sign-in token is in place.
        await(() -> LoginProcess.apiToken.length() > 0);
        sdk.registerVideoDetectStatusListener(detection);
        VideoCaptureActivity activity = openScreen(sdk);
        // Read right after the screen opens, so the choice is made by then.
        assertEquals("CAMERA_2", ShadowLog.getLogsForTag("CAMERA_API").get(0).msg);

        await(() -> ready(activity));
        activity.findViewById(R.id.btn_scan).performClick();
        await(activity::isFinishing);

        // Success is the result intent's action, read after the screen finishes.
        assertEquals(VideoCaptureActivity.ACTION_CAPTURE_SUCCESS, shadowOf(activity).getResultIntent().getAction());
        // The captured file went on to detection (the shadow recorder writes nothing into it).
        await(detection::ended);
        // Only the first event is checked: PROCESSING once detection has taken the file.
        assertEquals(VideoDetectStatusListener.VideoDetectStatus.PROCESSING, detection.events.get(0));
    }

    @Test
    public void legacyBackCameraKeepsTheLegacyRecorder() throws Exception {
        backCamera(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        device(true, true);
        openScreen(freshSdk(TestSupport.LISTED_KEY));
        assertEquals("CAMERA_1", ShadowLog.getLogsForTag("CAMERA_API").get(0).msg);
    }

    /**
     * Registers one camera under id "0" facing back, which findBackCameraId picks, with the given
     * hardware level.
     */
    private static void backCamera(int hardwareLevel) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(characteristics).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, hardwareLevel);
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", characteristics);
    }
}
