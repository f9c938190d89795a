/*
 * Turns motion sensor readings into per-frame parameters for the recorder. Sensor callbacks run on
 * a dedicated handler thread and feed readings into an AngleQueue. getFrameParamsForTimestamp asks
 * that queue for angles at a frame timestamp, combines them with the current camera settings in
 * FrameParamsCalculator, caches the result by timestamp and passes its first two values to
 * AVRecorder. onHostActivityResumed must run before any frame request, because it builds the queue
 * and starts both the listener and a 5-second watchdog that posts EventBus events about whether
 * the sensor is responding.
 */
package com.garmevel.horizon.av;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.LruCache;

import com.google.common.eventbus.EventBus;
import com.garmevel.horizon.av.events.SensorNotRespondingEvent;
import com.garmevel.horizon.av.events.SensorRespondedEvent;
import com.garmevel.horizon.hEngine.AcceleSensorEvent;
import com.garmevel.horizon.hEngine.AngleQueue;
import com.garmevel.horizon.hEngine.CalibrationData;
import com.garmevel.horizon.hEngine.FrameParamsCalculator;
import com.garmevel.horizon.helpers.CameraHelper;
import com.garmevel.horizon.helpers.CameraHelper.CropMode;
import com.garmevel.horizon.helpers.CameraHelper.FlexSpeed;
import com.garmevel.horizon.helpers.CameraHelper.LockedMode;
import com.garmevel.horizon.helpers.SettingsHelper;
import com.garmevel.horizon.utils.CameraUtils;

public class FrameParametersManager {
    private static final String TAG = FrameParametersManager.class.getSimpleName();
    /**
     * Holds results for up to 100 timestamps and evicts the least recently used, so a repeated
     * request for the same frame reuses its result without recomputing or notifying the recorder
     * again.
     */
    private LruCache<Long, float[]> mAngleCache = new LruCache<>(100);
    private Context mContext;
    private SensorManager mSensorManager;
    private HandlerThread mSensorHandlerThread;
    private Handler mSensorHandler;
    private AVRecorder mAVRecorder;
    private AngleQueue queue;
    private FrameParamsCalculator frameParamsCalculator = new FrameParamsCalculator();
    private EventBus mEventBus;

    public FrameParametersManager(Context context, AVRecorder recorder, EventBus eventBus) {
        mAVRecorder = recorder;
        mEventBus = eventBus;
        mContext = context;
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mSensorHandlerThread = new HandlerThread("sensorThread");
        mSensorHandlerThread.start();
        // Binding the handler to this thread's looper makes sensor callbacks and the watchdog run
        // off the caller's thread.
        mSensorHandler = new Handler(mSensorHandlerThread.getLooper());
    }
    /**
     * After this the handler is null, so calling onHostActivityPaused or onHostActivityResumed
     * again would throw a NullPointerException.
     */
    public void release() {
        onHostActivityPaused();
        mSensorHandlerThread.getLooper().quit();
        mSensorHandlerThread = null;
        mSensorHandler = null;
        mEventBus = null;
        mAVRecorder = null;
    }

    // **************************************
    // Sensor event handling and delivery
    // **************************************

    public void onHostActivityPaused() {
        mSensorManager.unregisterListener(mSensorListener);
        // Cancelling the pending watchdog keeps it from posting a not-responding event after the
        // pause.
        mSensorHandler.removeCallbacks(sensorNotRespondingRunnable);
    }

    public void onHostActivityResumed() {
        // Calibration is read from file only when the device is calibrated and calibration is
        // enabled; otherwise, or if loading yields null, a default CalibrationData(null) is used.
        CalibrationData calibration = SettingsHelper.isDeviceCalibrated(mContext) && SettingsHelper.isCalibrationEnabled(mContext) ?
                CalibrationData.CalibrationDataFromFile(CameraHelper.getCalibrationDataFile(CameraHelper.my().getSensorType(), mContext)) :
                null;
        if (calibration == null) {
            calibration = new CalibrationData(null);
        }

        // Orientation is given in degrees and converted to radians, e.g. 90 becomes about 1.5708.
        calibration.setCameraToSensorAngle((float) Math.toRadians(CameraUtils.getCameraOrientation()));
        // A fresh queue per resume drops readings from before the pause, and resetting both flags
        // lets the responded event be posted again once per resume.
        queue = new AngleQueue(calibration);
        mDidReceiveSensorEvent = false;
        mSentSensorRespondedEvent = false;
        mSensorHandler.postDelayed(sensorNotRespondingRunnable, 5000 );
        // sampling period in microseconds
        mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(CameraHelper.my().getSensorType()), 10000, mSensorHandler);
    }

    /**
     * Synchronized with getFrameParamsForTimestamp because the sensor thread writes the queue
     * while frame requests read it.
     */
    final synchronized void enqueueEvent(AcceleSensorEvent event) 
    {
        queue.enqueueEvent(event);
    }

    private synchronized void resetMotion() 
    {
        queue.reset();
    }
    
    private void addAnglesToCache(long timestamp, float[] anglesPair) {
        // Only the first result stored for a timestamp is kept.
        if (getAnglesFromCache(timestamp) ==  null)
            mAngleCache.put(timestamp, anglesPair);
    }
    
    private float[] getAnglesFromCache(Long timestamp) {
        return mAngleCache.get(timestamp);
    }

    public synchronized float[] getFrameParamsForTimestamp(long timestamp) {
        float[] currentAngles = getAnglesFromCache(timestamp);

        if (currentAngles == null) {
            float[] angles = queue.anglesForTimestamp(timestamp);
            CropMode mode = CameraHelper.my().getCropMode();
            FlexSpeed flexMode = CameraHelper.my().getFlexSpeed();
            LockedMode lockedMode = CameraHelper.my().getLockedMode();
            boolean autoLockingEnabled = CameraHelper.my().getFlexAutoLockingEnabled();
            boolean isRecording = CameraHelper.my().GetIsRecording();
            float aspectRatio = CameraHelper.my().getAspectRatio();

            boolean smooth = flexMode == FlexSpeed.SMOOTH;
            // The stored and returned array is the calculator's output, not the raw angles from
            // the queue.
            currentAngles = frameParamsCalculator.getFrameParamsForData(timestamp, angles[0], angles[1], aspectRatio, mode, lockedMode, autoLockingEnabled, smooth, isRecording);
            addAnglesToCache(timestamp, currentAngles);
            // The recorder is notified only on a cache miss.
            postUpdatedAngleValue(currentAngles[0], currentAngles[1]);
        }
        return currentAngles;
    }

    private void postUpdatedAngleValue(float angle, float scale) {
        mAVRecorder.onAngleUpdated(angle, scale);
    }

    final void postSensorNotRespondingEvent() {
        mEventBus.post(new SensorNotRespondingEvent());
    }

    final void postSensorRespondedEvent() {
        mEventBus.post(new SensorRespondedEvent());
    }

    /**
     * Both the listener and the watchdog run on the sensor handler thread, which is where these
     * flags are read and set after a resume.
     */
    boolean mDidReceiveSensorEvent = false;
    boolean mSentSensorRespondedEvent = false;
    private SensorEventListener mSensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            enqueueEvent(new AcceleSensorEvent(event));

            mDidReceiveSensorEvent = true;

            if (!mSentSensorRespondedEvent) {
                postSensorRespondedEvent();
                mSentSensorRespondedEvent = true;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private Runnable sensorNotRespondingRunnable = new Runnable() {

        @Override
        public void run() {
            // The check runs once per resume; a reading that arrives later still triggers the
            // responded event.
            if (!mDidReceiveSensorEvent) {
                postSensorNotRespondingEvent();
            }
        }
    };

}
