/*
 * Drives the calibration run. The start button rotates the layout and starts sampling.
 * onSensorChanged moves the UI between ROTATE, TILT_TO_MATCH and FILL_PROGRESS and sums steady
 * samples. The UI helper's callbacks close each position: onCheckAppeared freezes the average into
 * mData, and onAnimationFinished moves to the next position or saves and finishes. mStep,
 * mPosition, mPositionMeasured, mSum and mSamples are shared between the sensor callback and those
 * UI callbacks, which all run on the main thread.
 */
package com.garmevel.horizon;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmevel.horizon.hEngine.CalibrationData;
import com.garmevel.horizon.hEngine.CalibrationData.SensorPosition;
import com.garmevel.horizon.helpers.CalibrationUiHelper;
import com.garmevel.horizon.helpers.CalibrationUiHelper.CalibrationSteps;
import com.garmevel.horizon.helpers.CameraHelper;
import com.garmevel.horizon.helpers.SettingsHelper;
import com.garmevel.horizon.utils.CameraUtils;
import com.garmevel.horizon.view.CalibrationImageView;

/**
 * The calibration screen (portrait). Step i turns the layout by i * 90 degrees, so the phone is
 * held upright, on its left side, upside down and on its right side: the SensorPositions in
 * index order. A position is measured while the phone is held there, upright and steady, for the
 * length of the fill animation; the samples are averaged. After the fourth, the measurement is
 * saved for the sensor chosen in the settings, the device is marked calibrated and the result is
 * RESULT_OK.
 */
public class CalibrationActivity extends Activity implements SensorEventListener,
        CalibrationUiHelper.HelperAnimationListener {

    /**
     * Tilt out of the screen's plane below which the phone counts as upright: the 0.1 g along z
     * that CalibrationData.isMeasurementValid allows, as an angle.
     */
    public static final float PITCH_THRESHOLD_RADS = (float) Math.asin(0.1);
    public static final float PITCH_THRESHOLD_LANDSCAPE_RADS = PITCH_THRESHOLD_RADS;
    /** How far (m/s²) a sample may stray on any axis from the average held so far. */
    private static final float STEADY_TOLERANCE = 0.5f;

    private SensorManager mSensorManager;
    /**
     * Sensor chosen in the settings when the screen is created. It selects both the sensor
     * listened to and the calibration file written at the end.
     */
    private int mSensorType;
    private CalibrationUiHelper mUiHelper;
    private CalibrationSteps mStep = CalibrationSteps.INIT;
    /**
     * Index into SensorPosition.values() of the position being measured. Reaching mData.length
     * ends the run.
     */
    private int mPosition;
    /**
     * Set once the current position's average is frozen. While it is true, sensor events are
     * ignored until the next position starts.
     */
    private boolean mPositionMeasured;
    /**
     * One averaged x, y, z row per position, addressed by the position's index field rather than
     * by step order.
     */
    private final float[][] mData = new float[SensorPosition.values().length][3];
    /**
     * Running sum and count of the samples taken since the current FILL_PROGRESS began. Their
     * quotient is the average that isSteady compares against and onCheckAppeared stores.
     */
    private final float[] mSum = new float[3];
    private int mSamples;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration);
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // MainActivity copies this setting into CameraHelper on every resume, before the
        // recorder loads the calibration file; CameraHelper's own value may be older.
        mSensorType = SettingsHelper.getSensorType(this);

        Button startBtn = (Button) findViewById(R.id.calibration_start);
        mUiHelper = new CalibrationUiHelper(getApplicationContext(), this, (RelativeLayout) findViewById(R.id.calibration_root),
                (ImageView) findViewById(R.id.flipped_img), (CalibrationImageView) findViewById(R.id.stable_img),
                (ImageView) findViewById(R.id.phone_image_anchor), startBtn, (TextView) findViewById(R.id.calibration_instructions),
                (TextView) findViewById(R.id.calibration_label), (TextView) findViewById(R.id.step_counter),
                (TextView) findViewById(R.id.step_sum), this);
        // INIT makes onSensorChanged drop every event until the start button is pressed.
        mUiHelper.setCalibrationStep(CalibrationSteps.INIT);
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPosition();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on each resume and removed on each pause, so no samples arrive while the
        // screen is hidden.
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(mSensorType), SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onPause() {
        mSensorManager.unregisterListener(this);
        super.onPause();
    }

    private void startPosition() {
        // Position 2 turns the layout by 180 degrees and position 3 by 270.
        mUiHelper.rotateLayout(mPosition * 90);
        setStep(CalibrationSteps.ROTATE);
    }

    private void setStep(CalibrationSteps step) {
        // Only a change reaches the UI helper, so a run of sensor events within one step does not
        // reapply that step.
        if (mStep != step) {
            mStep = step;
            mUiHelper.setCalibrationStep(step);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (mStep == CalibrationSteps.INIT || mPositionMeasured) {
            return;
        }
        float[] v = event.values;
        SensorPosition position = SensorPosition.values()[mPosition];
        // Only x and y are checked first, with z forced to 0. If the phone is not on the right
        // side for this position at all, the user is asked to rotate it.
        if (!CalibrationData.isMeasurementValid(new float[] {v[0], v[1], 0}, position)) {
            setStep(CalibrationSteps.ROTATE);
        } else if (CalibrationData.isMeasurementValid(v, position)
                && (mStep != CalibrationSteps.FILL_PROGRESS || isSteady(v))) {
            // Entering FILL_PROGRESS starts a fresh sum, so samples from an earlier, broken
            // attempt are never averaged in.
            if (mStep != CalibrationSteps.FILL_PROGRESS) {
                mSum[0] = mSum[1] = mSum[2] = 0;
                mSamples = 0;
                setStep(CalibrationSteps.FILL_PROGRESS);
            }
            for (int i = 0; i < 3; i++) {
                mSum[i] += v[i];
            }
            mSamples++;
        } else {
            // Reached when the phone is on the right side but tilted out of the screen plane, or
            // when a sample during FILL_PROGRESS strays from the average. Either way FILL_PROGRESS
            // is left, and the next good sample restarts the sum.
            setStep(CalibrationSteps.TILT_TO_MATCH);
            // The tilt shown is the angle of z against the x-y plane. For example, x=0, y=9.66,
            // z=1.7 gives atan2(1.7, 9.66), about 10 degrees.
            mUiHelper.TiltToMatchHelper((float) Math.toDegrees(Math.atan2(v[2], Math.hypot(v[0], v[1]))));
        }
    }

    /**
     * Compares one sample with the running mean on each axis. mSamples is at least 1 here, because
     * the sample that enters FILL_PROGRESS is summed at once. A mean x of 9.6 and a sample x of
     * 10.2 differ by 0.6, which is over the 0.5 tolerance.
     */
    private boolean isSteady(float[] v) {
        for (int i = 0; i < 3; i++) {
            if (Math.abs(v[i] - mSum[i] / mSamples) > STEADY_TOLERANCE) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onCheckAppeared() {
        // Stops further sampling, so the stored average is the one gathered while the fill
        // animation ran.
        mPositionMeasured = true;
        for (int i = 0; i < 3; i++) {
            mData[SensorPosition.values()[mPosition].index][i] = mSum[i] / mSamples;
        }
    }

    @Override
    public void onAnimationFinished() {
        // The pre-increment moves to the next position. Once it reaches mData.length every row is
        // filled, and all rows are saved together with the camera orientation.
        if (++mPosition < mData.length) {
            mPositionMeasured = false;
            startPosition();
        } else {
            CalibrationData.serializeData(mData, CameraUtils.getCameraOrientation(),
                    CameraHelper.getCalibrationDataFile(mSensorType, this));
            SettingsHelper.setDeviceCalibrated(this);
            setResult(RESULT_OK);
            finish();
        }
    }
}
