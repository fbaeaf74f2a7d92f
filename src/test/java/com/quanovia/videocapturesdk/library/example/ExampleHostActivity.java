package com.quanovia.videocapturesdk.library.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quanovia.videocapturesdk.library.ApiResponseMap;
import com.quanovia.videocapturesdk.library.CameraScreenUiEventListener;
import com.quanovia.videocapturesdk.library.LocationCoordinates;
import com.quanovia.videocapturesdk.library.VideoCaptureSDK;
import com.quanovia.videocapturesdk.library.VideoDetectStatusListener;

import java.util.HashMap;

/**
 * Example host app: what an app does with the SDK. It signs in with its key, listens, opens the
 * capture screen and prints what it hears. ExampleStart runs it.
 */
public class ExampleHostActivity extends Activity {

    static final int CAPTURE_REQUEST = 1;

    boolean detectionEnded;

    // The SDK keeps the UI listener weakly, so the app holds it.
    private final CameraScreenUiEventListener uiListener = new CameraScreenUiEventListener() {
        @Override
        public void onCameraPreviewStarted() {
            System.out.println("ui: camera preview started");
        }

        @Override
        public void onVideoRecordingStarted() {
            System.out.println("ui: video recording started");
        }

        @Override
        public void onVideoRecordingSuccess() {
            System.out.println("ui: video recording success");
        }

        @Override
        public void onCameraPreviewStopped() {
            System.out.println("ui: camera preview stopped");
        }

        @Override
        public void onCanceled() {
            System.out.println("ui: canceled");
        }

        @Override
        public void onCanceledWithError() {
            System.out.println("ui: canceled with error");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launch = getIntent();
        VideoCaptureSDK.init(launch.getStringExtra("apiKey"), getApplicationContext());
        VideoCaptureSDK sdk = VideoCaptureSDK.getInstance();

        sdk.registerVideoDetectStatusListener(new VideoDetectStatusListener() {
            @Override
            public void onVideoDetectStatusChange(VideoDetectStatus lastStatus) {
                System.out.println("status: " + lastStatus);
                detectionEnded |= lastStatus == VideoDetectStatus.DETECT_FAIL
                        || lastStatus == VideoDetectStatus.DETECT_TIMEOUT;
            }

            @Override
            public void onError(VideoDetectStatus lastStatus, Throwable throwable) {
                System.out.println("status: error at " + lastStatus + ": " + throwable);
                detectionEnded = true;
            }

            @Override
            public void onVideoDetectSuccess(ApiResponseMap successfulResponse) {
                System.out.println("status: onVideoDetectSuccess " + successfulResponse);
                detectionEnded = true;
            }
        });
        sdk.setCameraScreenUiListener(uiListener);
        sdk.setOnUDPStateChangeListener(blocked -> System.out.println("clock sync: UDP blocked " + blocked));
        sdk.setOnHTTPStateChangeListener(blocked -> System.out.println("clock sync: HTTP blocked " + blocked));
        if (launch.hasExtra("latitude")) {
            sdk.setLocationCoordinates(new LocationCoordinates(
                    launch.getDoubleExtra("latitude", 0), launch.getDoubleExtra("longitude", 0)));
        }
        HashMap<String, String> extras = new HashMap<>();
        extras.put("source", "example");
        sdk.setExtras(extras);

        sdk.startVideoCaptureActivityForResult(this, CAPTURE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAPTURE_REQUEST) {
            System.out.println("result: " + (resultCode == RESULT_OK ? "RESULT_OK " : "RESULT_CANCELED ")
                    + (data == null ? "" : data.getAction()));
            detectionEnded |= resultCode != RESULT_OK;
        }
    }
}
