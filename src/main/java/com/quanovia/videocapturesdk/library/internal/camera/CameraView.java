/*
 * Describes a camera preview that records a capture and reports through a listener with the
 * captured file and its timestamp, an error, or a change in focus lock; getOverlay gives the
 * drawable shown over the preview.
 */
package com.quanovia.videocapturesdk.library.internal.camera;

import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.view.View;

import java.io.File;

public interface CameraView {

    View getView();

    void setListener(@Nullable CameraViewListener listener);

    void startRecording();

    void stopPreview();

    void stopRecording();

    boolean isReady();

    Drawable getOverlay();

    interface CameraViewListener {

        void onError();

        void onCaptured(File captureFile, double captureTimestamp);

        void onFocusChanged(boolean isFocusLocked);
    }
}
