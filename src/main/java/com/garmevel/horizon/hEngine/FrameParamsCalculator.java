/*
 * Turns one frame's device yaw and tilt into the output image yaw and crop scale. The yaw goes
 * through the gimbal filter, then the snap filter if enabled, then the locked filter, and the
 * crop-mode interpolator picks and eases the yaw for the mode. The scale is computed from that
 * yaw, smoothed if the scale filter is enabled, and eased the same way. One instance keeps all
 * filter state across frames.
 */
package com.garmevel.horizon.hEngine;

import com.garmevel.horizon.helpers.CameraHelper.CropMode;
import com.garmevel.horizon.helpers.CameraHelper.LockedMode;

public class FrameParamsCalculator {

    private CropModeInterpolator mCropModeInterpolator;
    private GimbalFilter mGimbalFilter;
    private LockedYawFilter mLockedFilter;
    private SnapFilter mSnapFilter;
    private ScaleFilter mScaleFilter;

    public FrameParamsCalculator() {
        mCropModeInterpolator = new CropModeInterpolator();
        mGimbalFilter = new GimbalFilter(0.90f, 600);
        mLockedFilter = new LockedYawFilter(500, 600);
        mSnapFilter = new SnapFilter((float)Math.toRadians(8), 500, 700);
        mScaleFilter = new ScaleFilter(1.8f);
    }

    /**
     * The angle is folded modulo PI, and the formula switches when it lies within
     * atan(targetRatio) of PI/2. With targetRatio=1.5, angle 0 gives 1 and angle PI/2 gives 1.5.
     */
    private float scaleForAngle(float angle, float targetRatio) {
        float maxAngle = (float)Math.atan(targetRatio);
        float absAngle = Math.abs(angle % MathUtils.M_PI);
        float scale;
        if (Math.abs(absAngle - MathUtils.M_PI_2) <= maxAngle) {
            scale = (float)( targetRatio * 1.0 / Math.abs(Math.sin(absAngle))
                          + (1 - targetRatio*Math.abs(Math.tan(absAngle - Math.PI / 2)))
                           *(Math.abs(Math.cos(absAngle)))
                    );
        } else {
            scale = (float)((1/Math.abs(Math.cos(absAngle)))
                          + (targetRatio - Math.abs(Math.tan(absAngle)))
                          *(Math.abs(Math.sin(absAngle)))
                    );
        }
        return scale;
    }

    public float[] getFrameParamsForData(long timestamp, float rotYaw, float tilt,
                                         float targetImgRatio, CropMode currentMode, LockedMode lockedMode,
                                         boolean snapEnabled, boolean scaleFilterEnabled, boolean isRecording) {
        //smooth the raw yaw before any cropping math
        float flexCropYaw = mGimbalFilter.resultForInput(timestamp, rotYaw, tilt);

        if (snapEnabled) {
            flexCropYaw = mSnapFilter.resultForInput(timestamp, flexCropYaw, tilt, currentMode);
        }

        // This must run before the yaw calls, so the locked filter and yawForInput see this
        // frame's mode and change flag.
        boolean cropModeChange = mCropModeInterpolator.setCropMode(currentMode);
        float lockedImgYaw = mLockedFilter.resultForInput(timestamp, flexCropYaw, lockedMode, cropModeChange, isRecording);
        float outputImgYaw = mCropModeInterpolator.yawForInput(timestamp, flexCropYaw, flexCropYaw, lockedImgYaw);
        float outputScale = scaleForAngle(outputImgYaw, targetImgRatio);
        // Equals sqrt(1+r²). With r=0.75 this is 1.25.
        float rotatedImgScale = (float)Math.sqrt(1+targetImgRatio*targetImgRatio);

        float flexCropScale;
        if (scaleFilterEnabled) {
            // The snap filter's state is only asked for when snapping is on.
            boolean snapped = snapEnabled ? mSnapFilter.isSnapped() : false;
            flexCropScale = mScaleFilter.resultForInput(timestamp, outputImgYaw, outputScale, snapped);
        } else {
            flexCropScale = outputScale;
        }

        //returns {yaw, scale}; scale never goes below the one needed for the output yaw
        return new float[]{outputImgYaw,
                mCropModeInterpolator.scaleForInput(timestamp, flexCropScale, rotatedImgScale, outputScale, outputScale)};
    }
}
