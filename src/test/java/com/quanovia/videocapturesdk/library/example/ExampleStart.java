package com.quanovia.videocapturesdk.library.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Looper;

import com.quanovia.videocapturesdk.library.R;
import com.quanovia.videocapturesdk.library.VideoCaptureActivity;
import com.quanovia.videocapturesdk.library.VideoCaptureSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The example start: runs ExampleHostActivity under Robolectric, which plays the device and the
 * user. Not a test; the README's example command runs it with
 * -Dexample.apiKey, -Dexample.clip and -Dexample.location=latitude,longitude.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExampleStart.CameraStandIn.class)
public class ExampleStart {

    /**
     * The camera: when the recorder starts, the clip it was given is put where the recorder writes.
     */
    @Implements(MediaRecorder.class)
    public static class CameraStandIn extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void start() {
            super.start();
            try {
                Files.copy(Paths.get(System.getProperty("example.clip")), Paths.get(getOutputPath()),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                throw new IllegalStateException("cannot put the clip where the recorder writes", e);
            }
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);

        Intent launch = new Intent(app, ExampleHostActivity.class)
                .putExtra("apiKey", System.getProperty("example.apiKey", "demo-api-key"));
        String location = System.getProperty("example.location");
        if (location != null) {
            String[] latLon = location.split(",");
            launch.putExtra("latitude", Double.parseDouble(latLon[0])).putExtra("longitude", Double.parseDouble(latLon[1]));
        }
        ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class, launch).setup().get();

        ShadowActivity.IntentForResult capture = shadowOf(host).getNextStartedActivityForResult();
        VideoCaptureActivity screen = Robolectric.buildActivity(VideoCaptureActivity.class, capture.intent).setup().get();
        // The user waits out the warm-up, then taps scan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        screen.findViewById(R.id.btn_scan).performClick();
        runUntil(screen::isFinishing, 30);

        shadowOf(host).receiveResult(capture.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        runUntil(() -> host.detectionEnded, 90);

        VideoCaptureSDK sdk = VideoCaptureSDK.getInstance();
        System.out.println("clock diff: " + sdk.getClockDiff() + " s (UDP blocked " + sdk.isUdpBlock()
                + ", HTTP blocked " + sdk.isHttpBlock() + ")");
        System.out.println("last API response: " + sdk.getLastApiResponse());
    }

    /**
     * Runs the main looper, its clock moving on with real time, until done holds or the bound passes.
     */
    private static void runUntil(BooleanSupplier done, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
