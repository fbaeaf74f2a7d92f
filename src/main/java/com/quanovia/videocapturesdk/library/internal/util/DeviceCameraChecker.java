package com.quanovia.videocapturesdk.library.internal.util;

import android.content.pm.PackageManager;

/**
 * This class determines whether a device has a camera
 */

public final class DeviceCameraChecker {

    /**
     * Check whether the camera is supported
     * @param packageManager PackageManager instance
     * @return return true if camera is supported, otherwise false
     */
    public static boolean hasCameraFeature(PackageManager packageManager) {
        // FEATURE_CAMERA covers only a camera facing away from the screen, so a front-only device
        // reports false.
        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    private DeviceCameraChecker() {}
}
