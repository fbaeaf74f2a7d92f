/*
 * Records a fixed-length back-camera clip through camera2 and MediaRecorder behind the CameraView
 * calls. getView opens the camera and returns a fresh preview view; the device callback, the
 * surface callback and startRecording each rebuild the single capture session through
 * startSession, which adds whichever of the preview and recorder surfaces exist at that moment.
 * Once a recording session is configured the recorder starts, the overlay animates, and
 * stopRecordingTask ends the clip after CAPTURE_TIME and reports the file. Camera callbacks and
 * delayed tasks all run on handler, and stopPreview does nothing unless getView has set cameraOpen
 * first.
 */
package com.quanovia.videocapturesdk.library.internal.camera;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.quanovia.videocapturesdk.library.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Camera implementation based on the android.hardware.camera2 API, the twin of CameraRecorder:
 * startRecording records a capture, stopPreview releases the camera.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class Camera2VideoRecorder implements CameraView {

    /**
     * Portrait target size; startRecording passes the two swapped to setVideoSize, so the file is
     * encoded 1920x1080 and the orientation hint of 90 degrees marks it for upright playback,
     * while PreviewSurface keeps the same 9:16 ratio on screen.
     */
    private static final int TARGET_WIDTH = 1080;
    private static final int TARGET_HEIGHT = 1920;
    /**
     * Clip length in milliseconds: the overlay's completion runs from 0 to 1 over the same span
     * the recording lasts before stopRecordingTask ends it.
     */
    private static final int CAPTURE_TIME = 1600;

    private final Context context;
    private final File outputFile;
    private final int focusColor;
    private final CameraFocusOverlayDrawable focusOverlay;
    /**
     * Bound to the looper of the thread that builds this object; the camera device and session
     * callbacks and the delayed tasks are all posted to it.
     */
    private final Handler handler = new Handler();

    private CameraViewListener callback;
    private PreviewSurface preview;
    private CameraDevice cameraDevice;
    private CameraCaptureSession session;
    private MediaRecorder recorder;

    /**
     * cameraOpen means a camera was requested and is set in getView before any device exists;
     * cameraDevice is set only once onOpened arrives.
     */
    private boolean cameraOpen;
    /**
     * Set only by readyTask, so isReady is false during the warm-up after each getView.
     */
    private boolean previewReady;
    /**
     * Follows the life of the preview surface; startSession adds that surface only while it is
     * true.
     */
    private boolean surfaceReady;
    private boolean recording;
    /**
     * Seconds since 1970 as a fraction, for example 12345 ms gives 12.345; handed to onCaptured.
     */
    private double recordingStartTime;

    public Camera2VideoRecorder(Context context, File outputFile, int focusColor) {
        this.context = context;
        this.outputFile = outputFile;
        this.focusColor = focusColor;

        focusOverlay = new CameraFocusOverlayDrawable(context, focusColor);
        // 128 of 255 draws the overlay at about half opacity over the preview.
        focusOverlay.setAlpha(128);
    }

    @Override
    public View getView() {
        // Each new view starts in the not-ready colour and reports focus lost; readyTask switches
        // to focusColor after the warm-up.
        focusOverlay.setRectangleColor(ContextCompat.getColor(context, R.color.videocapture_overlay_not_ready));
        if (callback != null) {
            callback.onFocusChanged(false);
        }
        preview = new PreviewSurface(context);
        cameraOpen = true;
        previewReady = false;
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            // findBackCameraId throws when no camera faces back, and openCamera can throw too;
            // either way the catch reports onCameraError and the result arrives later through
            // stateCallback.
            manager.openCamera(findBackCameraId(manager), stateCallback, handler);
        } catch (Exception ex) {
            onCameraError();
        }
        // Warm-up of 3000 ms, posted whether or not the camera could be opened.
        handler.postDelayed(readyTask, 3000);
        return preview;
    }

    @Override
    public void startRecording() {
        // Ignored until onOpened has stored the device.
        if (!cameraOpen || cameraDevice == null) {
            return;
        }
        try {
            // A recorder left over from an earlier clip is freed first, so only one holds the
            // output file.
            releaseRecorder();
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(outputFile.toString());
            recorder.setVideoSize(TARGET_HEIGHT, TARGET_WIDTH);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOrientationHint(90);
            // prepare must run before getSurface, since the recorder surface exists only after it.
            recorder.prepare();
            startSession(recorder.getSurface());
            // Set once startSession returns; the session callback arrives later on handler and
            // starts the recorder only if this flag is true by then.
            recording = true;
        } catch (Exception ex) {
            // The half-built recorder is freed and the listener told; recording stays false, so
            // isReady can become true again.
            releaseRecorder();
            onCameraError();
        }
    }

    @Override
    public void stopPreview() {
        if (!cameraOpen) {
            return;
        }
        // The recorder stops before its session closes and the session before the device; removing
        // the tasks keeps a pending stop or ready step from reporting after the camera is gone.
        stopRecording();
        closeSession();
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        // With cameraOpen false, an onOpened that arrives late closes the device it gets.
        cameraOpen = false;

        handler.removeCallbacks(stopRecordingTask);
        handler.removeCallbacks(readyTask);
    }

    @Override
    public void stopRecording() {
        if (!recording) {
            return;
        }
        // The current session is not rebuilt here; it stays until stopPreview or the next
        // startSession replaces it.
        releaseRecorder();
        recording = false;
    }

    @Override
    public void setListener(@Nullable CameraViewListener callback) {
        this.callback = callback;
    }

    @Override
    public boolean isReady() {
        // True only when a camera was requested, the warm-up is over and no clip is in progress.
        return cameraOpen && previewReady && !recording;
    }

    @Override
    public Drawable getOverlay() {
        return focusOverlay;
    }

    private static String findBackCameraId(CameraManager manager) throws Exception {
        // Takes the first listed camera whose LENS_FACING is back; a camera with no facing value
        // is skipped.
        for (String cameraId : manager.getCameraIdList()) {
            Integer facing = manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                return cameraId;
            }
        }
        throw new IllegalStateException("No back camera");
    }

    /**
     * One session for the preview surface, once it exists, and the recorder's surface while
     * recording; the recorder starts when its session is configured.
     */
    private void startSession(@Nullable final Surface recorderSurface) throws Exception {
        final List<Surface> surfaces = new ArrayList<>();
        // Before surfaceCreated the preview surface cannot be used, so a session may be
        // recording-only; surfaceCreated calls back here to add the preview once it exists.
        if (surfaceReady) {
            surfaces.add(preview.getHolder().getSurface());
        }
        if (recorderSurface != null) {
            surfaces.add(recorderSurface);
        }
        // With nothing to show or record, any existing session is left in place.
        if (surfaces.isEmpty()) {
            return;
        }
        // One session per device: the old session is closed before the new one is requested.
        closeSession();
        cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(@NonNull CameraCaptureSession configured) {
                // The device was closed by stopPreview or a device error while the session was
                // being configured, so the new session is dropped.
                if (cameraDevice == null) {
                    configured.close();
                    return;
                }
                session = configured;
                try {
                    // TEMPLATE_RECORD when the recorder surface is part of the session,
                    // TEMPLATE_PREVIEW otherwise.
                    CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(recorderSurface == null
                            ? CameraDevice.TEMPLATE_PREVIEW : CameraDevice.TEMPLATE_RECORD);
                    for (Surface surface : surfaces) {
                        builder.addTarget(surface);
                    }
                    // The repeating request keeps frames flowing to every surface in the session;
                    // no per-frame callback is needed.
                    session.setRepeatingRequest(builder.build(), null, handler);
                    // A recorder surface with recording false means startRecording did not finish;
                    // the session then only previews.
                    if (recorderSurface != null && recording) {
                        recordingStartTime = System.currentTimeMillis() / 1000.0;
                        // The recorder starts only now, when frames can reach its surface; an
                        // exception from here on reaches onCameraError through the catch.
                        recorder.start();
                        ObjectAnimator.ofFloat(focusOverlay, "completion", 0.0f, 1.0f).setDuration(CAPTURE_TIME).start();
                        handler.postDelayed(stopRecordingTask, CAPTURE_TIME);
                    }
                } catch (Exception ex) {
                    onCameraError();
                }
            }

            @Override
            public void onConfigureFailed(@NonNull CameraCaptureSession failed) {
                onCameraError();
            }
        }, handler);
    }

    private void closeSession() {
        if (session != null) {
            session.close();
            session = null;
        }
    }

    private void releaseRecorder() {
        if (recorder != null) {
            try {
                // stop throws IllegalStateException on a recorder that was prepared but never
                // started; ignoring it lets reset and release still run.
                recorder.stop();
            } catch (IllegalStateException ignore) {
            }
            recorder.reset();
            recorder.release();
            recorder = null;
        }
    }

    private void onCameraError() {
        if (callback != null) {
            callback.onError();
        }
    }

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            // The screen may have let the camera go while it was opening.
            if (!cameraOpen) {
                camera.close();
                return;
            }
            cameraDevice = camera;
            try {
                startSession(null);
            } catch (Exception ex) {
                onCameraError();
            }
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            // A disconnect closes quietly without onError; with cameraDevice null, startRecording
            // becomes a no-op.
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            camera.close();
            cameraDevice = null;
            onCameraError();
        }
    };

    /**
     * Runs CAPTURE_TIME after recorder.start; the recording check skips the report when the clip
     * was already stopped.
     */
    private final Runnable stopRecordingTask = new Runnable() {
        @Override
        public void run() {
            if (recording) {
                stopRecording();
                if (callback != null) {
                    callback.onCaptured(outputFile, recordingStartTime);
                }
            }
        }
    };

    private final Runnable readyTask = new Runnable() {
        @Override
        public void run() {
            // Set by the timer alone, even when the camera failed to open.
            previewReady = true;
            focusOverlay.setRectangleColor(focusColor);
            if (callback != null) {
                callback.onFocusChanged(true);
            }
        }
    };

    /**
     * The preview, kept at 1080:1920 like CameraRecorder's; the camera draws into it once its
     * surface exists.
     */
    private class PreviewSurface extends SurfaceView implements SurfaceHolder.Callback {

        PreviewSurface(Context context) {
            super(context);
            // Registering as callback is what keeps surfaceReady in step with the surface.
            getHolder().addCallback(this);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceReady = true;
            // Starts the preview session when the camera opened before the surface existed; during
            // a recording the running session is left alone.
            if (cameraDevice != null && !recording) {
                try {
                    startSession(null);
                } catch (Exception ex) {
                    onCameraError();
                }
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Only the flag is cleared; the session drawing into this surface is not closed here.
            surfaceReady = false;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // Fills the larger share of the space at 9:16, e.g. 1080x1600 given: 1080 >=
            // 1080*1600/1920 = 900, so it measures 1080x1920; 720x1920 given: 720 < 1080, so
            // 1080x1920 again, overflowing the given width.
            if (width >= TARGET_WIDTH * height / TARGET_HEIGHT) {
                setMeasuredDimension(width, TARGET_HEIGHT * width / TARGET_WIDTH);
            } else {
                setMeasuredDimension(TARGET_WIDTH * height / TARGET_HEIGHT, height);
            }
        }
    }
}
