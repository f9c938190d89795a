/*
 * Static accessors over the app's default SharedPreferences: each setter takes a fresh editor from
 * getEditor and commits at once, and each getter reads one key with a default from a literal or an
 * app resource. Enums are saved as strings, by ordinal for the storage location and by name for
 * the rest, and camera sizes as "WxH" labels. initSensorType and the camera size getters seed a
 * key from the device on first use and read it back afterwards. isTrialRestricted gates the
 * counters and the hint setting, and applyStorageSettings copies three storage prefs into
 * StorageUtils' static state.
 */
package app.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.garmevel.horizon.HorizonApp;

import java.util.List;
import java.util.Random;

import app.billing.StorageUtils.StorageDirType;
import app.billing.StorageUtils.StorageLocation;
import app.camera.AxisMode;
import app.camera.CameraHelper;
import app.camera.CameraSize;
import app.camera.CropMode;
import app.camera.FlexSpeed;
import app.util.SecurityUtils;
import app.util.SensorTypes;

public class AppPrefs {
   /**
    * Supplies the random step of 1 or 2 in countRecommendation.
    */
   public static final Random random = new Random();

   public static void setExternalStoragePath(Context context, String path) {
      getEditor(context).putString("pref_external_strg_path", path).commit();
   }

   public static void setPhoneCalibrated(Context context) {
      getEditor(context).putBoolean("pref_is_phone_calibrated", true).commit();
   }

   public static void setFirstRun(Context context) {
      getEditor(context).putBoolean("pref_is_first_run", true).commit();
   }

   /**
    * Sets the key isTrialRestricted reads to true and the key isHintEnabled reads to false in one
    * commit, so afterwards isTrialRestricted is true unless HorizonApp.g is set, and isHintEnabled
    * is false.
    */
   public static void resetFlags(Context context) {
      String firstKey = context.getResources().getString(2131886355);
      String secondKey = context.getResources().getString(2131886356);
      getEditor(context).putBoolean(firstKey, true).putBoolean(secondKey, false).commit();
   }

   public static void setSdcardDirectory(Context context, StorageDirType dirType) {
      getEditor(context).putString("pref_sdcard_directory", dirType.toString()).commit();
   }

   public static void setStorageLocation(Context context, StorageLocation location) {
      // Saved as the ordinal in string form, e.g. EXTERNAL_SD becomes "1"; getStorageLocationPref
      // indexes values() with it, so reordering the enum changes what saved values mean.
      getEditor(context).putString("pref_strg_location", String.valueOf(location.ordinal())).commit();
   }

   // Alternates the stored counter between 0 and 1; true on every second call
   public static boolean countVideoPlayed(Context context) {
      // While restricted the counter is neither read nor written, so it resumes from its stored
      // value once restriction ends.
      if (isTrialRestricted(context)) {
         return false;
      } else {
         int played = getSharedPrefs(context).getInt("pref_num_of_videos_played", 0);
         // Trace: stored 0 writes 1 and returns false; the next call reads 1, writes 0 and returns
         // true.
         getEditor(context).putInt("pref_num_of_videos_played", (played + 1) % 2).commit();
         boolean result;
         if (played == 1) {
            result = true;
         } else {
            result = false;
         }

         return result;
      }
   }

   public static boolean countRecommendation(Context context, boolean flag) {
      if (isTrialRestricted(context)) {
         return false;
      } else {
         int stored = 0;
         int previous = getSharedPrefs(context).getInt("pref_num_of_recs", 0);
         // From 3, a step of 1 stores 4 and returns false; from 4, a step of 2 gives 6, stores 0
         // and returns true. Starting at 0, true comes after three to six counted calls.
         int count = previous + (random.nextInt(2) + 1);
         boolean reached = true;
         // The counter starts over once it reaches 6
         if (count < 6) {
            reached = false;
            stored = count;
         }

         getEditor(context).putInt("pref_num_of_recs", stored).commit();
         return reached;
      }
   }

   public static boolean isHintEnabled(Context context) {
      boolean result;
      // Outside restriction hints are always on; the stored value, with its resource default,
      // matters only while isTrialRestricted is true.
      if (isTrialRestricted(context)) {
         String key = context.getResources().getString(2131886356);
         boolean defaultValue = context.getResources().getBoolean(2131034129);
         result = getSharedPrefs(context).getBoolean(key, defaultValue);
      } else {
         result = true;
      }

      return result;
   }

   public static boolean isAdvancedInfoEnabled(Context context) {
      boolean defaultValue = context.getResources().getBoolean(2131034124);
      return getSharedPrefs(context).getBoolean("pref_adv_vid_info", defaultValue);
   }

   /**
    * Labels keep the list's order; an empty list gives an empty array.
    */
   public static CharSequence[] toSizeLabels(List<CameraSize> sizes) {
      int count = sizes.size();
      CharSequence[] labels = new CharSequence[count];

      for(int i = 0; i < count; ++i) {
         labels[i] = sizeToLabel(sizes.get(i));
      }

      return labels;
   }

   public static CharSequence sizeToLabel(CameraSize size) {
      return size.getWidth() + "x" + size.getHeight();
   }

   /**
    * Inverse of sizeToLabel: "1280x720" splits into 1280 and 720. A label without "x" throws
    * ArrayIndexOutOfBoundsException and non-numeric parts throw NumberFormatException.
    */
   public static CameraSize parseSize(CharSequence label) {
      String[] parts = label.toString().split("x");
      return new CameraSize(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
   }

   public static void initSensorType(Context context) {
      // Detection runs only while the key is absent, so the first result is kept for later
      // launches; both keys go through one editor and one commit.
      if (!getSharedPrefs(context).contains("pref_sensor_type")) {
         SensorManager sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
         // Code "1" needs both a gyroscope and a gravity sensor; otherwise an accelerometer gives
         // code "0", and a device with neither makes this throw. getSensorType uses the code as an
         // index into SensorTypes.codes.
         if (sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null && sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY) != null) {
            getEditor(context).putString("pref_sensor_type", "1").putBoolean("pref_gravity_sensor_available", true).commit();
         } else {
            if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
               throw new RuntimeException("No compatible sensor found");
            }

            getEditor(context).putString("pref_sensor_type", "0").putBoolean("pref_gravity_sensor_available", false).commit();
         }
      }

   }

   /**
    * On first call stores the first entry of getSizes(0) and returns it; later calls parse the
    * stored label, so changes in the camera's list are not seen. A null array returns null and
    * stores nothing; an empty array throws at index 0.
    */
   public static CameraSize getBackCamSize(Context context, CameraHelper cameraHelper) {
      if (!getSharedPrefs(context).contains("pref_back_cam_size2")) {
         CameraSize[] sizes = cameraHelper.getSizes(0);
         if (sizes == null) {
            return null;
         } else {
            CameraSize size = sizes[0];
            getEditor(context).putString("pref_back_cam_size2", sizeToLabel(size).toString()).commit();
            return size;
         }
      } else {
         return parseSize(getSharedPrefs(context).getString("pref_back_cam_size2", ""));
      }
   }

   public static boolean isCompatibilityMode(Context context) {
      // Kept as a string; Boolean.parseBoolean is true only for "true" in any letter case, so any
      // other stored text counts as false.
      return Boolean.parseBoolean(getSharedPrefs(context).getString("pref_compatibility_mode2", context.getString(2131886350)));
   }

   public static String getExternalStoragePath(Context context) {
      return getSharedPrefs(context).getString("pref_external_strg_path", context.getResources().getString(2131886360));
   }

   /**
    * Same first-call seeding as getBackCamSize, using getSizes(1) and its own key.
    */
   public static CameraSize getFrontCamSize(Context context, CameraHelper cameraHelper) {
      if (!getSharedPrefs(context).contains("pref_front_cam_size2")) {
         CameraSize[] sizes = cameraHelper.getSizes(1);
         if (sizes == null) {
            return null;
         } else {
            CameraSize size = sizes[0];
            getEditor(context).putString("pref_front_cam_size2", sizeToLabel(size).toString()).commit();
            return size;
         }
      } else {
         return parseSize(getSharedPrefs(context).getString("pref_front_cam_size2", ""));
      }
   }

   public static CropMode getCropMode(Context context) {
      String value = getSharedPrefs(context).getString("pref_crop_mode2", context.getString(2131886354));
      // The stored text is uppercased before valueOf, so a lowercase name still matches; text
      // naming no constant throws IllegalArgumentException. getFlexSpeed and getLockedOrientation
      // follow the same rule.
      return CropMode.valueOf(value.toUpperCase());
   }

   public static FlexSpeed getFlexSpeed(Context context) {
      String value = getSharedPrefs(context).getString("pref_flex_speed2", context.getString(2131886364));
      return FlexSpeed.valueOf(value.toUpperCase());
   }

   public static AxisMode getLockedOrientation(Context context) {
      String value = getSharedPrefs(context).getString("pref_locked_orientation", context.getString(2131886369));
      return AxisMode.valueOf(value.toUpperCase());
   }

   public static SharedPreferences getSharedPrefs(Context context) {
      return PreferenceManager.getDefaultSharedPreferences(context);
   }

   /**
    * Each call returns a new editor; values put on one editor are written together only when that
    * editor commits, as in resetFlags and initSensorType.
    */
   public static SharedPreferences.Editor getEditor(Context context) {
      return getSharedPrefs(context).edit();
   }

   public static StorageDirType getSdcardDirectory(Context context) {
      String value = getSharedPrefs(context).getString("pref_sdcard_directory", context.getResources().getString(2131886378));
      // No uppercasing here, unlike getCropMode: the stored text must equal the constant name
      // exactly, which setSdcardDirectory's enum toString provides.
      return StorageDirType.valueOf(value);
   }

   public static int getSensorType(Context context) {
      String value = getSharedPrefs(context).getString("pref_sensor_type", context.getString(2131886379));
      // The code "0" or "1" from initSensorType indexes SensorTypes.codes; a code past that
      // array's end throws ArrayIndexOutOfBoundsException.
      return SensorTypes.codes[Integer.parseInt(value)];
   }

   public static StorageLocation getStorageLocationPref(Context context) {
      return StorageLocation.values()[Integer.parseInt(getSharedPrefs(context).getString("pref_strg_location", context.getResources().getString(2131886386)))];
   }

   public static int getVideoQuality(Context context) {
      return Integer.parseInt(getSharedPrefs(context).getString("pref_video_quality2", context.getString(2131886391)));
   }

   public static boolean isFirstRun(Context context) {
      return getSharedPrefs(context).getBoolean("pref_is_first_run", false);
   }

   public static boolean isAutohideNavbar(Context context) {
      boolean defaultValue = context.getResources().getBoolean(2131034125);
      return getSharedPrefs(context).getBoolean("pref_autohide_navbar", defaultValue);
   }

   public static boolean isCalibrationEnabled(Context context) {
      boolean defaultValue = context.getResources().getBoolean(2131034126);
      return getSharedPrefs(context).getBoolean("pref_enable_calibration", defaultValue);
   }

   public static boolean isPhoneCalibrated(Context context) {
      boolean defaultValue = context.getResources().getBoolean(2131034127);
      return getSharedPrefs(context).getBoolean("pref_is_phone_calibrated", defaultValue);
   }

   public static boolean isGravitySensorAvailable(Context context) {
      return getSharedPrefs(context).getBoolean("pref_gravity_sensor_available", false);
   }

   public static boolean isAppPurchased(Context context) {
      String stored = getSharedPrefs(context).getString("pref_app_purchased", "");
      // The stored string must equal what SecurityUtils.sha256Hex returns for two fixed arguments;
      // an absent or empty stored string gives false.
      String expected = SecurityUtils.sha256Hex("pref_app_purchased", "pref_app_purchased");
      return !TextUtils.isEmpty(stored) && stored.equals(expected);
   }

   public static boolean isTrialRestricted(Context context) {
      // When HorizonApp.g is true this returns false without reading preferences; otherwise it
      // reads the key that resetFlags and migrateLegacyPrefs write, defaulting to false.
      return HorizonApp.g ? false : getSharedPrefs(context).getBoolean(context.getResources().getString(2131886355), false);
   }

   /**
    * Must run before StorageUtils.getStoragePath or isStorageAvailable, which read the static
    * state that setStorage fills.
    */
   public static void applyStorageSettings(Context context) {
      StorageLocation location = getStorageLocationPref(context);
      String path = getExternalStoragePath(context);
      StorageDirType dirType = getSdcardDirectory(context);
      StorageUtils.setStorage(location, path, dirType);
   }

   // Moves values stored under old keys to their new keys
   public static void migrateLegacyPrefs(Context context) {
      String legacyKey = context.getResources().getString(2131886347);
      String newKey = context.getResources().getString(2131886355);
      String newHintKey;
      // Copies isAppPurchased's result into the key isTrialRestricted reads, then removes the
      // legacy key, so later launches skip this block.
      if (getSharedPrefs(context).contains(legacyKey)) {
         boolean purchased = isAppPurchased(context);
         getEditor(context).putBoolean(newKey, purchased).commit();
         getEditor(context).remove(legacyKey).commit();
      }

      legacyKey = context.getResources().getString(2131886381);
      newHintKey = context.getResources().getString(2131886356);
      if (getSharedPrefs(context).contains(legacyKey)) {
         // The legacy value carries over with true as fallback; put and remove are separate
         // commits, so if the process stops between them the block runs again next launch and
         // writes the same value.
         boolean value = getSharedPrefs(context).getBoolean(legacyKey, true);
         getEditor(context).putBoolean(newHintKey, value).commit();
         getEditor(context).remove(legacyKey).commit();
      }

   }

   public static void setSqliteVersion(Context context, int version) {
      // Writes only on change; the -1 default means the first call stores any version other than
      // -1.
      if (getSharedPrefs(context).getInt("pref_current_sqlite_version", -1) != version) {
         getEditor(context).putInt("pref_current_sqlite_version", version).commit();
      }

   }

   public static void setCropMode(Context context, CropMode cropMode) {
      getEditor(context).putString("pref_crop_mode2", cropMode.toString()).commit();
   }
}
