/*
 * Drives CalibrationActivity under Robolectric with a fake gravity sensor. Samples are pushed to
 * the registered listeners while the main looper's clock advances 100 ms per sample. One test
 * feeds four steady poses and checks the result code, the saved calibration file, and that the
 * loaded data changes a sample. The other test checks how the instructions react to idle, tilted,
 * wrong-side and jittering input, and that only a steady upright hold advances the step counter.
 * setUp builds a fresh activity for each test.
 */
package com.garmevel.horizon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.TextView;

import com.garmevel.horizon.hEngine.CalibrationData;
import com.garmevel.horizon.helpers.SettingsHelper;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The calibration screen fed by the host's gravity sensor, a sample every 100 ms. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationActivityTest {

    private static final float[] UPRIGHT = {0, 9.8f, 0};
    private Sensor mSensor;
    private CalibrationActivity mActivity;

    @Before
    public void setUp() {
        // The sensor is added to the shadow SensorManager before the activity is built, so that it
        // exists when the activity looks for it.
        mSensor = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        shadowOf(sensorManager()).addSensor(mSensor);
        mActivity = Robolectric.buildActivity(CalibrationActivity.class).setup().get();
    }

    private SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Activity.SENSOR_SERVICE);
    }

    /** Holds the phone for ms, alternating the samples a and b. */
    private void hold(float[] a, float[] b, int ms) {
        // Sends ms / 100 samples: 2500 gives 25 samples over 2.5 s, with a at t = 0, 200, … 2400
        // and b at 100, 300, … 2300.
        for (int t = 0; t < ms; t += 100) {
            shadowOf(sensorManager()).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(mSensor).setValues((t % 200 == 0 ? a : b).clone()).build());
            // Advancing the looper after each sample lets time-based code in the activity see 100
            // ms pass per sample.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    @Test
    public void fourHeldPositionsAreSavedAndReturnOk() {
        mActivity.findViewById(R.id.calibration_start).performClick();
        // upright, on its left side, upside down, on its right side, with offsets and scale errors
        float[][] positions = {{0.3f, 9.5f, 0.1f}, {9.9f, 0.2f, 0.05f}, {-0.1f, -9.9f, 0.1f}, {-9.7f, 0.4f, 0f}};
        for (float[] p : positions) {
            // Each pose alternates with a copy that is 0.2 higher in x and y, so the mean sits 0.1
            // above the listed values while the spread stays small.
            hold(p, new float[] {p[0] + 0.2f, p[1] + 0.2f, p[2]}, 2500);
        }

        assertTrue(mActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        assertTrue(SettingsHelper.isDeviceCalibrated(mActivity));
        CalibrationData loaded = CalibrationData.CalibrationDataFromFile(new File(mActivity.getFilesDir(), "cal_data_gyro.ser"));
        // the x offset from the averaged upright and upside-down samples: ((0.3 + 0.1) + (-0.1 + 0.1)) / 2
        assertEquals(0.2f, loaded.beta_X, 0.02f);
        // The same upright sample is run through the loaded data and through data built from null.
        // Their x values must differ by more than 0.1, which shows the stored values are applied.
        float[] calibrated = {0, 9.8f, 0};
        float[] raw = calibrated.clone();
        loaded.transformSensorData(calibrated);
        new CalibrationData(null).transformSensorData(raw);
        assertNotEquals(raw[0], calibrated[0], 0.1f);
    }

    @Test
    public void idleTiltedTurnedOrShakenPhoneIsNotMeasured() {
        // Samples that arrive before start is pressed leave the label at its initial text.
        hold(UPRIGHT, UPRIGHT, 500);
        assertEquals(mActivity.getString(R.string.lets_calibrate), text(R.id.calibration_label));
        mActivity.findViewById(R.id.calibration_start).performClick();
        assertEquals(mActivity.getString(R.string.rotate_your_phone), text(R.id.calibration_label));

        // upright but leaning back by 0.3 g
        hold(new float[] {0, 9.3f, 3f}, new float[] {0, 9.3f, 3f}, 2500);
        assertEquals(mActivity.getString(R.string.tilt_to_match), text(R.id.calibration_label));
        // on its side when upright is asked for
        hold(new float[] {9.8f, 0, 0}, new float[] {9.8f, 0, 0}, 2500);
        assertEquals(mActivity.getString(R.string.rotate_your_phone), text(R.id.calibration_label));
        // upright, but each sample strays 0.8 m/s² from the last, which restarts the fill
        hold(UPRIGHT, new float[] {0.8f, 9.7f, 0}, 2500);
        // After the jittering hold, the first step is still the current one.
        assertEquals("1/", text(R.id.step_counter));

        // A steady upright hold of the same length completes step one, so the counter moves on
        // without the activity finishing.
        hold(UPRIGHT, UPRIGHT, 2500);
        assertEquals("2/", text(R.id.step_counter));
        assertFalse(mActivity.isFinishing());
    }
}
