package com.garmevel.horizon.hEngine;

import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * While |pitch| exceeds the threshold, outputs the yaw captured on entry; on exit, eases back to
 * the live yaw.
 */
public class GimbalFilter {
	
	private float mHeldYaw;
	private boolean mIsInGimbal = false;
	private float mGate = 0.05f;
	
	private float mDesiredPitchThreshold;
	private float mPitchThreshold;
	
	private ValueInterpolator mYawInterpolator;

	public GimbalFilter(float desiredPitchThreshold, float interpolationDuration) {
		mDesiredPitchThreshold = desiredPitchThreshold;
		mPitchThreshold = mDesiredPitchThreshold;
		mYawInterpolator = new ValueInterpolator(new AccelerateDecelerateInterpolator(), interpolationDuration);
		mYawInterpolator.setAreAngleData(true);
	}
	
	public float resultForInput(long timestamp, float yaw, float pitch) {
		
		float result;
		
		// With threshold 1.2 and gate 0.05, this enters above 1.2 and leaves only at or below
		// 1.15.
		if (Math.abs(pitch) > mPitchThreshold) {
			
			if (!mIsInGimbal) {
				mIsInGimbal = true;
				mHeldYaw = yaw;
				// We're about to enter in gimbal lock, so we need to make sure not to switch back to the input yaw until we're clearly out of gimbal
				// This is to avoid jitter
				mPitchThreshold = mDesiredPitchThreshold - mGate;
			}
			result = mYawInterpolator.getValueForInput(mHeldYaw, timestamp);
			
		} else {
			if (mIsInGimbal) {	
				mIsInGimbal = false;
				// Started before reading, so the ease begins at the held yaw.
				mYawInterpolator.startInterpolating();
				mPitchThreshold = mDesiredPitchThreshold;
			}
			result = mYawInterpolator.getValueForInput(yaw, timestamp);
		}
		
		return result;
	}

}
