/*
 * Static checks of the platform version, the device maker and model, the back camera's focus
 * modes, external storage state and installed packages, used to choose defaults and work-arounds.
 * None keeps state, so each call repeats its query. isDeviceForFocusAdjMode opens the camera, so
 * while the app holds the camera open, Camera.open fails and the check gives false.
 */
package com.garmevel.horizon.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;

/**
 * Device and platform checks.
 */
public final class Utils {

    private Utils() {
    }

    public static boolean isKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isAmazonKindle() {
        // Compared without regard to letter case.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The Kindle Fire HD 6 and HD 7 (2014), which cannot record 1920x1080.
     */
    public static boolean isKindleFireHD67() {
        return isAmazonKindle() && ("KFARWI".equals(Build.MODEL) || "KFASWI".equals(Build.MODEL));
    }

    /**
     * True when the back camera cannot focus continuously for video, so focus has to be adjusted
     * by the app.
     */
    public static boolean isDeviceForFocusAdjMode() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Only the first back-facing camera is probed; front cameras are skipped.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                try {
                    // Camera.open throws RuntimeException when the camera is in use or
                    // unavailable, and that case is treated as no focus adjustment needed.
                    Camera camera = Camera.open(i);
                    boolean continuous = camera.getParameters().getSupportedFocusModes()
                            .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    // Released before returning, so the camera is free again for whoever opens it
                    // next.
                    camera.release();
                    return !continuous;
                } catch (RuntimeException e) {
                    return false;
                }
            }
        }
        // No back camera also gives false, which makes getCompatibilityMode default to OFF.
        return false;
    }

    public static boolean isExternalMediaStorageAccessible() {
        // Only MEDIA_MOUNTED counts; a read-only mount is treated as not accessible.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isAppInstalled(String packageName, Context context) {
        try {
            // Flags 0 ask for no extra data; only whether the call throws matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
