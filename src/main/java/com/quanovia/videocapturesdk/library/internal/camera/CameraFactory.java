/*
 * Chooses a camera recorder for an activity and gives it a new output path in the app's private
 * files directory. On API 21 and later, if Camera2Checker reports support, it builds a
 * Camera2VideoRecorder. Otherwise it falls back to the legacy CameraRecorder. Each call builds a
 * new timestamp-named .mp4 path but does not create the file.
 */
package com.quanovia.videocapturesdk.library.internal.camera;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.quanovia.videocapturesdk.library.internal.constants.CaptureConstants;
import com.quanovia.videocapturesdk.library.internal.util.Camera2Checker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraFactory {
    public static CameraView createController(Activity activity, int focusColor) {
        // The SDK check is evaluated first, so the checker is only consulted on Lollipop or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Camera2Checker.isCamera2Supported(activity)) {
            Log.d("CAMERA_API","CAMERA_2");
            return new Camera2VideoRecorder(activity, createOutputFile(activity), focusColor);
        }
        else {
            Log.d("CAMERA_API","CAMERA_1");
            return new CameraRecorder(activity, createOutputFile(activity), focusColor);
        }

    }

    public static File createOutputFile(Context context) {
        File dir = context.getFilesDir();
        // Returns null when the directory is missing and cannot be made, and createController
        // passes that value on unchanged.
        if (!dir.exists() && !dir.mkdirs()) return null;

        SimpleDateFormat dateFormat = new SimpleDateFormat(CaptureConstants.DATE_PATTERN);
        String timestamp = dateFormat.format(new Date());
        return new File(dir.getPath() + File.separator + "VID_" + timestamp + ".mp4");
    }
}
