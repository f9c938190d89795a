/*
 * Opens the settings screen under Robolectric, on the same phone as the camera tests, and operates
 * it as a user would, by clicking rows of its preference list by key. choose opens a list
 * preference's dialog, records the entries shown and taps one. answer delivers a result to a
 * request the screen started. Assertions then read stored values back through SettingsHelper,
 * StorageHelper, GAhelper and SqliteUtils, the values the camera screen reads. Storage tests mount
 * folders through ShadowEnvironment and build the tree URI that a folder picker returns.
 */
package com.garmevel.horizon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.provider.DocumentsContract;
import android.widget.ListView;
import android.widget.TextView;

import com.garmevel.horizon.helpers.CameraHelper.CompatibilityMode;
import com.garmevel.horizon.helpers.CameraHelper.FlexSpeed;
import com.garmevel.horizon.helpers.CameraHelper.LockedMode;
import com.garmevel.horizon.helpers.CameraHelper.VideoQuality;
import com.garmevel.horizon.helpers.GAhelper;
import com.garmevel.horizon.helpers.SettingsHelper;
import com.garmevel.horizon.helpers.StorageHelper;
import com.garmevel.horizon.helpers.StorageHelper.StorageLocation;
import com.garmevel.horizon.sqlite.SqliteUtils;
import com.garmevel.horizon.utils.UIUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** The settings screen, opened as the camera screen opens it and driven through its list. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Set by open(). Tests that reopen the screen destroy the old controller first, then let
     * open() replace all three.
     */
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;
    private ListView list;

    @Before
    public void setUpPhone() {
        Phone.setUp(RuntimeEnvironment.getApplication());
    }

    @After
    public void unpaid() {
        b.a.a.j.clearTestState();
    }

    /**
     * Runs create, start and resume. android.R.id.list is the ListView that holds a preference
     * screen's rows.
     */
    private void open() {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(android.R.id.list);
    }

    /**
     * Linear search over the adapter's items; anything that is not a Preference is skipped. It
     * returns -1 when no row has the key, which is how tests detect hidden options.
     */
    private static int position(ListView in, String key) {
        for (int i = 0; i < in.getAdapter().getCount(); i++) {
            Object item = in.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                return i;
            }
        }
        return -1;
    }

    private static Preference find(ListView in, String key) {
        int i = position(in, key);
        return i < 0 ? null : (Preference) in.getAdapter().getItem(i);
    }

    /**
     * Fails with the key's name when the row is absent. The click goes by position only, with a
     * null view and id 0. The idle then runs whatever the click posted.
     */
    private static void click(ListView in, String key) {
        int i = position(in, key);
        assertTrue(key + " is not shown", i >= 0);
        in.performItemClick(null, i, 0);
        idle();
    }

    /** Opens the list preference's dialog and taps its entry at index; returns the entries shown. */
    private static String choose(ListView in, String key, int index) {
        click(in, key);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String shown = "";
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            shown += (i > 0 ? "," : "") + choices.getAdapter().getItem(i);
        }
        choices.performItemClick(null, index, 0);
        idle();
        return shown;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The activity result comes back while the screen is paused, as it does on a phone. */
    private void answer(IntentForResult request, int resultCode, Intent data) {
        controller.pause().stop();
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
        controller.restart().resume();
        idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void resolutionListsShowTheCameraSizesAndStoreTheChosenIndex() {
        open();
        // The resolutions row opens a nested screen in a dialog with its own list.
        click(list, "pref_resolutions_screen");
        ListView sizes = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // the host camera's preview sizes, largest first
        assertEquals("640x480,320x240", choose(sizes, "pref_back_cam_size", 1));
        // Index 1 is stored for the back camera, and the front camera's index stays 0.
        assertEquals(1, SettingsHelper.getCamSizeIndex(activity, true));
        assertEquals(0, SettingsHelper.getCamSizeIndex(activity, false));
    }

    /**
     * Every setting the camera screen reads, ten values in all, in one list so a single equality
     * check covers them.
     */
    private static List<Object> cameraSettings(Context c) {
        return Arrays.asList(SettingsHelper.getVideoQuality(c), SettingsHelper.getLockedMode(c),
                SettingsHelper.getFlexSpeed(c), SettingsHelper.isStabilizationEnabled(c), SettingsHelper.isShowLogoEnabled(c),
                SettingsHelper.isCalibrationEnabled(c), SettingsHelper.getStorageLocation(c), SettingsHelper.getCamSizeIndex(c, true),
                SettingsHelper.getCamSizeIndex(c, false), SettingsHelper.isAutohideNavbarEnabled(c));
    }

    @Test
    public void firstStartStoresTheDefaultsTheCameraScreenReads() {
        // Read through the application before the screen exists, so these are the values the
        // getters return when nothing is stored. The first open must store values equal to these.
        List<Object> before = cameraSettings(RuntimeEnvironment.getApplication());
        open();
        assertEquals(before, cameraSettings(activity));
        assertEquals("High", find(list, "pref_video_quality").getSummary());
        // the host's back camera focuses only on demand, so focus adjustment is the default
        assertEquals(CompatibilityMode.FOCUS_ADJUSTMENT, SettingsHelper.getCompatibilityMode(activity));
    }

    @Test
    public void compatibilityModeIsOffWithContinuousVideoFocusAndKeepsAChoice() {
        // Camera 0's focus modes are preset before the screen opens, so its default compatibility
        // mode is computed from them.
        Camera camera = Camera.open(0);
        Camera.Parameters params = camera.getParameters();
        params.set("focus-mode-values", "auto,continuous-video");
        camera.setParameters(params);
        camera.release();
        open();
        assertEquals(CompatibilityMode.OFF, SettingsHelper.getCompatibilityMode(activity));
        // Index 1 is expected to mean ON after the screen is destroyed and reopened.
        choose(list, "pref_compatibility_mode", 1);
        controller.pause().stop().destroy();
        open();
        assertEquals(CompatibilityMode.ON, SettingsHelper.getCompatibilityMode(activity));
    }

    @Test
    public void optionsTheHostCannotUseAreHidden() {
        // no stabilization in the camera parameters, no gravity sensor, no navigation bar
        open();
        // A null row means the option is not offered on this phone.
        assertEquals(null, find(list, "pref_stabilization"));
        assertEquals(null, find(list, "pref_sensor_type"));
        assertEquals(null, find(list, "pref_autohide_navbar"));
    }

    @Test
    public void sensorTypeIsOfferedWithAGravitySensorAndReachesTheCameraSettings() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        open();
        // With a gravity sensor present it is the default.
        assertEquals(Sensor.TYPE_GRAVITY, SettingsHelper.getSensorType(activity));
        // Index 0, the accelerometer, is then chosen.
        assertEquals("Accelerometer,Gravity sensor", choose(list, "pref_sensor_type", 0));
        assertEquals(Sensor.TYPE_ACCELEROMETER, SettingsHelper.getSensorType(activity));
    }

    @Test
    public void listChoicesStoreTheOrdinalsTheCameraScreenReads() {
        open();
        // Indices select enum values: quality 2 is LOW, locked mode 1 is HORIZONTAL, flex speed 0
        // is RESPONSIVE. The summary must follow the new quality.
        choose(list, "pref_video_quality", 2);
        choose(list, "pref_locked_mode", 1);
        choose(list, "pref_flex_speed", 0);
        assertEquals(VideoQuality.LOW, SettingsHelper.getVideoQuality(activity));
        assertEquals(LockedMode.HORIZONTAL, SettingsHelper.getLockedMode(activity));
        assertEquals(FlexSpeed.RESPONSIVE, SettingsHelper.getFlexSpeed(activity));
        assertEquals("Low", find(list, "pref_video_quality").getSummary());
    }

    @Test
    public void calibrationToolStartsCalibration() {
        open();
        click(list, "pref_calibration_tool");
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CalibrationActivity.class.getName(), started.intent.getComponent().getClassName());
        // The calibration tool is started for a result with request code 1.
        assertEquals(1, started.requestCode);
    }

    @Test
    public void calibrationSwitchTurnsOnOnlyAfterASuccessfulCalibration() {
        open();
        TwoStatePreference enable = (TwoStatePreference) find(list, "pref_enable_calibration");
        click(list, "pref_enable_calibration");
        // The click alone leaves the switch off, because it first starts calibration for a result.
        assertFalse(enable.isChecked());
        // A cancelled calibration keeps the switch and the stored setting off.
        answer(shadowOf(activity).getNextStartedActivityForResult(), Activity.RESULT_CANCELED, null);
        assertFalse(enable.isChecked());
        assertFalse(SettingsHelper.isCalibrationEnabled(activity));

        click(list, "pref_enable_calibration");
        // A successful calibration turns the switch on and also marks the device as calibrated.
        answer(shadowOf(activity).getNextStartedActivityForResult(), Activity.RESULT_OK, null);
        assertTrue(enable.isChecked());
        assertTrue(SettingsHelper.isDeviceCalibrated(activity));
        assertTrue(SettingsHelper.isCalibrationEnabled(activity));

        // once calibrated, the switch turns off and on without asking again
        click(list, "pref_enable_calibration");
        assertFalse(SettingsHelper.isCalibrationEnabled(activity));
        // null means no new activity was started for a result.
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }

    /** A folder on primary storage as the system's folder picker hands it back. */
    private static Uri pickedFolder(String name) {
        // Registers a provider with the external storage documents authority and the
        // documents-provider intent filter, so the screen can resolve the tree URI.
        // addProviderIfNotPresent keeps repeated calls from adding it twice. The document id
        // "primary:" + name names a folder at the root of primary external storage, such as
        // "primary:MyVideos".
        ComponentName provider = new ComponentName("com.android.externalstorage", "ExternalStorageProvider");
        ProviderInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addProviderIfNotPresent(provider);
        info.authority = "com.android.externalstorage.documents";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForProvider(provider,
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        return DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:" + name);
    }

    private IntentForResult chooseCustomFolder() {
        // The custom entry is chosen by its enum ordinal. The screen must then ask for a document
        // tree with request code 2.
        choose(list, "pref_strg_location", StorageLocation.CUSTOM.ordinal());
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(2, picker.requestCode);
        return picker;
    }

    @Test
    public void customFolderStoresItsPathAndFallsBackToInternalWhenItIsGone() {
        File folder = new File(Environment.getExternalStorageDirectory(), "MyVideos");
        assertTrue(folder.mkdirs());
        // Marks the folder's storage as mounted so the screen can use it.
        ShadowEnvironment.setExternalStorageState(folder, Environment.MEDIA_MOUNTED);
        open();
        answer(chooseCustomFolder(), Activity.RESULT_OK, new Intent().setData(pickedFolder("MyVideos")));
        assertEquals(StorageLocation.CUSTOM, SettingsHelper.getStorageLocation(activity));
        assertEquals(folder.getPath(), SettingsHelper.getStorageLocPath(activity));
        // The custom path reaches stored settings, StorageHelper and the row's summary.
        assertEquals(folder.getPath(), StorageHelper.getStorageLocPath(activity));
        assertEquals(folder.getPath(), find(list, "pref_strg_location").getSummary());
        // Choosing the folder leaves no file in it.
        assertEquals(0, folder.list().length);

        // With the folder's storage removed, a pause and resume is expected to fall back to
        // internal storage and show the no-card dialog.
        ShadowEnvironment.setExternalStorageState(folder, Environment.MEDIA_REMOVED);
        controller.pause().resume();
        assertEquals(StorageLocation.INTERNAL, SettingsHelper.getStorageLocation(activity));
        assertEquals(activity.getString(R.string.no_ext_sdcard_dialog), text(ShadowDialog.getLatestDialog(), R.id.content));
    }

    @Test
    public void cancelledPickerOrUnwritableFolderKeepsThePreviousLocation() {
        ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(), Environment.MEDIA_MOUNTED);
        open();
        answer(chooseCustomFolder(), Activity.RESULT_CANCELED, null);
        assertEquals(StorageLocation.INTERNAL, SettingsHelper.getStorageLocation(activity));
        // The list preference's own value is "0" again, not left on the custom entry.
        assertEquals("0", ((ListPreference) find(list, "pref_strg_location")).getValue());

        // a folder that does not exist cannot take the test file
        answer(chooseCustomFolder(), Activity.RESULT_OK, new Intent().setData(pickedFolder("Missing")));
        // The failed write is reported in a toast, while the location stays internal and no path
        // is stored.
        assertEquals("Cannot write to specified path", ShadowToast.getTextOfLatestToast());
        assertEquals(StorageLocation.INTERNAL, SettingsHelper.getStorageLocation(activity));
        assertEquals(null, SettingsHelper.getStorageLocPath(activity));
    }

    @Test
    public void sdCardChoiceWithoutACardStaysInternal() {
        open();
        // The private SD entry is chosen on a phone with no SD card.
        choose(list, "pref_strg_location", StorageLocation.EXTERNAL_SD_PRV.ordinal());
        assertEquals(StorageLocation.INTERNAL, SettingsHelper.getStorageLocation(activity));
        // Both stored settings and StorageHelper must still report internal storage.
        assertEquals(StorageLocation.INTERNAL, StorageHelper.getStorageLocation());
    }

    @Test
    public void linksOpenWhatTheyNameAndTheFooterShowsTheVersion() {
        open();
        click(list, "pref_faq");
        assertEquals(activity.getString(R.string.faq_url), nextStarted().getDataString());
        click(list, "pref_privacy_policy");
        assertEquals(activity.getString(R.string.privacy_policy_url), nextStarted().getDataString());
        // The two arrays pair each footer button with the link it must open, by index.
        int[] buttons = {R.id.btnFB, R.id.btnTwt, R.id.btnGP, R.id.btnAmz};
        int[] links = {R.string.linkFb, R.string.linkTwitter, R.string.linkGooglePlus, R.string.linkAmazon};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            Intent intent = nextStarted();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(activity.getString(links[i]), intent.getDataString());
        }
        // The footer text combines the app name and the version.
        assertEquals("Horizon v.1.0", ((TextView) activity.findViewById(R.id.txtVersionNum)).getText().toString());
    }

    @Test
    public void tellAFriendTutorialAndContactUs() {
        open();
        click(list, "pref_tell_a_friend");
        // The started intent wraps the mail intent in EXTRA_INTENT, as a chooser does; the mail
        // has a bare mailto: URI.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());
        assertEquals(activity.getString(R.string.email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        click(list, "pref_tutorial");
        assertEquals(TutorialActivity.class.getName(), nextStarted().getComponent().getClassName());

        // contact us asks about the FAQ first; its second button writes the mail
        click(list, "pref_contact_us");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.settings_contact_us_message), text(dialog, R.id.content));
        dialog.findViewById(R.id.button_cancel_light).performClick();
        mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        // getSchemeSpecificPart drops "mailto:", leaving just the address to compare with the
        // resource.
        assertEquals(activity.getString(R.string.contact_us_email), mail.getData().getSchemeSpecificPart());
        click(list, "pref_contact_us");
        // The other button opens the FAQ link.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_positive_light).performClick();
        assertEquals(activity.getString(R.string.faq_url), nextStarted().getDataString());
    }

    @Test
    public void analyticsCanBeTurnedOff() {
        open();
        // The first click turns the opt-out on, and the second turns it off again.
        click(list, "pref_enable_ga");
        assertTrue(GAhelper.getInstance(activity.getApplication()).getOptOut());
        click(list, "pref_enable_ga");
        assertFalse(GAhelper.getInstance(activity.getApplication()).getOptOut());
    }

    @Test
    public void showLogoCannotBeSwitchedWhileUnpaid() {
        open();
        click(list, "pref_show_logo");
        // The switch stays checked and show logo stays enabled after the tap.
        assertTrue(((TwoStatePreference) find(list, "pref_show_logo")).isChecked());
        assertTrue(SettingsHelper.isShowLogoEnabled(activity));
        // the tap offers the full version instead
        assertEquals(activity.getString(R.string.full_version_label), text(ShadowDialog.getLatestDialog(), R.id.button_positive_light));
    }

    @Test
    public void buyingFromTheStandInStoreFailsAndARestoredPurchaseUnlocksShowLogo() {
        open();
        click(list, "pref_purchase");
        // Confirms the purchase dialog. The purchase row still being shown afterwards means the
        // purchase did not go through.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_positive_light).performClick();
        idle();
        assertNotNull(find(list, "pref_purchase"));

        b.a.a.j.setTestOwned("full_version", true);
        // Restore must remove both the purchase and restore rows. After that the show logo switch
        // must turn off when tapped.
        click(list, "pref_restore");
        assertEquals(null, find(list, "pref_purchase"));
        assertEquals(null, find(list, "pref_restore"));
        click(list, "pref_show_logo");
        assertFalse(SettingsHelper.isShowLogoEnabled(activity));
    }

    @Test
    public void rebuildLibraryEmptiesItAndAsksForANewImport() throws Exception {
        File video = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Horizon/a.mp4");
        // The file sits in DCIM/Horizon, created empty; its metadata and frame are registered
        // under its path.
        video.getParentFile().mkdirs();
        assertTrue(video.createNewFile());
        // a one-second 64x48 video; its thumbnail is the middle frame
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
                MediaMetadataRetriever.METADATA_KEY_DURATION};
        String[] values = {"64", "48", "1000"};
        for (int i = 0; i < keys.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata(video.getPath(), keys[i], values[i]);
        }
        // Frame time is in microseconds; the duration above is in milliseconds.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 500000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        open();
        // The rebuild row is disabled while the library is empty.
        assertFalse(find(list, "pref_rebuilt_library").isEnabled());
        // the camera screen's gallery button imports the folder's videos
        UIUtils.openGallery(activity, false, 0).get();
        idle();
        // The import filled the database and wrote one thumbnail.
        assertFalse(SqliteUtils.isDatabaseEmpty());
        File thumbs = new File(activity.getFilesDir(), "thumbs");
        assertEquals(1, thumbs.list().length);
        // Reopened so the screen reads the non-empty library afresh before the rebuild row is
        // clicked.
        controller.pause().stop().destroy();
        open();
        click(list, "pref_rebuilt_library");
        assertTrue(SqliteUtils.isDatabaseEmpty());
        // The rebuild must empty the database, delete the thumbnail folder and disable its own
        // row.
        assertFalse(thumbs.exists());
        assertFalse(find(list, "pref_rebuilt_library").isEnabled());
        // The flag that requests a new import must be set afterwards.
        assertTrue(SettingsHelper.getPrefs(activity).getBoolean("pref_import_videos_to_db", false));
    }
}
