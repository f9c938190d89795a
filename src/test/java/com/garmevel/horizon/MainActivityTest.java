/*
 * Drives the camera screen and its capture-request variant under Robolectric, with Phone preparing
 * permissions, two cameras, an accelerometer and a real-time microphone before every test. A
 * shadow of SurfaceTexture collects each texture the app creates and lets a test push a preview
 * frame with a chosen timestamp into the newest one, which is how the level tests pair frames with
 * sensor samples. Most tests start the screen through startScreen, which waits for the record
 * button to enable, and then poll with Phone.waitFor while the main looper runs, because camera
 * and encoder work happens on other threads. recordAndStop registers metadata and a frame for the
 * file being written, so the screen can handle it after stop.
 */
package com.garmevel.horizon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garmevel.horizon.av.CameraFailedException;
import com.google.android.gms.analytics.Tracker;
import com.garmevel.horizon.helpers.CameraHelper;
import com.garmevel.horizon.helpers.GAhelper;
import com.garmevel.horizon.helpers.CameraHelper.CropMode;
import com.garmevel.horizon.helpers.SettingsHelper;
import com.garmevel.horizon.helpers.StorageHelper;
import com.garmevel.horizon.sqlite.SqliteUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The camera screen with Robolectric as the phone: camera, sensor, microphone and codecs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.CameraFrames.class)
public class MainActivityTest {

    /** The camera's frames: the host stamps a frame and tells its SurfaceTexture. */
    @Implements(SurfaceTexture.class)
    public static class CameraFrames extends ShadowSurfaceTexture {
        /**
         * Weak references the framework hands over at texture creation, in creation order.
         * deliverFrame always targets the last one, so after a camera switch or preview restart
         * the newest texture receives the frames. A copy-on-write list lets the test thread read
         * it while another thread adds to it.
         */
        static final List<WeakReference<SurfaceTexture>> textures = new CopyOnWriteArrayList<>();
        /**
         * Volatile so a thread that reads the timestamp after the frame event sees the value
         * deliverFrame wrote.
         */
        static volatile long timestampNs;

        /**
         * Replaces native texture setup: nothing native is created, only the weak self-reference
         * is kept so frames can be posted to this texture later.
         */
        @Implementation
        protected void nativeInit(boolean isDetached, int texName, boolean singleBufferMode,
                                  WeakReference<SurfaceTexture> weakSelf) {
            textures.add(weakSelf);
        }

        /**
         * Returns the timestamp set by the latest deliverFrame call, or 0 before any call.
         */
        @Implementation
        protected long nativeGetTimestamp() {
            return timestampNs;
        }

        /**
         * Sets the timestamp before posting, so the frame callback already reads the new value.
         * The post goes through SurfaceTexture's static postEventFromNative with the newest
         * texture's reference. With no texture created yet, get(-1) fails with an index exception.
         */
        static void deliverFrame(long timestamp) {
            timestampNs = timestamp;
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ClassParameter.from(WeakReference.class, textures.get(textures.size() - 1)));
        }
    }

    private Application app;
    /**
     * The accelerometer Phone.setUp registered; synthetic sensor events are built for it.
     */
    private Sensor accelerometer;

    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        // Runs before every test, so each test gets the same permissions, cameras, sensor and
        // microphone.
        accelerometer = Phone.setUp(app);
    }

    /**
     * setup() takes the activity through create, start and resume. The wait then holds for up to
     * Phone.waitFor's ten seconds, and the test fails if the button never enables.
     */
    private <T extends Activity> T startScreen(Class<T> screen, Intent intent) throws InterruptedException {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        Button record = (Button) controller.get().findViewById(R.id.btnRecord);
        Phone.waitFor(record::isEnabled); // the preview has started
        return controller.get();
    }

    /** Records a few hundred ms; the host gives the new file a frame and a duration. */
    private File recordAndStop(Activity screen) throws InterruptedException {
        // Records with nothing happening between start and stop.
        return recordAndStop(screen, () -> { });
    }

    /**
     * Taps record, checks the label changed to stop, then waits for exactly one non-empty file in
     * the storage folder. If another file is already there, the length-one condition never holds
     * and the wait times out. whileRecording runs between start and the 300 ms pause. After the
     * second tap the method waits until the label reads record again.
     */
    private File recordAndStop(Activity screen, Runnable whileRecording) throws InterruptedException {
        Button record = (Button) screen.findViewById(R.id.btnRecord);
        record.performClick();
        assertEquals(app.getString(R.string.button_stop), record.getText().toString());
        File folder = new File(StorageHelper.getStorageLocPath(app));
        Phone.waitFor(() -> folder.listFiles().length == 1 && folder.listFiles()[0].length() > 0); // muxing
        File video = folder.listFiles()[0];
        DataSource source = DataSource.toDataSource(video.getAbsolutePath());
        // Registered under the file's own path before stop, so a later read of the finished file
        // gets width 160, height 90 and 500 ms.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "90");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "500");
        // Frame time is in microseconds: 250000 µs is the middle of the 500 ms duration.
        ShadowMediaMetadataRetriever.addFrame(source, 250000, Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888));
        whileRecording.run();
        // About 300 ms of real recording time, with the microphone source pacing audio in real
        // time.
        Thread.sleep(300);
        record.performClick();
        Phone.waitFor(() -> record.getText().toString().equals(app.getString(R.string.button_record)));
        return video;
    }

    @Test
    public void startsWithThePreviewRunning() throws Exception {
        MainActivity screen = startScreen(MainActivity.class, new Intent(app, MainActivity.class));
        // Flex is the crop mode shown on a first start.
        assertEquals("Flex", ((Button) screen.findViewById(R.id.btnCropMode)).getText().toString());
        // The sensor warning starts hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.sensorWarning).getVisibility());
    }

    @Test
    public void closingTheScreenWithALevelUpdateQueuedIsNoCrash() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Phone.waitFor(((Button) controller.get().findViewById(R.id.btnRecord))::isEnabled);
        // The frame's level update is posted to the main looper rather than run at once.
        CameraFrames.deliverFrame(System.nanoTime()); // its level reaches the screen in a post
        // Polls until the main looper has pending work, meaning the update is queued. It stops
        // after 500 tries of 10 ms without failing.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        // Destroy comes first and idle second, so the queued update runs against a destroyed
        // screen; the test passes if nothing throws.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unregisteringAnEarlierContextKeepsTheCurrentCameraSettings() {
        CameraHelper.register(new ContextWrapper(app));
        CameraHelper current = CameraHelper.my();
        // app is a different object from the wrapper registered above, so this call names a
        // context that is not the current one.
        CameraHelper.unregister(app);
        assertSame(current, CameraHelper.my());
    }

    @Test
    public void cameraFailureOnAnyThreadShowsTheDialogAndCloses() throws Exception {
        MainActivity screen = startScreen(MainActivity.class, new Intent(app, MainActivity.class));
        // Thrown uncaught on a worker thread, so it goes to the default uncaught-exception
        // handling instead of any catch in the screen.
        throwOnAThread(new CameraFailedException());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.cameraSetup_title),
                ((TextView) dialog.findViewById(R.id.alert_title)).getText().toString());
        // Tapping OK is expected to finish the screen once the looper has run the posted work.
        dialog.findViewById(R.id.alert_button_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void recordThenStopKeepsTheVideoInTheStorageFolderAndTheLibrary() throws Exception {
        MainActivity screen = startScreen(MainActivity.class, new Intent(app, MainActivity.class));
        File video = recordAndStop(screen);
        // The file holds data, it is recorded in the library database, and the screen stays open.
        assertTrue(video.length() > 0);
        assertTrue(SqliteUtils.videoExistsInDatabase(video.getAbsolutePath()));
        assertTrue(!screen.isFinishing());
    }

    @Test
    public void aCaptureRequestGetsTheVideoBack() throws Exception {
        // A capture request starts the intent variant. After stop it must finish with RESULT_OK,
        // and its result data must point at the recorded file.
        MainActivityIntent screen = startScreen(MainActivityIntent.class, new Intent(MediaStore.ACTION_VIDEO_CAPTURE));
        File video = recordAndStop(screen);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(video.getAbsolutePath(), shadowOf(screen).getResultIntent().getData().getPath());
    }

    @Test
    public void aRolledPhoneTurnsTheLevelIndicator() throws Exception {
        MainActivity screen = startScreen(MainActivity.class, new Intent(app, MainActivity.class));
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        float g = 9.80665f;
        float roll = (float) Math.toRadians(30);
        long t0 = System.nanoTime();
        // Fifty identical samples, 10 ms apart, cover t0 to t0 + 490 ms. With g = 9.80665 and a
        // 30° roll, x is about 8.49 m/s², y about -4.90 m/s² and z is 0.
        for (int i = 0; i < 50; i++) {
            SensorEvent sample = SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{g * (float) Math.cos(roll), -g * (float) Math.sin(roll), 0})
                    .setTimestamp(t0 + i * 10000000L).build();
            shadowOf(sensors).sendSensorEventToListeners(sample);
        }
        // The frame is stamped t0 + 480 ms, inside the span the samples cover.
        CameraFrames.deliverFrame(t0 + 480000000L);
        View indicator = screen.findViewById(R.id.levelIndicator);
        Phone.waitFor(() -> indicator.getRotation() != 0);
        // The indicator must turn by the negative of the roll, -30°, within half a degree.
        assertEquals(-30f, indicator.getRotation(), 0.5f);
    }

    @Test
    public void withoutSensorSamplesTheWarningShowsAfterFiveSeconds() throws Exception {
        MainActivity screen = startScreen(MainActivity.class, new Intent(app, MainActivity.class));
        View warning = screen.findViewById(R.id.sensorWarning);
        // The looper clock moves 4.9 s ahead. The sleep gives background threads 200 ms of real
        // time, and the idle runs what they posted. The warning must still be hidden just short of
        // five seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, warning.getVisibility());
        // Another 200 ms brings the looper clock to 5.1 s, past the five-second mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Phone.waitFor(() -> warning.getVisibility() == View.VISIBLE);
    }

    /** The parameters the host keeps for a camera, which the app's camera shares. */
    private static Camera.Parameters cameraParameters(int id) {
        // Released before returning, so the camera is free for the screen. Tests still use the
        // returned object after release, to preset values or read back what the screen applied.
        Camera camera = Camera.open(id);
        Camera.Parameters params = camera.getParameters();
        camera.release();
        return params;
    }

    @Test
    public void withoutPermissionsTheCropModeStillCyclesAndTheOtherCameraButtonsWait() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Not started through startScreen: that helper waits for the record button, which this
        // test does not expect to enable.
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        Button cropMode = (Button) screen.findViewById(R.id.btnCropMode);
        assertEquals("Flex", cropMode.getText().toString());
        cropMode.performClick();
        assertEquals("Rotate", cropMode.getText().toString());
        // The crop mode reaches stored settings even without camera permission.
        assertEquals(CropMode.ROTATE, SettingsHelper.getCropMode(app));
        assertFalse(screen.findViewById(R.id.btnFlash).isEnabled());
        assertFalse(screen.findViewById(R.id.btnSwitchCamera).isEnabled());
    }

    @Test
    public void cropModeCyclesFlexRotateLockedAndSurvivesARestart() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Phone.waitFor(((Button) controller.get().findViewById(R.id.btnRecord))::isEnabled);
        Button cropMode = (Button) controller.get().findViewById(R.id.btnCropMode);
        // Two taps move from Flex through Rotate to Locked.
        cropMode.performClick();
        cropMode.performClick();
        assertEquals("Locked", cropMode.getText().toString());
        // The screen is fully torn down before a new one starts, so the Locked label must come
        // from stored settings.
        controller.pause().stop().destroy();
        MainActivity again = startScreen(MainActivity.class, new Intent(app, MainActivity.class));
        assertEquals("Locked", ((Button) again.findViewById(R.id.btnCropMode)).getText().toString());
        assertEquals(CropMode.LOCKED, CameraHelper.my().getCropMode());
    }

    @Test
    public void flashTurnsTheTorchOnAndOffWhereTheCameraListsIt() throws Exception {
        // the back camera lists the torch, the front one (the host's default) does not
        shadowOf(cameraParameters(0)).setSupportedFlashModes("off", "torch");
        MainActivity screen = startScreen(MainActivity.class, new Intent(app, MainActivity.class));
        Button flash = (Button) screen.findViewById(R.id.btnFlash);
        // Flash is enabled because the preset back camera lists a torch mode.
        assertTrue(flash.isEnabled());
        flash.performClick();
        // Polled because the flash mode is applied off the main thread. Reading camera 0's
        // parameters shows what the screen set.
        Phone.waitFor(() -> "torch".equals(cameraParameters(0).getFlashMode()));
        flash.performClick();
        Phone.waitFor(() -> "off".equals(cameraParameters(0).getFlashMode()));
        // After a switch to a camera whose parameters list no torch, the flash button must
        // disable.
        screen.findViewById(R.id.btnSwitchCamera).performClick();
        Phone.waitFor(() -> !flash.isEnabled());
    }

    @Test
    public void switchOpensTheFrontCameraThenTheBackOneWithThePreviewRestarted() throws Exception {
        MainActivity screen = startScreen(MainActivity.class, new Intent(app, MainActivity.class));
        Button record = (Button) screen.findViewById(R.id.btnRecord);
        // Phone registers each camera under an id equal to its facing constant, so the facing also
        // serves as the expected opened id. The first tap must open the front camera and the
        // second the back one.
        for (int facing : new int[] {Camera.CameraInfo.CAMERA_FACING_FRONT, Camera.CameraInfo.CAMERA_FACING_BACK}) {
            screen.findViewById(R.id.btnSwitchCamera).performClick();
            // The record button disables as soon as the switch is tapped, before the new preview
            // has started.
            assertFalse(record.isEnabled());
            Phone.waitFor(record::isEnabled);
            assertEquals(facing, ShadowCamera.getLastOpenedCameraId());
            assertEquals(facing == Camera.CameraInfo.CAMERA_FACING_BACK, CameraHelper.my().isUsingBackCamera());
        }
    }

    @Test
    public void switchDuringARecordingIsIgnoredAndTheRecordingFinishes() throws Exception {
        MainActivity screen = startScreen(MainActivity.class, new Intent(app, MainActivity.class));
        // The switch is tapped while recording and must change nothing.
        File video = recordAndStop(screen, () -> screen.findViewById(R.id.btnSwitchCamera).performClick());
        assertTrue(SqliteUtils.videoExistsInDatabase(video.getAbsolutePath()));
        // Only the one recording is in the folder, and the back camera is still in use.
        assertEquals(1, new File(StorageHelper.getStorageLocPath(app)).list().length);
        assertTrue(CameraHelper.my().isUsingBackCamera());
    }

    @Test
    public void aCameraFailureIsNoCrashReportButOtherCrashesAre() throws Exception {
        // AsyncTasks run inline on the calling thread, so any work the screen starts in one has
        // finished when startScreen returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        startScreen(MainActivity.class, new Intent(app, MainActivity.class));
        throwOnAThread(new CameraFailedException());
        startScreen(MainActivity.class, new Intent(app, MainActivity.class));
        // After a camera failure, the next start must offer no report dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // HockeySDK's "send report?"
        // Any other uncaught exception must lead to an alert dialog on the next start.
        throwOnAThread(new IllegalStateException("a fault"));
        startScreen(MainActivity.class, new Intent(app, MainActivity.class));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void eachClosedCameraScreenTakesItsCrashHandlerAway() throws Exception {
        Thread.UncaughtExceptionHandler[] after = new Thread.UncaughtExceptionHandler[2];
        for (int i = 0; i < 2; i++) {
            // Each pass creates, shows and destroys a screen, then records the default
            // uncaught-exception handler left behind.
            Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
            after[i] = Thread.getDefaultUncaughtExceptionHandler();
        }
        // The same handler after both passes means neither screen left its own handler installed.
        assertSame(after[0], after[1]);
    }

    private static void throwOnAThread(RuntimeException fault) throws InterruptedException {
        // The fault escapes the thread's run method uncaught.
        Thread worker = new Thread(() -> {
            throw fault;
        });
        worker.start();
        // Joining first means the thread's uncaught-exception handling is over. The idle then runs
        // whatever that handling posted to the main looper.
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSensorWithoutCalibrationFileUsesNoCalibration() throws Exception {
        // calibrated with the accelerometer, then the gravity sensor chosen in settings
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Adds a gravity sensor to the sensors Phone set up.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        SettingsHelper.setDeviceCalibrated(app);
        // Calibration is marked as done and turned on. The sensor setting is stored as the string
        // "1", which the last assertion expects to mean the gravity sensor.
        SettingsHelper.getPrefsEditor(app).putBoolean("pref_enable_calibration", true).putString("pref_sensor_type", "1").commit();
        MainActivity screen = startScreen(MainActivity.class, new Intent(app, MainActivity.class));
        // The screen must open normally and use the gravity sensor.
        assertFalse(screen.isFinishing());
        assertEquals(Sensor.TYPE_GRAVITY, CameraHelper.my().getSensorType());
    }

    @Test
    public void beforeSettingsWereOpenedAFocusAdjustmentPhoneFocusesAsForPictures() throws Exception {
        // the back camera focuses continuously for pictures only, so settings would store
        // FOCUS_ADJUSTMENT
        cameraParameters(0).set("focus-mode-values", "auto,continuous-picture");
        startScreen(MainActivity.class, new Intent(app, MainActivity.class));
        // The screen must pick continuous-picture focus, with no settings stored.
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, cameraParameters(0).getFocusMode());
    }

    @Test
    public void eachStartOfTheCameraScreenIsAScreenViewUnlessOptedOut() throws Exception {
        // the analytics of this test's application, as a new process of the app has them
        ReflectionHelpers.setStaticField(GAhelper.class, "instance", null);
        // Taken after the reset, so this is the tracker the screens record into.
        Tracker tracker = GAhelper.getInstance(app).getTracker(GAhelper.TrackerName.APP_TRACKER);
        startScreen(MainActivity.class, new Intent(app, MainActivity.class));
        // The second start happens with the opt-out set.
        GAhelper.getInstance(app).setOptOut(true);
        startScreen(MainActivity.class, new Intent(app, MainActivity.class));
        // Exactly one hit: the first start records a screen view named after the activity's class,
        // and the start after the opt-out records nothing.
        assertEquals(List.of(Map.of("&t", "screenview", "&cd", MainActivity.class.getName())), tracker.getRecordedHits());
    }
}
