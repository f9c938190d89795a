/*
 * Drives the camera and settings activities under Robolectric the way a user moves between them.
 * openSettings builds MainActivity, clicks its settings button, checks the recorded intent and
 * builds SettingsActivity from it. backToCamera tears settings down and resumes the camera so it
 * picks up what changed. click and choose find a preference by key, tap it and pick a dialog
 * entry, idling the main looper after each tap so posted work runs before the next lookup. The two
 * controller fields are shared by these helpers, so openSettings must come first in every test.
 */
package com.garmevel.horizon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.provider.DocumentsContract;
import android.widget.Button;
import android.widget.ListView;

import com.garmevel.horizon.helpers.CameraHelper;
import com.garmevel.horizon.helpers.CameraHelper.LockedMode;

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

import java.io.File;

/** Settings changed on the settings screen, as the camera screen finds them when it comes back. */
@RunWith(RobolectricTestRunner.class)
public class SettingsReachCameraTest {

    private ActivityController<MainActivity> camera;
    private ActivityController<SettingsActivity> settings;

    @Before
    public void setUpHost() {
        // Runs before each test on the Robolectric application, ahead of any activity being built.
        Phone.setUp(RuntimeEnvironment.getApplication());
    }

    private static void idle() {
        // Runs every task already queued on the main looper, so clicks, dialogs and posted
        // callbacks have settled before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The camera screen's settings button opens the settings list. */
    private ListView openSettings() {
        camera = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        camera.get().findViewById(R.id.btnSettings).performClick();
        // The click only records the intent in the shadow; SettingsActivity exists only once it is
        // built below from that same intent.
        Intent started = shadowOf(camera.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        // The camera is paused before settings comes up, the order a device uses when one screen
        // covers another.
        camera.pause();
        settings = Robolectric.buildActivity(SettingsActivity.class, started).setup();
        return settings.get().findViewById(android.R.id.list);
    }

    /** Leaves the settings screen; the camera screen resumes. */
    private void backToCamera() {
        // Settings goes through pause, stop and destroy before the camera resumes, as when a
        // device finishes one screen and returns to the one below.
        settings.pause().stop().destroy();
        camera.resume();
        idle();
    }

    private static void click(ListView in, String key) {
        // Walks the adapter's rows rather than the visible children, so a preference is found even
        // if its row was never laid out; a key that matches nothing fails the test with that key
        // in the message.
        for (int i = 0; i < in.getAdapter().getCount(); i++) {
            Object item = in.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // performItemClick with a null view and id 0 still reaches the ListView's item
                // click listener, which is what opens the preference's dialog or nested screen.
                in.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError(key + " is not shown");
    }

    /** Taps the list preference, then its entry at index. */
    private static void choose(ListView in, String key, int index) {
        click(in, key);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, 0);
        idle();
    }

    @Test
    public void changedResolutionAndLockedOrientationReachCameraHelper() {
        ListView list = openSettings();
        click(list, "pref_resolutions_screen");
        // The resolutions screen opens as a dialog holding its own list, so the back camera size
        // is chosen there; index 1 is the second size offered.
        choose((ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list), "pref_back_cam_size", 1);
        // Uses LockedMode's ordinal as the entry index, so the test relies on the entries
        // following the enum's declaration order.
        choose(list, "pref_locked_mode", LockedMode.HORIZONTAL.ordinal());
        backToCamera();
        // the host camera's sizes, largest first: 640x480, 320x240
        assertEquals(320f, CameraHelper.my().getWidth(), 0f);
        assertEquals(240f, CameraHelper.my().getHeight(), 0f);
        assertEquals(LockedMode.HORIZONTAL, CameraHelper.my().getLockedMode());
    }

    @Test
    public void nextRecordingGoesToTheCustomFolder() throws Exception {
        // The folder is made on Robolectric's external storage and marked mounted, and the
        // external storage documents provider is registered, so a tree URI under it can be mapped
        // back to this folder.
        File folder = new File(Environment.getExternalStorageDirectory(), "MyVideos");
        assertTrue(folder.mkdirs());
        ShadowEnvironment.setExternalStorageState(folder, Environment.MEDIA_MOUNTED);
        ComponentName provider = new ComponentName("com.android.externalstorage", "ExternalStorageProvider");
        ProviderInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addProviderIfNotPresent(provider);
        info.authority = "com.android.externalstorage.documents";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForProvider(provider,
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));

        ListView list = openSettings();
        // Entry 2 of the storage location list starts a folder picker for a result; the test
        // answers for the picker with a tree document URI for primary:MyVideos.
        choose(list, "pref_strg_location", 2);
        IntentForResult picker = shadowOf(settings.get()).getNextStartedActivityForResult();
        // The result is delivered while settings is stopped, and restart and resume follow,
        // matching how a picker activity returns.
        settings.pause().stop();
        shadowOf(settings.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:MyVideos")));
        settings.restart().resume();
        backToCamera();

        Button record = (Button) camera.get().findViewById(R.id.btnRecord);
        // Waits for the record button to become enabled before the first tap.
        Phone.waitFor(record::isEnabled);
        record.performClick();
        // Exactly one file with a nonzero length shows recording has started writing into the
        // chosen folder before the second tap stops it.
        Phone.waitFor(() -> folder.list().length == 1 && folder.listFiles()[0].length() > 0);
        record.performClick();
        // The button text returning to the record label marks the recording as stopped.
        Phone.waitFor(() -> record.getText().toString().equals(RuntimeEnvironment.getApplication().getString(R.string.button_record)));
        // The file name is the assertion message, so a wrong name is visible in the failure.
        assertTrue(folder.list()[0], folder.list()[0].startsWith("HRZN_") && folder.list()[0].endsWith(".mp4"));
    }
}
