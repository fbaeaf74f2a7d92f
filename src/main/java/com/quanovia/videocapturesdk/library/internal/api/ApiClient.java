/*
 * Declares the two asynchronous server operations the capture flow uses: uploading a recorded
 * capture and polling its processing status. Each returns a CallHandle at once and reports later
 * through a ResponseCallback.
 */
package com.quanovia.videocapturesdk.library.internal.api;

import android.support.annotation.Nullable;

import com.quanovia.videocapturesdk.library.ApiResponseMap;
import com.quanovia.videocapturesdk.library.LocationCoordinates;

import java.io.File;
import java.util.HashMap;

// For implementation, see ApiClientImpl.

public interface ApiClient {

    /**
     * location may be null, in which case no coordinates are sent.
     */
    ApiClient.CallHandle uploadDetection(double captureTimestamp, double sentTimestamp, long captureSize,
                                     double clockDiff, boolean isAutoFocused, boolean isFocusLocked,
                                     String deviceId,
                                     File captureFile, @Nullable LocationCoordinates location,
                                     HashMap extras, ApiClient.ResponseCallback<ApiResponseMap> callback);

    ApiClient.CallHandle fetchStatus(String detectionId, long sentTimestamp, ApiClient.ResponseCallback<ApiResponseMap> callback);

    /**
     * cancel stops delivery to the callback, and isCancelled reports whether that has happened.
     */
    interface CallHandle {
        void cancel();
        boolean isCancelled();
    }

    /**
     * One of these is invoked per call unless the handle was cancelled first.
     */
    interface ResponseCallback<T> {
        void onSuccess(int responseCode, T body);
        void onFailure(Throwable error);
    }
}
