package com.quanovia.videocapturesdk.library.internal.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions of the capture screen.
 */
public final class PermissionUtils {

    /**
     * What the capture screen needs to record: the camera and the audio track.
     */
    public static final String[] CAPTURE_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * Those of the given permissions that are not granted yet, in the given order.
     */
    public static String[] getMissingPermissions(Context context, String[] permissions) {
        // Each permission is checked on its own, so granted ones are never asked for again.
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[0]);
    }

    /**
     * Asks only when there is something to ask; the answer reaches onRequestPermissionsResult.
     */
    public static void requestPermissions(Activity activity, int requestCode, String[] permissions) {
        // With an empty array no dialog appears and onRequestPermissionsResult is never called, so
        // the caller must go on by itself.
        if (permissions.length > 0) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    /**
     * An empty result, as a dismissed dialog gives, counts as not granted.
     */
    public static boolean areAllGranted(String[] permissions, int[] grantResults) {
        // Without this check, an empty result would pass the loop below and count as granted.
        if (grantResults.length == 0) {
            return false;
        }
        // One denial is enough to fail the whole set.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private PermissionUtils() {
    }
}
