/*
 * Checks the roll angle that AngleQueue reports for a frame timestamp and the way CalibrationData
 * corrects raw sensor vectors. Each angle test feeds timed samples through enqueueEvent, then
 * reads index 0 of anglesForTimestamp as the roll. The calibration tests compare a calibration
 * built directly from four position measurements with one written by serializeData and read back
 * by CalibrationDataFromFile. Every queue and calibration is made fresh inside its test, so the
 * tests share no state.
 */
package com.garmevel.horizon.hEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The leveling engine as FrameParametersManager drives it: sensor samples in, angles out. */
public class HorizonEngineTest {

    /**
     * Standard gravity in m/s²; every reading is built from it, so only the direction of a vector
     * changes between cases.
     */
    private static final float G = 9.80665f;
    // Timestamps above 3.942e16 ns are taken as UNIX time, so no clock conversion applies.
    private static final long T0 = 40000000000000000L;
    /**
     * Nanoseconds per millisecond, because sample and frame timestamps are in nanoseconds.
     */
    private static final long MS = 1000000L;

    /**
     * Feeds twenty identical samples 10 ms apart, at T0 to T0 + 190 ms, so the filters get twenty
     * steps of the same input before the roll is read 5 ms after the last one.
     */
    private static float rollAfterSamples(float rollRad) {
        AngleQueue queue = new AngleQueue(new CalibrationData(null));
        for (int i = 0; i < 20; i++) {
            AcceleSensorEvent sample = new AcceleSensorEvent();
            sample.timestamp = T0 + i * 10 * MS;
            sample.sensorType = 1; // accelerometer: goes through the low-pass filters too
            // Roll r becomes (G·cos r, −G·sin r, 0); for 30° that is about (8.49, −4.90, 0), and
            // the assertions expect r back.
            sample.values = new float[] {G * (float) Math.cos(rollRad), -G * (float) Math.sin(rollRad), 0};
            queue.enqueueEvent(sample);
        }
        return queue.anglesForTimestamp(T0 + 195 * MS)[0];
    }

    @Test
    public void levelPhoneGivesZeroAndRolledPhoneGivesItsAngle() {
        assertEquals(0f, rollAfterSamples(0f), 1e-4f);
        assertEquals((float) Math.toRadians(30), rollAfterSamples((float) Math.toRadians(30)), 1e-4f);
    }

    @Test
    public void angleIsInterpolatedBetweenTheSamplesAroundTheFrame() {
        // Gravity samples at T0 and T0 + 10 ms read as roll 0 and π/2; 2.5 ms is a quarter of that
        // gap, which gives π/8 ≈ 0.3927.
        AngleQueue queue = new AngleQueue(new CalibrationData(null));
        float[][] readings = {{G, 0, 0}, {0, -G, 0}};
        for (int i = 0; i < 2; i++) {
            AcceleSensorEvent sample = new AcceleSensorEvent();
            sample.timestamp = T0 + i * 10 * MS;
            sample.sensorType = 9; // gravity: not filtered
            sample.values = readings[i];
            queue.enqueueEvent(sample);
        }
        // a quarter of the way from 0 to π/2
        assertEquals((float) Math.PI / 8, queue.anglesForTimestamp(T0 + 2500000L)[0], 1e-4f);
        // an empty queue answers {0, 0}
        assertEquals(0f, new AngleQueue(new CalibrationData(null)).anglesForTimestamp(T0)[0], 0f);
    }

    private static float[][] measurements() {
        // rows by SensorPosition index: Y_POS, X_POS, Y_NEG, X_NEG, with offsets and scale errors
        return new float[][] {
                {0.3f, 9.5f, 0.1f},
                {9.9f, 0.2f, 0.05f},
                {-0.1f, -9.9f, 0.1f},
                {-9.5f, -0.4f, 0.0f}};
    }

    @Test
    public void savedCalibrationLoadsBackAndTransformsTheSameWay() throws Exception {
        CalibrationData calibration = new CalibrationData(measurements());
        File file = Files.createTempFile("cal_data_acc", ".ser").toFile();
        // Saved from the same four rows, so the loaded calibration must match the one built
        // directly.
        CalibrationData.serializeData(measurements(), 90, file);
        CalibrationData loaded = CalibrationData.CalibrationDataFromFile(file);
        assertNotNull(loaded);

        float[] sample = {0.1f, 0.05f, 9.8f};
        float[] viaSaved = sample.clone();
        calibration.transformSensorData(sample);
        loaded.transformSensorData(viaSaved);
        // A tolerance of zero: the loaded calibration must give exactly the same x and y.
        assertEquals(sample[0], viaSaved[0], 0f);
        assertEquals(sample[1], viaSaved[1], 0f);
        // the calibration removes the measured offset: x leaves 0.1 behind
        assertNotEquals(0.1f, sample[0], 1e-3f);
    }

    @Test
    public void measurementsOutOfPositionLeaveTheDataUncalibrated() {
        float[][] tilted = measurements();
        tilted[1][2] = 3f; // X_POS taken while tilted by 0.3 G
        float[] sample = {1f, 2f, 3f};
        // With one row out of position the transform keeps x and y unchanged, as the next two
        // asserts check.
        new CalibrationData(tilted).transformSensorData(sample);
        assertEquals(1f, sample[0], 0f);
        assertEquals(2f, sample[1], 0f);
        float[] rotated = {1f, 2f, 3f};
        CalibrationData quarterTurn = new CalibrationData(null);
        quarterTurn.setCameraToSensorAngle((float) Math.PI);
        // An angle of π takes (x, y) = (1, 2) to (−2, 1), that is, to (−y, x).
        quarterTurn.transformSensorData(rotated);
        assertEquals(-2f, rotated[0], 1e-5f);
        assertEquals(1f, rotated[1], 1e-5f);
    }
}
