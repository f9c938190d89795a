/*
 * Reads and writes the app's settings in the default SharedPreferences, so every screen that calls
 * these static methods sees the same values and no instance state is kept. Getters fall back to a
 * resource default, a fixed default or a device probe when a key is absent. Setters commit
 * synchronously, so a read right after a write sees the new value. List settings are parsed from a
 * stored string index into an enum's values() array, or into the camera sizes ordered by
 * sortCamSizes, so the constant order and that sort order must stay stable for stored indexes to
 * keep their meaning.
 */
package com.garmevel.horizon.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;

import com.garmevel.horizon.R;
import com.garmevel.horizon.helpers.CameraHelper.CompatibilityMode;
import com.garmevel.horizon.helpers.CameraHelper.CropMode;
import com.garmevel.horizon.helpers.CameraHelper.FlexSpeed;
import com.garmevel.horizon.helpers.CameraHelper.LockedMode;
import com.garmevel.horizon.helpers.CameraHelper.VideoQuality;
import com.garmevel.horizon.helpers.StorageHelper.StorageLocation;
import com.garmevel.horizon.utils.Utils;

import app.media.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The app's settings, kept in the default SharedPreferences under the keys the settings screen
 * writes. List settings hold an index as a string: the enum ordinal, or the position in the
 * sorted camera sizes.
 */
public class SettingsHelper {

    /**
     * Each call asks for the default preferences again; callers hold no reference, so there is
     * nothing to release.
     */
    public static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * A fresh editor on every call; each setter here commits its own single change.
     */
    public static SharedPreferences.Editor getPrefsEditor(Context context) {
        return getPrefs(context).edit();
    }

    public static boolean isPurchased(Context context) {
        return getPrefs(context).getBoolean("pref_app_purchased", false);
    }

    /**
     * commit() writes synchronously, so an isPurchased check right afterwards already returns
     * true.
     */
    public static void setPurchased(Context context) {
        getPrefsEditor(context).putBoolean("pref_app_purchased", true).commit();
    }

    public static boolean isDeviceCalibrated(Context context) {
        return getPrefs(context).getBoolean("pref_is_phone_calibrated", false);
    }

    /**
     * Only ever set to true here; nothing in this class clears the flag.
     */
    public static void setDeviceCalibrated(Context context) {
        getPrefsEditor(context).putBoolean("pref_is_phone_calibrated", true).commit();
    }

    /**
     * An absent key falls back to the boolean resource, so the default can differ per resource
     * configuration.
     */
    public static boolean isCalibrationEnabled(Context context) {
        return getPrefs(context).getBoolean("pref_enable_calibration",
                context.getResources().getBoolean(R.bool.pref_enable_calibration_default));
    }

    /**
     * Decides the default of getSensorType; a null default sensor means the device has no gravity
     * sensor.
     */
    public static boolean isGravitySensorAvailable(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY) != null;
    }

    public static StorageLocation getStorageLocation(Context context) {
        // The stored string is an ordinal, and "0" (also used when unset) maps to the first
        // StorageLocation constant. A non-numeric string throws NumberFormatException, and an
        // ordinal past the last constant throws ArrayIndexOutOfBoundsException.
        return StorageLocation.values()[Integer.parseInt(getPrefs(context).getString("pref_strg_location", "0"))];
    }

    public static void saveStorageLocation(Context context, StorageLocation location) {
        // Stored as a string, not an int, to match the string form getStorageLocation parses back.
        getPrefsEditor(context).putString("pref_strg_location", String.valueOf(location.ordinal())).commit();
    }

    /**
     * The folder chosen for the CUSTOM location, or null before one is chosen.
     */
    public static String getStorageLocPath(Context context) {
        return getPrefs(context).getString("pref_external_strg_path", null);
    }

    public static void saveStorageLocationPath(Context context, String path) {
        // A null path removes the key, so getStorageLocPath returns null again.
        getPrefsEditor(context).putString("pref_external_strg_path", path).commit();
    }

    public static void saveCurrentDatabaseVersion(Context context, int version) {
        getPrefsEditor(context).putInt("pref_current_sqlite_version", version).commit();
    }

    /**
     * Never for a purchased copy; otherwise true after every second completed video.
     */
    public static boolean shouldShowInterstitialAfterVideoCompletion(Context context) {
        if (isPurchased(context)) {
            return false;
        }
        // The counter only ever holds 0 or 1 and each call flips it. From a fresh install: played
        // 0, stores 1, returns false; next call played 1, stores 0, returns true.
        int played = getPrefs(context).getInt("pref_num_of_videos_played", 0);
        // Written before the result is returned, so each completed video is counted whether or not
        // an ad follows.
        getPrefsEditor(context).putInt("pref_num_of_videos_played", (played + 1) % 2).commit();
        return played == 1;
    }

    /**
     * key doubles as the file name under the app's private files folder. A missing file gives null
     * without a read attempt, so callers must handle null on first use.
     */
    public static Object loadObjectFromInternalStorage(Context context, String key) {
        File file = new File(context.getFilesDir(), key);
        return file.exists() ? FileUtils.readObjectFromFile(file) : null;
    }

    public static void saveObjectToInternalStorage(Context context, Object object, String key) {
        // The same key names the file that loadObjectFromInternalStorage reads back; a later save
        // under that key replaces it.
        FileUtils.writeObjectToFile(object, new File(context.getFilesDir(), key));
    }

    /**
     * Largest area first.
     */
    public static List<Camera.Size> sortCamSizes(List<Camera.Size> sizes) {
        // Sorts a copy, so the caller's list keeps its order.
        List<Camera.Size> sorted = new ArrayList<Camera.Size>(sizes);
        Collections.sort(sorted, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size a, Camera.Size b) {
                // The arguments are swapped so larger areas come first: 1920x1080 (2073600) sorts
                // before 1280x720 (921600). Equal areas compare as 0, and Collections.sort is
                // stable, so such sizes keep their input order.
                return Integer.compare(b.width * b.height, a.width * a.height);
            }
        });
        return sorted;
    }

    public static CharSequence[] sizesListToCharSeqArray(List<Camera.Size> sizes) {
        CharSequence[] labels = new CharSequence[sizes.size()];
        for (int i = 0; i < labels.length; i++) {
            // Labels line up index for index with the list passed in, so pass the sorted list when
            // the labels must match the indexes getCamSizeIndex returns.
            labels[i] = sizes.get(i).width + "x" + sizes.get(i).height;
        }
        return labels;
    }

    /**
     * The stored index into the sorted sizes of the back (or front) camera.
     */
    public static int getCamSizeIndex(Context context, boolean backCamera) {
        // The default comes from a string resource and is parsed like a stored value. Nothing here
        // bounds the result against the size of the camera's size list.
        return Integer.parseInt(backCamera
                ? getPrefs(context).getString("pref_back_cam_size", context.getString(R.string.back_cam_default_resolution))
                : getPrefs(context).getString("pref_front_cam_size", context.getString(R.string.front_cam_default_resoution)));
    }

    public static CropMode getCropMode(Context context) {
        // Unlike the list settings, this one is stored as an int and read with getInt. A string
        // under this key would make getInt throw ClassCastException.
        return CropMode.values()[getPrefs(context).getInt("pref_crop_mode", CropMode.FLEX.ordinal())];
    }

    public static void saveCropMode(Context context, CropMode mode) {
        getPrefsEditor(context).putInt("pref_crop_mode", mode.ordinal()).commit();
    }

    public static LockedMode getLockedMode(Context context) {
        // The defaults are the named constant's ordinal turned into a string, so they follow a
        // reordering of the constants, although values already stored would not.
        return LockedMode.values()[Integer.parseInt(getPrefs(context).getString("pref_locked_mode", String.valueOf(LockedMode.AUTO.ordinal())))];
    }

    public static FlexSpeed getFlexSpeed(Context context) {
        return FlexSpeed.values()[Integer.parseInt(getPrefs(context).getString("pref_flex_speed", String.valueOf(FlexSpeed.SMOOTH.ordinal())))];
    }

    public static VideoQuality getVideoQuality(Context context) {
        return VideoQuality.values()[Integer.parseInt(getPrefs(context).getString("pref_video_quality", String.valueOf(VideoQuality.HIGH.ordinal())))];
    }

    /**
     * Until one is stored, the default the settings screen stores.
     */
    public static CompatibilityMode getCompatibilityMode(Context context) {
        // Uses contains() rather than a default argument, so the camera probe in
        // Utils.isDeviceForFocusAdjMode, which opens the camera, runs only while no value is
        // stored.
        if (!getPrefs(context).contains("pref_compatibility_mode")) {
            return Utils.isDeviceForFocusAdjMode() ? CompatibilityMode.FOCUS_ADJUSTMENT : CompatibilityMode.OFF;
        }
        return CompatibilityMode.values()[Integer.parseInt(getPrefs(context).getString("pref_compatibility_mode", String.valueOf(CompatibilityMode.OFF.ordinal())))];
    }

    /**
     * A Sensor type from CameraHelper.SensorType; the gravity sensor where the device has one.
     */
    public static int getSensorType(Context context) {
        // Only the default depends on the hardware. A stored index is used as it is, even on a
        // device without a gravity sensor.
        String byDefault = isGravitySensorAvailable(context) ? "1" : "0";
        return CameraHelper.SensorType[Integer.parseInt(getPrefs(context).getString("pref_sensor_type", byDefault))];
    }

    /**
     * Off unless stored; unlike calibration and the logo, there is no resource default.
     */
    public static boolean isStabilizationEnabled(Context context) {
        return getPrefs(context).getBoolean("pref_stabilization", false);
    }

    public static boolean isShowLogoEnabled(Context context) {
        return getPrefs(context).getBoolean("pref_show_logo",
                context.getResources().getBoolean(R.bool.pref_show_logo_default));
    }

    public static boolean isAutohideNavbarEnabled(Context context) {
        return getPrefs(context).getBoolean("pref_autohide_navbar", false);
    }
}
