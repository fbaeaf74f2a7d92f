/*
 * Records one short clip with the legacy Camera API and a MediaRecorder, and uses a focus overlay
 * drawable to show readiness and progress. getView opens the camera and returns a PreviewSurface,
 * whose holder callbacks configure and start the preview; three seconds later readyTask marks the
 * view ready. startRecording hands the unlocked camera to a MediaRecorder capped at CAPTURE_TIME.
 * The clip ends on the max-duration event or on a fallback timer, and either path reports the file
 * through onRecordingFinished. stopPreview tears this down and cancels every pending handler task.
 */
package com.quanovia.videocapturesdk.library.internal.camera;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.quanovia.videocapturesdk.library.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Camera implementation based on the legacy android.hardware.Camera API.
 */
public class CameraRecorder implements CameraView {

    /**
     * Only the proportion matters: these are passed to PreviewSurface.setAspectRatio to size the
     * view in portrait, not to the encoder.
     */
    private static final int TARGET_WIDTH = 1080;
    private static final int TARGET_HEIGHT = 1920;
    /**
     * In milliseconds, this is the recorder's max duration, the progress animation length and the
     * base of the fallback stop (1600 + 3000 = 4600 ms).
     */
    private static final int CAPTURE_TIME = 1600;

    private Context context;
    private final File outputFile;
    private PreviewSurface preview;

    /**
     * Bound to the looper of the thread that constructs this object, so readyTask, the animation
     * and the fallback stop all run there.
     */
    private Handler handler = new Handler();

    /**
     * True only between a successful recorder.start() and stopRecording; it guards against
     * reporting twice and makes isReady false.
     */
    private boolean recording;

    private Camera camera;

    /**
     * Wall-clock seconds as a fraction, e.g. 12345 ms gives 12.345; it is set after prepare() and
     * handed to onCaptured.
     */
    private double recordingStartTime;
    private CameraViewListener callback;

    private CameraFocusOverlayDrawable focusOverlay;
    private MediaRecorder recorder;

    /**
     * Set by getView and cleared by stopPreview; startRecording and stopPreview do nothing while
     * it is false.
     */
    private boolean cameraOpen;
    /**
     * Becomes true only when readyTask fires, 3000 ms after getView.
     */
    private boolean previewReady;

    private int focusColor;

    public CameraRecorder(Context context, File outputFile, int focusColor) {
        this.outputFile = outputFile;
        this.context = context;
        this.focusColor = focusColor;

        // The overlay is drawn at half opacity (128 of 255) from the start.
        focusOverlay = new CameraFocusOverlayDrawable(context, this.focusColor);
        focusOverlay.setAlpha(128);
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView() {
        // Before the camera opens, the overlay switches to the not-ready colour and the listener
        // is told focus is false, so the UI is not ready until readyTask runs.
        focusOverlay.setRectangleColor(ContextCompat.getColor(context, R.color.videocapture_overlay_not_ready ));
        if (callback != null) {
            callback.onFocusChanged(false);
        }
        camera = Camera.open();
        preview = new PreviewSurface(context, camera);
        preview.setAspectRatio(TARGET_WIDTH, TARGET_HEIGHT);

        cameraOpen = true;
        previewReady = false;

        // The ready state comes from this fixed delay, not from any focus callback.
        handler.postDelayed(readyTask, 3000);

        return preview;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void stopPreview() {
        if (!cameraOpen) {
            return;
        }

        // Recording stops first so the MediaRecorder lets go of the camera before
        // camera.release().
        stopRecording();

        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            // Detaching the holder callback keeps later surface events from reaching
            // PreviewSurface, whose own camera field still points at the released camera.
            preview.getHolder().removeCallback(preview);
            camera.release();
            camera = null;
        }
        cameraOpen = false;

        // Pending tasks are cancelled so none fires after teardown, for example readyTask marking
        // a closed camera as ready.
        handler.removeCallbacks(progressAnimationTask);
        handler.removeCallbacks(stopRecordingTask);
        handler.removeCallbacks(readyTask);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void startRecording() {
        if (!cameraOpen) {
            return;
        }

        try {
            // Any earlier recorder is stopped and released before a new one is built.
            releaseRecorder();
            recorder = new MediaRecorder();

            // Starts a single autofocus pass before the camera is handed over; its result is
            // ignored.
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    // Do nothing
                }
            });

            // The camera must be unlocked before setCamera so MediaRecorder can use it, and the
            // sources must be set before setProfile.
            camera.unlock();
            recorder.setCamera(camera);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            CamcorderProfile cpProfile = chooseProfile();
            // If no listed profile exists, the recorder is left with only its sources, duration
            // and output set.
            if (cpProfile != null) {
                recorder.setProfile(cpProfile);
            }
            recorder.setMaxDuration(CAPTURE_TIME);
            recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                public void onInfo(MediaRecorder recorder, int what, int inserted) {
                    // When the cap is reached during a recording, the fallback timer is cancelled
                    // and the clip is finished here.
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        if (recording) {
                            handler.removeCallbacks(stopRecordingTask);
                            onRecordingFinished();
                        }
                    }
                }
            });
            recorder.setOutputFile(outputFile.toString());
            recorder.setPreviewDisplay(preview.getHolder().getSurface());
            recorder.prepare();
            recordingStartTime = System.currentTimeMillis() / 1000.0;
            // The progress animation starts 30 ms later and runs for CAPTURE_TIME.
            handler.postDelayed(progressAnimationTask, 30);

            // Fallback stop in case the max-duration info never arrives
            handler.postDelayed(stopRecordingTask, CAPTURE_TIME + 3000);
            // recording is set only after start() returns; if any step throws, the catch releases
            // the recorder, reports onError and leaves recording false.
            recorder.start();
            recording = true;
        } catch (Exception ex) {
            releaseRecorder();
            if (callback != null) {
                callback.onError();
            }
        }
    }

    @Override
    public void stopRecording() {
        if (!recording) {
            return;
        }

        // This does not relock or release the camera; that happens only in stopPreview.
        releaseRecorder();
        recording = false;
    }

    @Override
    public void setListener(@Nullable CameraViewListener callback) {
        this.callback = callback;
    }

    @Override
    public boolean isReady() {
        // Ready means the camera is open, the 3-second delay has passed and no clip is in
        // progress.
        return cameraOpen && previewReady && !recording;
    }

    @Override
    public Drawable getOverlay() {
        return focusOverlay;
    }

    /**
     * Returns the first profile the device has, checking 1080P, then HIGH, then 480P, or null if
     * it has none.
     */
    private CamcorderProfile chooseProfile() {
        int qualities[] = {CamcorderProfile.QUALITY_1080P, CamcorderProfile.QUALITY_HIGH,
                CamcorderProfile.QUALITY_480P};

        for (int i = 0; i < qualities.length; i++) {
            if (CamcorderProfile.hasProfile(qualities[i])) {
                return CamcorderProfile.get(qualities[i]);
            }
        }
        return null;
    }

    private void releaseRecorder() {
        if (recorder != null) {
            try {
                // stop() throws IllegalStateException when the recorder never started; that is
                // ignored so reset and release always run.
                recorder.stop();
            } catch (IllegalStateException ignore) {
            }
            recorder.reset();
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Reached from the max-duration listener or the fallback task; both check recording first, so
     * only the first one reports the file.
     */
    private void onRecordingFinished() {
        stopRecording();
        if (callback != null) {
            callback.onCaptured(outputFile, recordingStartTime);
        }
    }

    private final Runnable stopRecordingTask = new Runnable() {
        @Override
        public void run() {
            if (recording) {
                onRecordingFinished();
            }
        }
    };
    private final Runnable progressAnimationTask = new Runnable() {
        @Override
        public void run() {
            // ObjectAnimator drives the "completion" property through a setCompletion(float)
            // setter on the overlay, from 0 to 1 over CAPTURE_TIME.
            ObjectAnimator animator = new ObjectAnimator();
            animator.setTarget(focusOverlay);
            animator.setPropertyName("completion");
            animator.setDuration(CAPTURE_TIME);
            animator.setFloatValues(0.0f, 1.0f);
            animator.start();
        }
    };
    private final Runnable readyTask = new Runnable() {
        @Override
        public void run() {
            // Besides flipping readiness, this restores the configured focus colour that getView
            // replaced with the not-ready colour.
            previewReady = true;
            focusOverlay.setRectangleColor(focusColor);
            if (callback != null) {
                callback.onFocusChanged(true);
            }
        }
    };

    @SuppressWarnings("deprecation")
    class PreviewSurface extends SurfaceView implements SurfaceHolder.Callback {
        /**
         * Zero means no aspect ratio has been set yet, and onMeasure then uses the spec sizes
         * unchanged.
         */
        private int previewWidth = 0;
        private int previewHeight = 0;
        private Camera camera;
        private final SurfaceHolder holder;

        public PreviewSurface(Context context, Camera camera) {
            super(context);
            this.camera = camera;

            holder = getHolder();
            holder.addCallback(this);
        }

        /**
         * Attaches the camera to the new surface; an IOException is reported to the listener.
         */
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                if (callback != null) {
                    callback.onError();
                }
            }
        }

        /**
         * Stops the preview but leaves releasing the camera to stopPreview.
         */
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (camera != null) {
                camera.stopPreview();
            }
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            // Skips configuration when the holder no longer has a surface.
            if (this.holder.getSurface() == null) {
                return;
            }

            try {
                Camera.Parameters parameters = camera.getParameters();
                // Camera sizes are landscape while the surface is portrait; chooseOptimalSize
                // accounts for this by comparing width/height against h/w.
                Camera.Size size = chooseOptimalSize(parameters.getSupportedPreviewSizes(), w, h);
                parameters.setPreviewSize(size.width, size.height);

                // The display orientation is fixed at 90 degrees to match the portrait layout.
                camera.setDisplayOrientation(90);

                List<String> focusModes = camera.getParameters().getSupportedFocusModes();
                // Continuous-video focus is preferred, then auto; if neither is supported, the
                // focus mode is left as it is.
                if (focusModes.indexOf(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) > -1) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    Log.d("CAMERA_ACTIVITY","FOCUS MODE -"+ Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }
                else if (focusModes.indexOf(Camera.Parameters.FOCUS_MODE_AUTO) > -1) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    Log.d("CAMERA_ACTIVITY","FOCUS MODE -"+ Camera.Parameters.FOCUS_MODE_AUTO);
                }

                // One device model skips focus areas, metering areas and spot metering entirely.
                if (!Build.MODEL.equals("GT-N8013")) {

                    if (parameters.getMaxNumFocusAreas() > 0) {
                        // Area coordinates run from -1000 to 1000 across the frame, so this is a
                        // centred box 300/2000 (15%) of each side at the maximum weight of 1000.
                        final Camera.Area focusA = new Camera.Area(new Rect(-150, -150, 150, 150), 1000);
                        parameters.setFocusAreas(new ArrayList<Camera.Area>() {
                            {
                                add(focusA);
                            }
                        });
                    }
                    if (parameters.getMaxNumMeteringAreas() > 0) {
                        // The metering box is smaller, at 200/2000 (10%) of each side.
                        final Camera.Area meterA = new Camera.Area(new Rect(-100, -100, 100, 100), 1000);
                        parameters.setMeteringAreas(new ArrayList<Camera.Area>() {
                            {
                                add(meterA);
                            }
                        });
                    }
                    // Reads a comma-separated list of metering modes stored under a plain string
                    // key, and switches to "spot" only when that value appears in the list.
                    String values = parameters.get("metering-values");
                    if (values != null) {
                        List<String> vals = Arrays.asList(values.split(","));
                        if (vals.indexOf("spot") >= 0) {
                            parameters.set("metering", "spot");
                        }
                    }
                }
                if (parameters.isZoomSupported()) {
                    parameters.setZoom(0);
                }

                // All parameters are applied in one call before the preview starts; any exception
                // in this block goes to onError and the preview stays stopped.
                camera.setParameters(parameters);
                camera.startPreview();
            } catch (Exception ex) {
                if (callback != null) {
                    callback.onError();
                }
            }
        }

        /**
         * For w=1080 and h=1920, targetRatio is 1.778. With sizes 1920x1080, 1280x720 and 640x480,
         * the 640x480 size (ratio 1.333) is skipped as outside 0.1. Of the two matches, 1920x1080
         * wins because its height differs from 1920 by 840, against 1200 for 1280x720. If nothing
         * matches, the second pass ignores the ratio. A null or empty list gives null.
         */
        private Camera.Size chooseOptimalSize(List<Camera.Size> sizes, int w, int h) {
            final double ASPECT_TOLERANCE = 0.1;
            double targetRatio = (double) h / w;
            if (sizes == null) return null;

            Camera.Size optimalSize = null;
            double minDiff = Double.MAX_VALUE;

            int targetHeight = h;

                    /* Try to find an size match aspect ratio and size */
            for (Camera.Size size : sizes) {
                double ratio = (double) size.width / size.height;
                if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }

                    /* Cannot find the one match the aspect ratio, ignore the requirement */
            if (optimalSize == null) {
                minDiff = Double.MAX_VALUE;
                for (Camera.Size size : sizes) {
                    if (Math.abs(size.height - targetHeight) < minDiff) {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - targetHeight);
                    }
                }
            }
            return optimalSize;
        }

        public void setAspectRatio(int width, int height) {
            // Negative sizes are rejected; zero is allowed and turns aspect fitting off.
            if (width < 0 || height < 0) {
                throw new IllegalArgumentException("Size cannot be negative.");
            }
            previewWidth = width;
            previewHeight = height;
            requestLayout();
        }

        /**
         * Grows the view to cover the whole spec while keeping the ratio. For a 1080:1920 ratio
         * and a 1080x1800 spec, integer maths gives 1080*1800/1920 = 1012, which is at most 1080,
         * so the result is 1080x1920 and the view overflows the height by 120 px.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            if (previewWidth == 0 || previewHeight == 0) {
                setMeasuredDimension(width, height);
            } else {
                if (width >= previewWidth * height / previewHeight) {
                    setMeasuredDimension(width, previewHeight * width / previewWidth);
                } else {
                    setMeasuredDimension(previewWidth * height / previewHeight, height);
                }
            }
        }
    }

}
