/*
 * Sets up Robolectric's shadows as a phone would present them: camera and microphone permissions,
 * a back and a front camera and an accelerometer. It then builds one activity, chosen by a system
 * property, and lets the main looper run for a second. Afterwards it walks every window root,
 * printing visible non-empty texts and drawing each root centred on a bitmap the size of the
 * activity's decor view, and saves that bitmap as a PNG. Qualifiers start in landscape and switch
 * to portrait only when the manifest fixes the activity in portrait, which has to happen before
 * the activity is built.
 */
package com.garmevel.horizon;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

/**
 * The start command (see README): plays the phone's part under Robolectric, starts the activity
 * named by -Dactivity (default MainActivity) through the manifest and HorizonApp, prints the
 * texts on screen and writes target/screen-&lt;activity&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        SensorManager sensors = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        String name = System.getProperty("activity", "MainActivity");
        // The property names a class in this test's package; an unknown name fails with
        // ClassNotFoundException.
        Class<?> activityClass = Class.forName(getClass().getPackage().getName() + "." + name);
        // in the orientation the activity's manifest entry asks for
        ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, activityClass), 0);
        // Qualifiers change before buildActivity because the activity takes its configuration when
        // it is created; any orientation that isn't fixed portrait keeps the landscape 640x360 set
        // in @Config.
        if (ActivityInfo.isFixedOrientationPortrait(info.screenOrientation)) {
            RuntimeEnvironment.setQualifiers("w360dp-h640dp-port");
        }
        Activity activity = Robolectric.buildActivity(activityClass.asSubclass(Activity.class),
                new Intent(app, activityClass)).setup().get();
        // A full second of clock time lets delayed posts and short animations run before the
        // screen is captured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View decor = activity.getWindow().getDecorView();
        // The canvas is sized by the decor view, so a smaller dialog root fits inside it.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        // every window on screen, the activity's and any dialog's, bottom first
        for (String rootName : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View root = WindowManagerGlobal.getInstance().getRootView(rootName);
            printTexts(root);
            canvas.save();
            // Centres each root on the decor: a 300 by 200 root over a 640 by 360 decor is shifted
            // by 170 and 80.
            canvas.translate((decor.getWidth() - root.getWidth()) / 2f, (decor.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            // save and restore stop one root's translation from adding to the next.
            canvas.restore();
        }
        File png = new File("target/screen-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality of 100 has no effect for PNG, which is lossless.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + png.getAbsolutePath());
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // Both cameras get the same sensor orientation of 90 degrees, whichever way they face.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    private static void printTexts(View view) {
        // A view that isn't VISIBLE ends the walk for its whole subtree, so texts inside it are
        // never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[" + ((TextView) view).getText() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
