package com.quanovia.videocapturesdk.library;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Shared by the tests: a fresh SDK per test, the device's camera and permissions, waiting on the
 * main looper, clips made with ffmpeg, and a status listener that records what it is told.
 */
final class TestSupport {

    static final String LISTED_KEY = "demo-api-key";

    private TestSupport() {
    }

    /**
     * The SDK keeps one instance per process; the test JVM keeps it across tests, so it is
     * cleared first, as a new app process would have it.
     */
    static VideoCaptureSDK freshSdk(String apiKey) throws Exception {
        clearSdk();
        LoginProcess.apiToken = "";
        VideoCaptureSDK.init(apiKey, RuntimeEnvironment.getApplication());
        return VideoCaptureSDK.getInstance();
    }

    static void clearSdk() throws Exception {
        Field instance = VideoCaptureSDK.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static void device(boolean camera, boolean permissionsGranted) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, camera);
        if (permissionsGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        }
    }

    /**
     * Runs the main looper, moving its clock on by step each round, until done holds.
     */
    static void await(BooleanSupplier done, long seconds, Duration step) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(20);
        }
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        await(done, 60, Duration.ofMillis(100));
    }

    /**
     * Opens the capture screen as an app does, from startVideoCaptureActivityForResult.
     */
    static VideoCaptureActivity openScreen(VideoCaptureSDK sdk) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.startVideoCaptureActivityForResult(host, 1);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(VideoCaptureActivity.class, intent).setup().get();
    }

    static boolean ready(VideoCaptureActivity activity) {
        return activity.readyToScanTextView.getText().toString()
                .equals(activity.getString(R.string.videocapture_camera_ready));
    }

    static File clip(File dir, String size) throws Exception {
        File clip = new File(dir, "clip-" + System.nanoTime() + ".mp4");
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-f", "lavfi",
                "-i", "testsrc=size=" + size + ":rate=25", "-t", "2", "-pix_fmt", "yuv420p",
                clip.getAbsolutePath()).inheritIO().start();
        if (ffmpeg.waitFor() != 0) {
            fail("ffmpeg could not make a clip");
        }
        return clip;
    }

    static final class UiEvents extends CameraScreenUiEventListener.Adapter {
        final List<String> events = new ArrayList<>();

        @Override
        public void onCameraPreviewStarted() {
            events.add("previewStarted");
        }

        @Override
        public void onVideoRecordingStarted() {
            events.add("recordingStarted");
        }

        @Override
        public void onVideoRecordingSuccess() {
            events.add("recordingSuccess");
        }

        @Override
        public void onCanceled() {
            events.add("canceled");
        }

        @Override
        public void onCanceledWithError() {
            events.add("canceledWithError");
        }
    }

    static final class RecordingListener implements VideoDetectStatusListener {
        final List<Object> events = new ArrayList<>();
        ApiResponseMap success;
        Throwable error;

        @Override
        public void onVideoDetectStatusChange(VideoDetectStatus lastStatus) {
            events.add(lastStatus);
        }

        @Override
        public void onError(VideoDetectStatus lastStatus, Throwable throwable) {
            events.add("error " + lastStatus);
            error = throwable;
        }

        @Override
        public void onVideoDetectSuccess(ApiResponseMap successfulResponse) {
            events.add("success");
            success = successfulResponse;
        }

        boolean ended() {
            return success != null || error != null || events.contains(VideoDetectStatus.DETECT_FAIL)
                    || events.contains(VideoDetectStatus.DETECT_TIMEOUT);
        }
    }
}
