/*
 * Eases a stream of target values. After startInterpolating, the output blends from the last
 * returned value to the current target over a fixed duration along an Interpolator curve, then
 * follows the target directly.
 */
package com.garmevel.horizon.hEngine;

import android.view.animation.Interpolator;

public class ValueInterpolator {

	private Interpolator mInterpolator;

	private boolean isInterpolating = false;
	private long startTimestamp = 0;
	private float startValue = 0;
	private float previousValue = 0;
	private long previousTimestamp = 0;
	private boolean mAreAngleData;
	private float mDuration;

	// Angle values are not interpolated as angles by default
	public ValueInterpolator(Interpolator interpolator, float interpolationDuration) {
		mInterpolator = interpolator;
		mDuration = interpolationDuration;
		mAreAngleData = false;
	}

	public void setDuration(float duration) {
		mDuration = duration;
	}

	// Enables interpolating angle values across ± π
	public void setAreAngleData(boolean areAngleData) {
		mAreAngleData = areAngleData;
	}

	/**
	 * Takes the last output and timestamp recorded by getValueForInput as the start, so the start
	 * reflects only what an earlier call produced.
	 */
	public void startInterpolating() {
		isInterpolating = true;
		startTimestamp = previousTimestamp;
		startValue = previousValue;
	}

	public boolean isInterpolating() {
		return isInterpolating;
	}

	public float getValueForInput(float value, long timestamp) {
		if (isInterpolating) {
			// Interpolated motion
			long elapsedNanos = timestamp - startTimestamp;
			// The timestamp difference is divided by one million before being compared with
			// mDuration; e.g. with a duration of 300 and 150 elapsed, the ratio is 0.5, which an
			// accelerate-decelerate curve keeps at 0.5, halfway.
			float elapsed = elapsedNanos / 1000000.0f;
			if (elapsed >= mDuration) {
				isInterpolating = false;
				// The value falls through in the following code
			} else {
				float period = mDuration;
				float ratio = elapsed / period;
				ratio = mInterpolator.getInterpolation(ratio);
				// Need to take into account ± π
				if (mAreAngleData) {
					value = MathUtils.correctAngleToPreviousAngle(startValue, value);
				}
				float diff = value - startValue;
				value = startValue + diff * ratio;
			}
		}
		// Recorded on every call, even outside interpolation, so a later startInterpolating begins
		// from the value last returned.
		previousValue = value;
		previousTimestamp = timestamp;
		return value;
	}

}
