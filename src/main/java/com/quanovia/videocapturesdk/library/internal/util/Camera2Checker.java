/*
 * Answers device questions used for camera setup and identification: whether the model is one of
 * four Nexus phones, and whether the back camera offers a camera2 hardware level above LEGACY. It
 * also supplies an identifier built from the Android ID and the Wi-Fi MAC address, hashed with
 * SHA-256. The identifier is computed on the first call and cached in private shared preferences,
 * so later calls return the stored string.
 */
package com.quanovia.videocapturesdk.library.internal.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class Camera2Checker {
    private static final String PREFS_FILE_NAME = "shared_prefs";
    /**
     * Model names are lowercased and stripped of spaces, so "Nexus 5X" matches "nexus5x"; each
     * flag is computed once, when the class loads.
     */
    public static final boolean IS_NEXUS_5X = Build.MODEL.toLowerCase(Locale.US).replace(" ", "").equals("nexus5x");
    public static final boolean IS_NEXUS_5  = Build.MODEL.toLowerCase(Locale.US).replace(" ", "").equals("nexus5");
    public static final boolean IS_NEXUS_6P = Build.MODEL.toLowerCase(Locale.US).replace(" ", "").equals("nexus6p");
    public static final boolean IS_NEXUS_6  = Build.MODEL.toLowerCase(Locale.US).replace(" ", "").equals("nexus6");
    public static final boolean IS_NEXUS_DEVICE = IS_NEXUS_5 || IS_NEXUS_5X || IS_NEXUS_6 || IS_NEXUS_6P;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static boolean isNexusDevice(Context context) {
        return IS_NEXUS_DEVICE;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static CameraCharacteristics findBackCameraCharacteristics(CameraManager cameraManager) {
        // Returns the first back-facing camera in getCameraIdList order. Any exception, including
        // a camera access failure, is swallowed and yields null, the same as having no back
        // camera.
        try {
            for (String cameraId : cameraManager.getCameraIdList()) {
                CameraCharacteristics cc = cameraManager.getCameraCharacteristics(cameraId);
                Integer facing = cc.get(CameraCharacteristics.LENS_FACING);

                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    return cc;
                }
            }
        } catch (Exception ignore) {}

        return null;
    }

    /**
     * True when the back camera reports a hardware level above LEGACY; false without a back camera.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static boolean isCamera2Supported(Context context) {
        CameraCharacteristics cc = findBackCameraCharacteristics(
                (CameraManager) context.getSystemService(Context.CAMERA_SERVICE));
        if (cc == null) {
            return false;
        }
        Integer level = cc.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        return level != null && level != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
    }


    public static String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // An empty stored value counts as absent, so the identifier is recomputed and stored
        // again.
        String deviceId = prefs.getString("mDeviceId", "");
        if (deviceId.length() > 0) {
            return deviceId;
        }
        String androidId = "";
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignore) {
        }
        String macAddress = "";
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wInfo = wifiManager.getConnectionInfo();
            macAddress = wInfo.getMacAddress();
        } catch (Exception ignore) {
        }
        // Null parts become empty strings, so the colon is always present and the hash input is
        // never null.
        String id = (androidId==null ? "" : androidId) + ":" + (macAddress==null ? "" : macAddress);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(id.getBytes());
            deviceId = Base64.encodeToString(digest.digest(), Base64.URL_SAFE);
            // Base64 without NO_WRAP ends its output with a newline. The 32-byte digest encodes to
            // 44 characters with one trailing pad, so removing the pad and the newline leaves 43
            // characters.
            deviceId = deviceId.replace("=\n", "");
        } catch (NoSuchAlgorithmException error) {
            deviceId = Base64.encodeToString(id.getBytes(), Base64.URL_SAFE);
            deviceId = deviceId.replace("=\n", "");
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("mDeviceId", deviceId);
        editor.apply();
        return deviceId;
    }
}
