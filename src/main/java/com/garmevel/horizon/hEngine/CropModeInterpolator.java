/*
 * Picks the yaw and scale for the current crop mode and eases changes between modes with two
 * ValueInterpolators, built with durations of 800 for yaw and 700 for scale. The yaw one is marked
 * as angle data. setCropMode has to be called before yawForInput or scaleForInput, because both
 * switch on the stored mode, which is null until then.
 */
package com.garmevel.horizon.hEngine;

import android.view.animation.AccelerateDecelerateInterpolator;

import com.garmevel.horizon.helpers.CameraHelper.CropMode;

public class CropModeInterpolator {
    private CropMode mPreviousCropMode = null;
    private ValueInterpolator mYawInterpolator;
    private ValueInterpolator mScaleInterpolator;

    public CropModeInterpolator() {
        //TODO: try to make interpolation more elastic/adjust duration depending on amount of angle passed
        mYawInterpolator = new ValueInterpolator(new AccelerateDecelerateInterpolator(), 800);
        mYawInterpolator.setAreAngleData(true);
        mScaleInterpolator = new ValueInterpolator(new AccelerateDecelerateInterpolator(), 700);
    }

    public boolean setCropMode(CropMode cropMode) {
        // The first call also returns true, but no easing starts because there was no earlier
        // mode.
        boolean cropModeChanged = mPreviousCropMode != cropMode;
        if (cropModeChanged) {
            if (mPreviousCropMode != null) {
                //the yaw is eased only for changes to or from locked; flex and rotate share one yaw
                if (mPreviousCropMode == CropMode.LOCKED || cropMode == CropMode.LOCKED) {
                    mYawInterpolator.startInterpolating();
                }
                if (mPreviousCropMode != cropMode) {
                    mScaleInterpolator.startInterpolating();
                }
            }
            mPreviousCropMode = cropMode;
        }
        return cropModeChanged;
    }

    public float yawForInput(long timestamp, float flexYaw, float rotateYaw, float lockedYaw) {
        float yawInput = 0;
        // A mode outside these cases leaves the yaw input at 0.
        switch (mPreviousCropMode) {
            case FLEX:
            case ROTATE:{
                yawInput = flexYaw;
                break;
            }
            case LOCKED:{
                yawInput = lockedYaw;
                break;
            }
        }
        return mYawInterpolator.getValueForInput(yawInput, timestamp);
    }

    public float scaleForInput(long timestamp, float flexCropScale, float rotatedImgScale, float lockedScale, float lockedYawScale) {
        float scaleInput = 1.0f;
        // A mode outside these cases leaves the scale input at 1.0.
        switch (mPreviousCropMode) {
            case FLEX: {
                scaleInput = flexCropScale;
                break;
            }
            case ROTATE:{
                scaleInput = rotatedImgScale;
                break;
            }
            case LOCKED: {
                scaleInput = lockedScale;
                break;
            }

        }
        float lowerBound = lockedYawScale;
        float interpolatedScale = mScaleInterpolator.getValueForInput(scaleInput, timestamp);
        // The eased scale is floored at lockedYawScale. For example, an eased 1.2 with a bound of
        // 1.35 returns 1.35.
        return interpolatedScale > lowerBound ? interpolatedScale : lowerBound;
    }
}
