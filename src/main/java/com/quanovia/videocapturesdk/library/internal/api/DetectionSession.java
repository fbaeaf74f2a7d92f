/*
 * Drives one detection from upload to a final answer, with timeouts and polls posted to a Handler
 * on the thread that built the session while network callbacks arrive on OkHttp's threads.
 * setListener starts the upload and a 30 second timeout. A 202 that is neither synced nor failed
 * stores the returned id and schedules a status poll 3 seconds later, repeating for each such
 * answer. Any other response, a failure or the timeout gives the listener one final call and
 * clears it, so later events reach no one; cancel clears the listener, both handles and both
 * pending tasks.
 */
package com.quanovia.videocapturesdk.library.internal.api;

import android.os.Handler;
import android.support.annotation.Nullable;

import com.quanovia.videocapturesdk.library.ApiResponseMap;
import com.quanovia.videocapturesdk.library.LocationCoordinates;
import com.quanovia.videocapturesdk.library.internal.util.ResponseUtils;

import java.io.File;
import java.util.HashMap;

public final class DetectionSession {

    private final ApiClient apiClient;

    /**
     * Kept so that cancel and the timeout can stop delivery of an upload still in flight.
     */
    private ApiClient.CallHandle uploadHandle;

    private ApiClient.CallHandle statusHandle;

    private final File file;

    private final double captureTimestamp;

    private final String deviceId;

    private final LocationCoordinates location;

    private final HashMap extras;

    private final double clockDiff;

    /**
     * Set from the id of each still-processing response and read by the next poll.
     */
    private String sessionId;

    /**
     * Cleared after every final event, which makes any later callback a no-op.
     */
    private DetectionListener listener;

    private Handler handler;

    public DetectionSession(ApiClient apiClient, File capture, double captureTimestamp, String deviceId,
            @Nullable LocationCoordinates location, double clockDiff, HashMap extras) {
        this.apiClient = apiClient;
        this.file = capture;
        this.captureTimestamp = captureTimestamp;
        this.deviceId = deviceId;
        this.location = location;
        this.clockDiff = clockDiff;
        this.extras = extras;
        // A Handler built this way binds to the calling thread's Looper, so the session must be
        // constructed on a thread that has one.
        this.handler = new Handler();
    }

    public void setListener(DetectionListener listener) {
        this.listener = listener;
        // Setting the listener is what starts the upload; each further call starts another upload
        // and posts another timeout.
        upload();
    }

    public void cancel() {
        this.listener = null;

        cancelHandle(uploadHandle);
        cancelHandle(statusHandle);

        handler.removeCallbacks(pollTask);
        handler.removeCallbacks(timeoutTask);
    }

    private void upload() {
        cancelHandle(uploadHandle);
        uploadHandle = apiClient
                .uploadDetection(captureTimestamp, System.currentTimeMillis() / 1000.0, file.length(), clockDiff, false, false, deviceId, file, location, extras, uploadCallback);
        // The timeout counts from the upload and is not pushed back by polls, so it bounds the
        // whole session.
        handler.postDelayed(timeoutTask, 30000L);
    }

    private final ApiClient.ResponseCallback<ApiResponseMap> uploadCallback = new ApiClient.ResponseCallback<ApiResponseMap>() {
        @Override
        public void onSuccess(int responseCode, ApiResponseMap body) {
            if (listener != null) {
                // onPending fires before the response is examined, so it precedes even a rejection
                // of the upload.
                listener.onPending();
            }

            handleResponse(responseCode, body);
        }

        @Override
        public void onFailure(Throwable error) {
            // Removing the timeout keeps it from sending onTimeout after onError.
            handler.removeCallbacks(timeoutTask);
            if (listener != null) {
                listener.onError(error);
                listener = null;
            }
        }
    };

    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            cancelHandle(statusHandle);
            // The poll sends the time in milliseconds, unlike the upload, which sends seconds.
            statusHandle = apiClient.fetchStatus(sessionId,
                    System.currentTimeMillis(), new ApiClient.ResponseCallback<ApiResponseMap>() {
                        @Override
                        public void onSuccess(int responseCode, ApiResponseMap body) {
                            handleResponse(responseCode, body);
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            handler.removeCallbacks(timeoutTask);
                            if (listener != null) {
                                listener.onError(error);
                                listener = null;
                            }
                        }
                    });
        }
    };

    private void handleResponse(int responseCode, ApiResponseMap body) {

        // Each flag goes through ResponseUtils.toBoolean, and a missing flag counts as false.
        Object synced = body.getMap().get("synced");
        Object failed = body.getMap().get("failed");

        // 202 without "synced" or "failed" means the server is still processing; keep polling
        boolean isStillProcessing = responseCode == 202 && (synced == null || !ResponseUtils.toBoolean(synced))
                && (failed == null || !ResponseUtils.toBoolean(failed));
        // For example, a 202 with synced absent and failed false keeps polling, while a 200 with
        // any body, or a 202 with synced true, ends the session.
        if (isStillProcessing) {
            // The id is cast to String and used by the next pollTask run.
            sessionId = (String) body.getMap().get("id");
            handler.postDelayed(pollTask, 3000L);
            if (listener != null) {
                // Here onSuccess means still processing and can fire many times, once per answer.
                listener.onSuccess(body);
            }
        } else {
            handler.removeCallbacks(timeoutTask);
            if (listener != null) {
                // Every response that is not still processing, including one with synced true, is
                // reported through onRejected.
                listener.onRejected(body);
                listener = null;
            }
        }
    }

    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // Cancelling both handles drops any response still in flight so it cannot follow
            // onTimeout.
            cancelHandle(uploadHandle);
            cancelHandle(statusHandle);

            handler.removeCallbacks(pollTask);

            if (listener != null) {
                listener.onTimeout();
                listener = null;
            }
        }
    };

    /**
     * Skips null or already cancelled handles, so it can run before any request has been made.
     */
    private void cancelHandle(ApiClient.CallHandle handle) {
        if (handle != null && !handle.isCancelled()) {
            handle.cancel();
        }
    }

    public interface DetectionListener {
        void onPending();
        void onSuccess(ApiResponseMap body);
        void onError(Throwable error);
        void onTimeout();
        void onRejected(ApiResponseMap body);
    }
}
