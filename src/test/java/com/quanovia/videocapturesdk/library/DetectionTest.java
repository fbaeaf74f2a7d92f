package com.quanovia.videocapturesdk.library;

import static com.quanovia.videocapturesdk.library.TestSupport.await;
import static com.quanovia.videocapturesdk.library.TestSupport.freshSdk;
import static com.quanovia.videocapturesdk.library.VideoDetectStatusListener.VideoDetectStatus.DETECTING;
import static com.quanovia.videocapturesdk.library.VideoDetectStatusListener.VideoDetectStatus.DETECT_FAIL;
import static com.quanovia.videocapturesdk.library.VideoDetectStatusListener.VideoDetectStatus.DETECT_TIMEOUT;
import static com.quanovia.videocapturesdk.library.VideoDetectStatusListener.VideoDetectStatus.PROCESSING;
import static com.quanovia.videocapturesdk.library.VideoDetectStatusListener.VideoDetectStatus.UPLOADING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quanovia.videocapturesdk.library.internal.api.ApiClient;
import com.quanovia.videocapturesdk.library.internal.api.DetectionSession;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Job 5: detection as the capture screen starts it, against the vendor service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DetectionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final TestSupport.RecordingListener listener = new TestSupport.RecordingListener();
    private VideoCaptureSDK sdk;

    @Before
    public void signIn() throws Exception {
        sdk = freshSdk(TestSupport.LISTED_KEY);
        await(() -> LoginProcess.apiToken.length() > 0);
        sdk.registerVideoDetectStatusListener(listener);
    }

    @Test
    public void clipIsProcessedUploadedAndDetected() throws Exception {
        sdk.setLocationCoordinates(new LocationCoordinates(32.08, 34.78));
        HashMap<String, String> extras = new HashMap<>();
        extras.put("store", "42");
        sdk.setExtras(extras);

        sdk.startVideoDetect(TestSupport.clip(folder.getRoot(), "1280x720").getPath(), 1700000000.5, LoginProcess.apiToken);
        await(listener::ended);

        assertEquals(Arrays.asList(PROCESSING, UPLOADING, DETECTING), listener.events.subList(0, 3));
        assertEquals("success", listener.events.get(listener.events.size() - 1));
        Map<String, Object> answer = sdk.getLastApiResponse().getMap();
        assertEquals(true, answer.get("synced"));
        assertEquals("32.08", answer.get("latitude"));
        assertEquals("34.78", answer.get("longitude"));
        assertEquals("{store=42}", answer.get("extras"));
        assertEquals("1.7000000005E9", answer.get("capture_ts"));
    }

    @Test
    public void missingClipIsAnErrorWhileProcessing() throws Exception {
        sdk.startVideoDetect(new File(folder.getRoot(), "none.mp4").getPath(), 1, LoginProcess.apiToken);
        await(listener::ended);
        assertEquals(Arrays.asList(PROCESSING, "error PROCESSING"), listener.events);
    }

    @Test
    public void failedVerdictIsDetectFail() throws Exception {
        // The processor reuses an ffmpeg it finds in its folder; this one writes no movie.
        File ffmpeg = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ffmpeg-5f63ab70");
        Files.writeString(ffmpeg.toPath(), "#!/bin/sh\nfor out; do :; done\necho not a movie > \"$out\"\n");

        sdk.startVideoDetect(TestSupport.clip(folder.getRoot(), "1280x720").getPath(), 1, LoginProcess.apiToken);
        await(listener::ended);

        assertEquals(DETECT_FAIL, listener.events.get(listener.events.size() - 1));
        assertEquals(false, sdk.getLastApiResponse().getMap().get("synced"));
    }

    @Test
    public void noFinalAnswerWithin30SecondsIsDetectTimeout() throws Exception {
        sdk.startVideoDetect(TestSupport.clip(folder.getRoot(), "1280x720").getPath(), 1, LoginProcess.apiToken);
        await(() -> listener.events.contains(UPLOADING), 60, Duration.ZERO);
        // The upload is under way; the session's clock runs out before any answer is heard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        await(listener::ended);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(PROCESSING, UPLOADING, DETECT_TIMEOUT), listener.events);
    }

    @Test
    public void refusedUploadIsAnError() throws Exception {
        sdk.startVideoDetect(TestSupport.clip(folder.getRoot(), "1280x720").getPath(), 1, "token-never-issued");
        await(listener::ended);
        assertEquals(Arrays.asList(PROCESSING, UPLOADING, "error UPLOADING"), listener.events);
        assertTrue(listener.error.getCause().getMessage().contains("401"));
    }

    @Test
    public void listenerUnregisteredBetweenPostAndRunLeavesTheOthersTheirCalls() throws Exception {
        TestSupport.RecordingListener other = new TestSupport.RecordingListener();
        sdk.registerVideoDetectStatusListener(other);

        sdk.startVideoDetect(null, 1, LoginProcess.apiToken);
        sdk.unregisterVideoDetectStatusListener(listener);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(PROCESSING, "error PROCESSING"), other.events);
        assertEquals(Arrays.asList(PROCESSING, "error PROCESSING"), listener.events);
    }

    @Test
    public void cancelDuringAStatusPollEndsThePolling() throws Exception {
        StillProcessingService service = new StillProcessingService();
        DetectionSession session = new DetectionSession(service, folder.newFile(), 1, "device", null, 0, new HashMap());
        session.setListener(new DetectionSession.DetectionListener() {
            public void onPending() {}
            public void onSuccess(ApiResponseMap body) {}
            public void onError(Throwable error) {}
            public void onTimeout() {}
            public void onRejected(ApiResponseMap body) {}
        });
        service.answer.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, service.polls);

        session.cancel();
        service.answer.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertEquals(1, service.polls);
    }

    /**
     * Answers every call with 202, still processing, when the test runs the answer; as the real
     * client does, a cancelled call's answer is dropped.
     */
    private static final class StillProcessingService implements ApiClient {
        Runnable answer;
        int polls;

        @Override
        public CallHandle uploadDetection(double captureTimestamp, double sentTimestamp, long captureSize, double clockDiff,
                boolean isAutoFocused, boolean isFocusLocked, String deviceId, File captureFile,
                LocationCoordinates location, HashMap extras, ResponseCallback<ApiResponseMap> callback) {
            return call(callback);
        }

        @Override
        public CallHandle fetchStatus(String detectionId, long sentTimestamp, ResponseCallback<ApiResponseMap> callback) {
            polls++;
            return call(callback);
        }

        private CallHandle call(ResponseCallback<ApiResponseMap> callback) {
            boolean[] cancelled = {false};
            answer = () -> {
                if (!cancelled[0]) {
                    callback.onSuccess(202, new ApiResponseMap(Map.of("id", "detection-1")));
                }
            };
            return new CallHandle() {
                @Override
                public void cancel() {
                    cancelled[0] = true;
                }

                @Override
                public boolean isCancelled() {
                    return cancelled[0];
                }
            };
        }
    }
}
