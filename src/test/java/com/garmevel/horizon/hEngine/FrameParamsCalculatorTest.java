/*
 * Checks the per-frame {yaw, scale} pair that FrameParamsCalculator returns for each crop mode.
 * The roll is held constant and timestamps are about 33 ms apart, so smoothing inside the
 * calculator has settled by the last frame. Each case builds its own calculator so earlier frames
 * cannot carry over. The expected values are closed-form: the roll itself as yaw, and zoom factors
 * from the geometry of a 16:9 frame.
 */
package com.garmevel.horizon.hEngine;

import static org.junit.Assert.assertEquals;

import com.garmevel.horizon.helpers.CameraHelper.CropMode;
import com.garmevel.horizon.helpers.CameraHelper.LockedMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** {yaw, scale} per frame for the three crop modes, as FrameParametersManager asks for them. */
@RunWith(RobolectricTestRunner.class)
public class FrameParamsCalculatorTest {

    private static final float RATIO = 16f / 9f;
    /**
     * Timestamps are passed in nanoseconds, t milliseconds times a million.
     */
    private static final long MS = 1000000L;

    /** Feeds a steady roll for two seconds of frames and returns the last {yaw, scale}. */
    private static float[] steadyRoll(CropMode mode, LockedMode locked, float roll) {
        FrameParamsCalculator calculator = new FrameParamsCalculator();
        float[] params = null;
        // t runs 1, 34, 67 and on up to 1981, which is 61 frames at about 30 per second.
        for (long t = 1; t <= 2000; t += 33) {
            params = calculator.getFrameParamsForData(t * MS, roll, 0f, RATIO, mode, locked, false, false, false);
        }
        return params;
    }

    @Test
    public void rotateModeTurnsTheFrameByTheRollAndScalesToTheDiagonal() {
        float roll = (float) Math.toRadians(20);
        float[] params = steadyRoll(CropMode.ROTATE, LockedMode.AUTO, roll);
        assertEquals(roll, params[0], 1e-4f);
        // A frame turned by any angle stays filled when scaled to its diagonal over its height;
        // for 16:9 that is sqrt(1 + 3.16), about 2.04.
        assertEquals((float) Math.sqrt(1 + RATIO * RATIO), params[1], 1e-4f);
    }

    @Test
    public void flexModeScalesOnlyAsMuchAsTheRollNeeds() {
        assertEquals(1f, steadyRoll(CropMode.FLEX, LockedMode.AUTO, 0f)[1], 1e-4f);
        float roll = (float) Math.toRadians(20);
        float[] params = steadyRoll(CropMode.FLEX, LockedMode.AUTO, roll);
        assertEquals(roll, params[0], 1e-4f);
        // the smallest zoom that keeps a 16:9 frame filled when turned by 20°
        double expected = 1 / Math.cos(roll) + (RATIO - Math.tan(roll)) * Math.sin(roll);
        // For 20°, 1/cos is about 1.064, plus (1.778 − 0.364) × 0.342 ≈ 0.484, which gives about
        // 1.548.
        assertEquals((float) expected, params[1], 1e-4f);
    }

    @Test
    public void flexModeSnapsToTheLevelWhenTheRollStaysNearIt() {
        FrameParamsCalculator calculator = new FrameParamsCalculator();
        float[] params = null;
        for (long t = 1; t <= 4000; t += 33) {
            // With the seventh argument true, a steady 5° roll held for four seconds must end with
            // yaw 0 in flex mode.
            params = calculator.getFrameParamsForData(t * MS, (float) Math.toRadians(5), 0f, RATIO, CropMode.FLEX, LockedMode.AUTO, true, false, false);
        }
        assertEquals(0f, params[0], 1e-3f);
    }

    @Test
    public void lockedModeKeepsTheNearestAllowedOrientation() {
        float roll = (float) Math.toRadians(30);
        // 30° lies nearer level than upright, so yaw stays 0; 70° lies nearer 90°, so AUTO turns
        // to π/2, while HORIZONTAL keeps 0 even at 70°.
        assertEquals(0f, steadyRoll(CropMode.LOCKED, LockedMode.AUTO, roll)[0], 1e-4f);
        assertEquals((float) (Math.PI / 2), steadyRoll(CropMode.LOCKED, LockedMode.AUTO, (float) Math.toRadians(70))[0], 1e-4f);
        assertEquals(0f, steadyRoll(CropMode.LOCKED, LockedMode.HORIZONTAL, (float) Math.toRadians(70))[0], 1e-4f);
    }
}
