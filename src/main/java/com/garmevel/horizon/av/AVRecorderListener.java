package com.garmevel.horizon.av;

import android.hardware.Camera;

/**
 * AVRecorder posts every callback to the main looper.
 */
public interface AVRecorderListener {

    /**
     * This event is fired once the preview has begun.
     */
    void onPreviewStarted();

    /**
     * This event is fired once the camera has opened, with its parameters and facing.
     */
    void onCameraOpened(Camera.Parameters params, int facing);

    void onAngleUpdated(float angle, float scale);

    void onSensorResponded();

    void onSensorNotResponing();

    /**
     * Fires after any deferred pause or release has run.
     */
    void onRecordingFinished();
}
