/*
 * Full-screen camera screen that records a video and hands it to VideoCaptureSDK for detection
 * once an API token exists. onCreate reads colors and text from the launching intent and builds a
 * camera controller. onResume checks permissions and then attaches the controller's preview and
 * overlay. The controller's listener switches the ready and not-ready overlay and delivers the
 * recorded file. Outcomes are reported through the SDK's UI event hook, and most of them end the
 * screen with a result: RESULT_CANCELED for a user cancel, or RESULT_OK with a success or error
 * action.
 */
package com.quanovia.videocapturesdk.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanovia.videocapturesdk.library.internal.camera.CameraFactory;
import com.quanovia.videocapturesdk.library.internal.camera.CameraView;
import com.quanovia.videocapturesdk.library.internal.util.DeviceCameraChecker;
import com.quanovia.videocapturesdk.library.internal.util.PermissionUtils;

import java.io.File;

public class VideoCaptureActivity extends AppCompatActivity {

  /**
   * Success and failure both return RESULT_OK, so callers tell them apart by these intent actions.
   */
  public static final String ACTION_CAPTURE_SUCCESS = "action_capture_success";
  public static final String ACTION_CAPTURE_ERROR = "action_capture_error";

  private static final int VIDEO_CAPTURE_PERMISSIONS_REQUEST_CODE = 555;

  private ViewGroup cameraPreviewContainer;
  private View cameraOverlayView;
  TextView readyToScanTextView;
  private ImageView centerCircleImageView;

  private CameraView camera;

  /**
   * The bundle supplies the optional extras overlayColor, backgroundColor and customText, which
   * onCreate reads.
   */
  static void startActivity(Context context, Bundle bundle) {
    Intent intent = new Intent(context, VideoCaptureActivity.class);
    intent.putExtras(bundle);
    context.startActivity(intent);
  }

  static void startActivityForResult(Activity activity, int requestCode, Bundle bundle) {
    Intent intent = new Intent(activity, VideoCaptureActivity.class);
    intent.putExtras(bundle);
    activity.startActivityForResult(intent, requestCode);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_video_capture);
    cameraPreviewContainer = findViewById(R.id.camera_preview_container);
    cameraOverlayView = findViewById(R.id.camera_overlay);
    readyToScanTextView = findViewById(R.id.txt_ready_for_scan);
    centerCircleImageView = findViewById(R.id.center_circle);
    // A value of 0 counts as unset: overlayColor falls back to the ready color resource, and
    // backgroundColor leaves the layout's own background.
    color_camera_ready = getIntent().getIntExtra("overlayColor", 0);

    int background = getIntent().getIntExtra("backgroundColor", 0);
    if (background != 0) {
      findViewById(R.id.activity_video_capture).setBackgroundColor(background);
    }

    if (color_camera_ready == 0) {
      color_camera_ready = ContextCompat.getColor(this, R.color.videocapture_overlay_ready);
    }

    if (getIntent().hasExtra("customText")) {
      ((TextView) findViewById(R.id.text_custom)).setText(
          getIntent().getStringExtra("customText"));
      ((TextView) findViewById(R.id.text_custom)).setTextColor(color_camera_ready);
    }

    ((ImageView) findViewById(R.id.btn_scan)).setColorFilter(color_camera_ready);
    ((TextView) findViewById(R.id.powered_tunity)).setTextColor(color_camera_ready);
    ((TextView) findViewById(R.id.text_scanning)).setTextColor(color_camera_ready);

    // The controller is created once per activity instance and reused across each resume and
    // pause.
    camera = CameraFactory.createController(this, color_camera_ready);

    camera.setListener(eventListener);
  }

  @Override protected void onResume() {
    super.onResume();
    // When permissions are missing, the preview is set up later from onRequestPermissionsResult
    // instead.
    if (!requestMissingPermissionsIfAny()) {
      setupCameraPreview();
    }
  }

  private void setupCameraPreview() {
    // Devices without a camera end the screen with the error result before any preview is
    // attached.
    if (!DeviceCameraChecker.hasCameraFeature(getPackageManager())) {
      finishWithError();
      return;
    }

    cameraOverlayView.setBackground(camera.getOverlay());

    View cameraPreview = camera.getView();
    // Removing old children keeps a resume after a pause from stacking a second preview view.
    cameraPreviewContainer.removeAllViews();
    cameraPreviewContainer.addView(cameraPreview);
    // The cast relies on the container giving its children FrameLayout params when addView is
    // called.
    FrameLayout.LayoutParams cameraPreviewParams =
        (FrameLayout.LayoutParams) cameraPreview.getLayoutParams();
    cameraPreviewParams.gravity = Gravity.CENTER;
    cameraPreview.setLayoutParams(cameraPreviewParams);

    VideoCaptureSDK.getInstance().reportUiEvent().onCameraPreviewStarted();
  }

  @Override protected void onPause() {
    super.onPause();
    camera.stopPreview();
    // Stop is reported only when the screen is leaving for a while; finishing paths report their
    // own cancel or result event.
    if (!isFinishing()) {
      VideoCaptureSDK.getInstance().reportUiEvent().onCameraPreviewStopped();
    }
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    // Clearing the listener keeps the controller from calling back into a destroyed activity.
    camera.setListener(null);
  }

  @Override public void onBackPressed() {
    super.onBackPressed();
    // Back press reports onCanceled but sets no result, so the caller gets the default canceled
    // result.
    VideoCaptureSDK.getInstance().reportUiEvent().onCanceled();
  }

  public void scanButtonOnClick(View view) {
    // Taps are ignored until camera.isReady(); after that the status text switches to scanning and
    // recording starts.
    if (!camera.isReady()) {
      return;
    }
    readyToScanTextView.setText(R.string.videocapture_scan_status_scanning);
    camera.startRecording();
    VideoCaptureSDK.getInstance().reportUiEvent().onVideoRecordingStarted();
  }

  public void closeButtonOnClick(View view) {
    cancelVideoCapture();
  }

  @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Unless areAllGranted accepts the results, the screen ends with the error result.
    if (requestCode == VIDEO_CAPTURE_PERMISSIONS_REQUEST_CODE) {
      if (PermissionUtils.areAllGranted(permissions, grantResults)) {
        setupCameraPreview();
      } else {
        finishWithError();
      }
    }
  }

  /**
   * Returns true when something was missing, which means a request is now pending and setup has to
   * wait for its answer.
   */
  private boolean requestMissingPermissionsIfAny() {
    String[] missingPermissions =
        PermissionUtils.getMissingPermissions(this, PermissionUtils.CAPTURE_PERMISSIONS);
    PermissionUtils.requestPermissions(this, VIDEO_CAPTURE_PERMISSIONS_REQUEST_CODE,
        missingPermissions);
    return missingPermissions.length > 0;
  }

  private void cancelVideoCapture() {
    VideoCaptureSDK.getInstance().reportUiEvent().onCanceled();
    setResult(RESULT_CANCELED);
    finish();
  }

  /**
   * Used for a missing camera, denied permissions, controller errors and a failed login; it
   * reports onCanceledWithError before returning the result.
   */
  final void finishWithError() {
    VideoCaptureSDK.getInstance().reportUiEvent().onCanceledWithError();
    setResult(RESULT_OK, new Intent(ACTION_CAPTURE_ERROR));
    finish();
  }

  final void setOverlayColorToCameraPreview(@ColorInt int color) {
    readyToScanTextView.setTextColor(color);
    Drawable drawable = getResources().getDrawable(R.drawable.icon_center_white_point);
    // SRC_ATOP tints only the drawable's opaque pixels, so its shape is kept.
    drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    centerCircleImageView.setImageDrawable(drawable);
  }

  /**
   * Color for the ready state, taken from the overlayColor extra or the default resource; the
   * not-ready state always uses its own resource.
   */
  int color_camera_ready;

  private CameraView.CameraViewListener eventListener = new CameraView.CameraViewListener() {
    // Switches the status text and tint between ready and not-ready as the controller reports
    // focus changes.
    @Override public void onFocusChanged(boolean isReady) {
      if (isReady) {
        readyToScanTextView.setText(getString(R.string.videocapture_camera_ready));
        setOverlayColorToCameraPreview(color_camera_ready);
      } else {
        readyToScanTextView.setText(getString(R.string.videocapture_camera_not_ready));
        int color = ContextCompat.getColor(VideoCaptureActivity.this,
            R.color.videocapture_overlay_not_ready);
        setOverlayColorToCameraPreview(color);
      }
    }

    // captureTimestamp, in seconds, is passed to startVideoDetect unchanged.
    @Override public void onCaptured(final File MP4Video, final double captureTimestamp) {
      // The token comes from LoginProcess; detection starts and success is reported only when a
      // token exists, and then the screen closes with the success action.
      if (LoginProcess.apiToken.length() > 0) {
        VideoCaptureSDK.getInstance()
            .startVideoDetect(MP4Video.getAbsolutePath(), captureTimestamp, LoginProcess.apiToken);
        VideoCaptureSDK.getInstance().reportUiEvent().onVideoRecordingSuccess();

        setResult(Activity.RESULT_OK, new Intent(ACTION_CAPTURE_SUCCESS));
        finish();
      } else {
        // No token yet: log in first, then retry the capture result on the UI thread
        LoginProcess.login(0, new LoginProcess.LoginListener() {
          @Override public void onLoginFinished() {
            // Login callbacks arrive on an OkHttp background thread, so the retry and any finish
            // are moved to the UI thread.
            VideoCaptureActivity.this.runOnUiThread(new Runnable() {
              @Override public void run() {
                if (LoginProcess.apiToken.length() > 0) {
                  // Calling onCaptured again takes the token path now that one exists. The same
                  // file and timestamp are reused.
                  onCaptured(MP4Video, captureTimestamp);
                } else {
                  // A failed login leaves the token empty, so the recording is not passed on and
                  // the screen ends with the error result.
                  finishWithError();
                }
              }
            });
          }
        });
      }
    }

    @Override public void onError() {
      // When the controller calls onError, the screen ends with the error result.
      finishWithError();
    }
  };
}
