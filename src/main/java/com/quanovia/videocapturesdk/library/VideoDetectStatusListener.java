package com.quanovia.videocapturesdk.library;

@SuppressWarnings("unused")
public interface VideoDetectStatusListener {

    /**
     * Statuses run in this order for one detection: PROCESSING, UPLOADING, DETECTING, then one of
     * the three end states.
     */
    enum VideoDetectStatus {
        PROCESSING,
        UPLOADING,
        DETECTING,
        DETECT_SUCCESS,
        DETECT_FAIL,
        DETECT_TIMEOUT,
    }

    /**
     * When last status of mutually exclusive status changes.
     * {@link VideoDetectStatus}
     */
    void onVideoDetectStatusChange(VideoDetectStatus lastStatus);

    /**
     * When video processing or the detect request fails.
     */
    void onError(VideoDetectStatus lastStatus, Throwable throwable);

    void onVideoDetectSuccess(ApiResponseMap successfulResponse);

}
