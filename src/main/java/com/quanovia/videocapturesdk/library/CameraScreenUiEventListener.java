/*
 * Callback contract for the capture screen's lifecycle: preview start and stop, recording start
 * and success, and cancellation with or without an error.
 */
package com.quanovia.videocapturesdk.library;

public interface CameraScreenUiEventListener {

  void onCameraPreviewStarted();

  void onVideoRecordingStarted();

  void onVideoRecordingSuccess();

  void onCameraPreviewStopped();

  void onCanceled();

  void onCanceledWithError();

  /**
   * Empty bodies let a subclass override only the events it cares about.
   */
  abstract class Adapter implements CameraScreenUiEventListener {

    @Override
    public void onCameraPreviewStarted() {
    }

    @Override
    public void onVideoRecordingStarted() {
    }

    @Override
    public void onVideoRecordingSuccess() {
    }

    @Override
    public void onCameraPreviewStopped() {
    }

    @Override
    public void onCanceled() {
    }

    @Override
    public void onCanceledWithError() {
    }
  }
}
