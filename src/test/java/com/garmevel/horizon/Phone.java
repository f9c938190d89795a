/*
 * Prepares the Robolectric host as a phone before each camera test, and provides the polling wait
 * the tests use. setUp grants camera and audio permissions, registers two cameras with ids 0 and
 * 1, adds an accelerometer and installs a microphone source paced in real time. It returns the
 * accelerometer so tests can send events for it. waitFor drains the main looper between checks, so
 * work posted by background threads reaches the screen.
 */
package com.garmevel.horizon;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

/**
 * The phone's part in the tests: permissions granted, a back and a front camera, an
 * accelerometer and a microphone. Every test that opens a camera sets up the same phone, since
 * CameraUtils keeps the cameras it saw first for the whole run.
 */
final class Phone {

    /**
     * Static helpers only; never instantiated.
     */
    private Phone() {
    }

    static Sensor setUp(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The loop variable is both the facing and the camera id, and both cameras report
        // orientation 90.
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(facing, info);
        }
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        // the microphone delivers its samples in real time
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    // Sleeps as long as the bytes would take at 44100 two-byte samples a second.
                    // For example, 4096 bytes give 4096000 / 88200 = 46 ms. Every read sleeps at
                    // least 1 ms, including one of zero bytes.
                    Thread.sleep(Math.max(1, sizeInBytes * 1000L / (2 * 44100)));
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so the reading thread can still see it and
                    // stop.
                    Thread.currentThread().interrupt();
                }
                // Reports every requested byte as read; the buffer contents are left unchanged.
                return sizeInBytes;
            }
        });
        return accelerometer;
    }

    /** Waits, running the main looper, for what the camera's and encoders' threads do. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The ten-second limit is checked after each idle, so a condition that never holds fails
        // with "timed out" instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
