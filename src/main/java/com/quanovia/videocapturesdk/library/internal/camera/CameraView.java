package com.quanovia.videocapturesdk.library.internal.camera;

import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.view.View;

import java.io.File;

/**
 * A camera preview that reports readiness, focus changes and finished captures.
 */
public interface CameraView {

    View getView();

    void setListener(@Nullable CameraViewListener listener);

    void startPreview();

    void stopPreview();

    void lockFocus();

    boolean isReady();

    Drawable getOverlay();

    interface CameraViewListener {

        void onReady();

        /**
         * The capture file is handed over with the timestamp of when it was taken.
         */
        void onCaptured(File captureFile, double captureTimestamp);

        void onFocusChanged(boolean isFocusLocked);
    }
}
