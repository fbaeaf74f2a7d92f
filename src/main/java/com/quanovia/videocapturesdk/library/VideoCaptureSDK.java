/*
 * Keeps one process-wide instance that stores the capture-screen settings, opens the capture
 * screen, and runs the pipeline that processes a recorded video, uploads it and waits for
 * detection. Each stage of that pipeline reports its status to registered listeners through a
 * shared multi-listener. `init` must run once before `getInstance`, and the constructor sets up
 * the device id, the video processor and `LoginProcess` in that order. Opening the capture screen
 * also refreshes `clockDiff`, trying UDP first and then HTTP. The detection session created after
 * processing reads `clockDiff`, `locationCoordinates` and `extras`.
 */
package com.quanovia.videocapturesdk.library;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.quanovia.videocapturesdk.library.internal.clocksync.ClockDiffHttpTask;
import com.quanovia.videocapturesdk.library.internal.clocksync.ClockDiffUdpTask;
import com.quanovia.videocapturesdk.library.internal.api.DetectionSession;
import com.quanovia.videocapturesdk.library.internal.api.ApiClientFactory;
import com.quanovia.videocapturesdk.library.internal.constants.CaptureConstants;
import com.quanovia.videocapturesdk.library.internal.processing.FfmpegProcessor;
import com.quanovia.videocapturesdk.library.internal.util.Camera2Checker;
import com.quanovia.videocapturesdk.library.internal.util.ResponseUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.Future;

/**
 * For your application, it's recommended that you isolate the lifetime of this class to your application
 * scope, since it doesn't have a destroy-like method.
 */
@SuppressWarnings({"unused", "ResultOfMethodCallIgnored", "TryFinallyCanBeTryWithResources"})
public final class VideoCaptureSDK {

    // Initial values for `captureMinZoom` and `captureMaxZoom`; this class itself only assigns
    // them.
    public static final float DEFAULT_CAPTURE_MIN_ZOOM = 0.0f;
    public static final float DEFAULT_CAPTURE_MAX_ZOOM = 1.0f;

    private final String deviceId;
    private final VideoDetectStatusMultiListener videoDetectStatusMultiListener;
    // May be null. It is read when processing finishes, not when `startVideoDetect` is called, so
    // a value set between those two moments is the one sent.
    private LocationCoordinates locationCoordinates;

    private float captureMinZoom = DEFAULT_CAPTURE_MIN_ZOOM;
    private float captureMaxZoom = DEFAULT_CAPTURE_MAX_ZOOM;
    private FfmpegProcessor videoProcessor;
    // Future returned by the processor; kept only so a newer detect request can cancel it.
    private Future<?> videoProcessorJob;
    // Replaced each time processing succeeds and never cleared, so `stopVideoDetectIfAny` also
    // calls `cancel()` on sessions that already finished.
    private DetectionSession videoDetectJob;
    private WeakReference<CameraScreenUiEventListener> uiEventListenerWeakReference;
    // Null until the first detect run. Each stage stores its status here before notifying, and
    // `onError` passes this value so listeners know which stage failed.
    private VideoDetectStatusListener.VideoDetectStatus lastVideoDetectStatus;
    private ApiResponseMap lastApiResponse;
    // Holds the caller's map itself, so changes the caller makes after `setExtras` are seen by the
    // next detection session.
    private HashMap<String, String> extras;
    // Interpreted as a color resource id by `getExtras`.
    private int overlayColorToCameraPreview;
    private String customText;
    private int backgroundColor;
    // Stays 0.0 until a UDP or HTTP clock sync reports not blocked; later successes overwrite it.
    private double clockDiff;
    private static VideoCaptureSDK instance;
    // Becomes true from the UDP result. The UDP task only starts while this is false, so nothing
    // in this class sets it back to false, and every later `UpdateClockDiff` call then does
    // nothing.
    private boolean udpBlocked;
    // Same rule as `udpBlocked`: the HTTP task only starts while this is false, so once true it
    // stays true.
    private boolean httpBlocked;
    private OnUdpStateChangeListener onUDPStateChangeListener;
    private OnHttpStateChangeListener onHTTPStateChangeListener;

    // The key is checked first, so an invalid key throws before the processor is created or login
    // is initialised.
    private VideoCaptureSDK(String apiKey, Context context) {

        if (apiKey == null || apiKey.isEmpty())
            throw new IllegalArgumentException("API key null or empty");

        this.deviceId = Camera2Checker.getDeviceId(context);
        this.videoProcessor = new FfmpegProcessor(context.getAssets(), context.getFilesDir());
        // Needs `deviceId` from the line above, so these two steps cannot swap.
        LoginProcess.init(apiKey, deviceId);
        videoDetectStatusMultiListener = new VideoDetectStatusMultiListener();
    }

    // Locks on the class so two concurrent calls cannot both create an instance. A second call
    // throws rather than replacing the first instance.
    public static void init(String apiKey, Context context) {
        synchronized (VideoCaptureSDK.class) {

            if (instance != null) throw new IllegalStateException("VideoCaptureSDK already initialized!");

            instance = new VideoCaptureSDK(apiKey, context);
        }
    }

    // Never creates the instance. It checks once without the lock and again inside it, and throws
    // in both cases when `init` has not run.
    public static VideoCaptureSDK getInstance() {
        if (instance == null) {
            synchronized (VideoCaptureSDK.class) {
                if (instance == null) throw new IllegalStateException("VideoCaptureSDK not initialized!");
            }
        }
        return instance;
    }

    /**
     * Leave location coordinates null if you don't need or have no permission/access to location.
     */
    public void setLocationCoordinates(LocationCoordinates locationCoordinates) {
        this.locationCoordinates = locationCoordinates;
    }

    /**
     * Returned instance can be null
     */
    @Nullable
    public ApiResponseMap getLastApiResponse() {
        return lastApiResponse;
    }

    /**
     * Start video capturing activity (screen)
     */
    public void startVideoCaptureActivity(Context context) {
        // The bundle is built now, so the colors and text must be set before this call. The
        // clock-diff refresh below starts after the screen is launched and may finish after it
        // opens.
        VideoCaptureActivity.startActivity(context, getExtras(context));

        //Do Clock Diff Update
        UpdateClockDiff();
    }

    /**
     * Start video capturing activity (screen) for result
     */
    public void startVideoCaptureActivityForResult(Activity activity, int requestCode) {
        VideoCaptureActivity.startActivityForResult(activity, requestCode, getExtras(activity));

        //Do Clock Diff Update
        UpdateClockDiff();
    }

    /**
     * Register a video detect status listener, listener must have good feasible lifetime.
     * Listener callbacks are executed on main thread.
     */
    public void registerVideoDetectStatusListener(VideoDetectStatusListener listener) {
        videoDetectStatusMultiListener.addListener(listener);
    }

    /**
     * Unregister a video detect status listener
     */
    public void unregisterVideoDetectStatusListener(VideoDetectStatusListener listener) {
        videoDetectStatusMultiListener.removeListener(listener);
    }

    /**
     * Set camera screen ui events listener, internal weak reference is kept, so therefore provided
     * rich lifecycle is not required.
     */
    public void setCameraScreenUiListener(@Nullable CameraScreenUiEventListener listener) {
        // Passing null still stores a reference, whose `get()` returns null, so `reportUiEvent`
        // falls back to the no-op adapter.
        uiEventListenerWeakReference = new WeakReference<>(listener);
    }

    // Returns the registered listener if it is still reachable, otherwise a fresh no-op adapter,
    // so callers never have to test for null.
    CameraScreenUiEventListener reportUiEvent() {
        if (uiEventListenerWeakReference != null && uiEventListenerWeakReference.get() != null) {
            return uiEventListenerWeakReference.get();
        } else {
            return new CameraScreenUiEventListener.Adapter() {};
        }
    }

    // Drives one request: PROCESSING, then UPLOADING once the processor succeeds, then the
    // session's callbacks decide DETECTING and the final outcome. `captureTimestamp` goes to both
    // the processor and the session.
    void startVideoDetect(String videoPath, final double captureTimestamp, final String apiToken) {

        // Cancels any earlier processing future and detection session before the fields below are
        // overwritten with the new ones.
        stopVideoDetectIfAny();

        // The assignment inside the argument stores the status before listeners are notified, so a
        // failure in the next step is reported with PROCESSING.
        videoDetectStatusMultiListener.onVideoDetectStatusChange(lastVideoDetectStatus = VideoDetectStatusListener.VideoDetectStatus.PROCESSING);

        videoProcessorJob = videoProcessor.process(videoPath, CaptureConstants.VIDEO_MIME_TYPE, captureTimestamp, new FfmpegProcessor.ProcessCallback() {

            @Override
            public void onSuccess(File processedFile, String mime) {

                videoDetectStatusMultiListener.onVideoDetectStatusChange(lastVideoDetectStatus = VideoDetectStatusListener.VideoDetectStatus.UPLOADING);

                // Built inside the processor callback, so location, `clockDiff` and `extras` are
                // read at this moment.
                videoDetectJob = new DetectionSession(ApiClientFactory.createClient(apiToken), processedFile, captureTimestamp, deviceId, locationCoordinates, clockDiff, extras);
                videoDetectJob.setListener(new DetectionSession.DetectionListener() {

                    @Override
                    public void onPending() {
                        videoDetectStatusMultiListener.onVideoDetectStatusChange(lastVideoDetectStatus = VideoDetectStatusListener.VideoDetectStatus.DETECTING);
                    }

                    // Stores the response but reports DETECTING again, so listeners can get
                    // DETECTING twice: once from `onPending` and once here.
                    @Override
                    public void onSuccess(ApiResponseMap map) {
                        lastApiResponse = map;
                        videoDetectStatusMultiListener.onVideoDetectStatusChange(lastVideoDetectStatus = VideoDetectStatusListener.VideoDetectStatus.DETECTING);
                    }

                    @Override
                    public void onRejected(ApiResponseMap map) {
                        lastApiResponse = map;
                        // A rejected response still counts as success when its "synced" entry
                        // converts to true. Success goes through `onVideoDetectSuccess` without a
                        // separate status-change call, while failure goes through a DETECT_FAIL
                        // status change.
                        if (ResponseUtils.toBoolean(map.getMap().get("synced"))) {
                            lastVideoDetectStatus =VideoDetectStatusListener.VideoDetectStatus.DETECT_SUCCESS;
                            videoDetectStatusMultiListener.onVideoDetectSuccess(map);
                        } else {
                            lastVideoDetectStatus = VideoDetectStatusListener.VideoDetectStatus.DETECT_FAIL;
                            videoDetectStatusMultiListener.onVideoDetectStatusChange(lastVideoDetectStatus);
                        }

                    }

                    @Override
                    public void onTimeout() {
                        videoDetectStatusMultiListener.onVideoDetectStatusChange(lastVideoDetectStatus = VideoDetectStatusListener.VideoDetectStatus.DETECT_TIMEOUT);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // The status is not changed here. An error after the processor succeeded
                        // is reported with UPLOADING, or DETECTING if `onPending` already ran.
                        videoDetectStatusMultiListener.onError(lastVideoDetectStatus, new IllegalStateException("Video detect failed", throwable));
                    }
                });
            }

            @Override
            public void onFailure() {

                // Reports whatever status was stored last, which is normally PROCESSING, set when
                // this run started.
                videoDetectStatusMultiListener.onError(lastVideoDetectStatus, new IllegalStateException("Video processing failed"));
            }
        });
    }

    private void stopVideoDetectIfAny() {

        // Only unfinished futures are cancelled, and `true` lets a running task be interrupted.
        if (videoProcessorJob != null && !videoProcessorJob.isDone()) {
            videoProcessorJob.cancel(true);
        }

        if (videoDetectJob != null) {
            videoDetectJob.cancel();
        }
    }

    public void setExtras(HashMap<String, String> extras) {
        this.extras = extras;
    }

    public void setOverlayColorToCameraPreview(int overlayColorToCameraPreview) {
        this.overlayColorToCameraPreview = overlayColorToCameraPreview;
    }

    public void setCustomText(String customText) {
        this.customText = customText;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    // overlayColorToCameraPreview is treated as a color resource id and the resolved color is sent;
    // if the lookup throws, the stored value is used unchanged as a color.
    public Bundle getExtras(Context context) {
        // Starts with the raw value so it survives when the resource lookup below throws.
        int overlayColor = overlayColorToCameraPreview;
        try {
            overlayColor = ContextCompat.getColor(context, overlayColorToCameraPreview);
        } catch (Exception e) {
        }
        Bundle bundle = new Bundle();
        bundle.putInt("overlayColor", overlayColor);
        bundle.putInt("backgroundColor", backgroundColor);
        bundle.putString("customText", customText);
        return bundle;
    }

    public void setOnUDPStateChangeListener(OnUdpStateChangeListener onUDPStateChangeListener) {
        this.onUDPStateChangeListener = onUDPStateChangeListener;
    }

    public void setOnHTTPStateChangeListener(OnHttpStateChangeListener onHTTPStateChangeListener) {
        this.onHTTPStateChangeListener = onHTTPStateChangeListener;
    }

    // Returns 0.0 until a clock sync succeeds.
    public double getClockDiff() {
        return clockDiff;
    }

    public boolean isUdpBlock() {
        return udpBlocked;
    }

    public boolean isHttpBlock() {
        return httpBlocked;
    }

    // Outcomes: if UDP is not blocked, `clockDiff` is set and the UDP listener gets false. If UDP
    // is blocked and HTTP is not, the UDP listener gets true and the HTTP task runs. If both are
    // blocked, no listener is called. If `udpBlocked` was already true, nothing runs at all.
    public void UpdateClockDiff() {

        if (isUdpBlock() == false) {

            new ClockDiffUdpTask(new ClockDiffUdpTask.ClockDiffUdpListener() {
                @Override
                public void onResult(boolean blockStatus, double clockDiffValue) {

                    // Stored before branching, so `isUdpBlock` reflects this result even when no
                    // listener is set.
                    udpBlocked = blockStatus;

                    if (blockStatus == false) {
                        clockDiff = clockDiffValue;
                        Log.i("Tunity Video SDK", String.format("Clock Diff Detected - %f", clockDiffValue));
                        if (onUDPStateChangeListener != null) {
                            onUDPStateChangeListener.onUdpStateChangeListener(udpBlocked);
                        }
                    } else {

                        //UDP is blocked: fall back to HTTP unless HTTP is blocked too
                        if (httpBlocked == false) {
                            if (onUDPStateChangeListener != null) {
                                onUDPStateChangeListener.onUdpStateChangeListener(udpBlocked);
                            }
                            new ClockDiffHttpTask(new ClockDiffHttpTask.ClockDiffHttpListener() {
                                @Override
                                public void onResult(boolean blockStatus, double clockDiffValue) {

                                    // Unlike the UDP path, the HTTP listener is called whether or
                                    // not HTTP is blocked.
                                    httpBlocked = blockStatus;

                                    if (blockStatus == false) {
                                        clockDiff = clockDiffValue;
                                        Log.i("Tunity Video SDK", String.format("Clock Diff Detected - %f", clockDiffValue));
                                    }

                                    if (onHTTPStateChangeListener != null) {
                                        onHTTPStateChangeListener.onHttpStateChangeListener(httpBlocked);
                                    }
                                }
                            }).execute();
                        }

                    }


                }
            }).execute();
        }

    }
}
