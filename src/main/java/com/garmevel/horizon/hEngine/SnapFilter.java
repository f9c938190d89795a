/*
 * Pulls yaw onto a quarter-turn angle in FLEX crop mode once the yaw has stayed inside a zone
 * around that angle for longer than a minimum duration. Each call classifies the yaw, checks how
 * long it has dwelt, then either passes the raw yaw through the ValueInterpolator or low-pass
 * filters it toward the zone angle. Entering and leaving the snapped state also toggles the flex
 * lock on CameraHelper.
 */
package com.garmevel.horizon.hEngine;

import android.view.animation.AccelerateDecelerateInterpolator;

import com.garmevel.horizon.helpers.CameraHelper;
import com.garmevel.horizon.helpers.CameraHelper.CropMode;

public class SnapFilter {

	private boolean mIsSnapped = false;

	private float mYawRange;
	private long mMinDuration;

	private ValueInterpolator mYawInterpolator;
	private LowPassFilter mLowPassFilter;

	private long mTimestampEntrance = 0;

	public SnapFilter(float yawRange, float minDuration,
			float interpolationDuration) {
		mYawRange = yawRange;
		// The cast is applied before the multiplication, so any fractional part of minDuration is
		// dropped.
		mMinDuration = (long)minDuration * 1000000L;
		mYawInterpolator = new ValueInterpolator(new AccelerateDecelerateInterpolator(), interpolationDuration);
		mYawInterpolator.setAreAngleData(true);
		mLowPassFilter = new LowPassFilter(1.5f);
		mLowPassFilter.setAreAngleData(true);
	}

	public boolean isSnapped() {
		return mIsSnapped;
	}

	private float yawSnapped(float yaw) {
		// -1 marks "no zone"; it cannot equal any zone angle.
		float snappedYaw = -1.0f;
		yaw = MathUtils.normalizedAngle2(yaw);
		// The zones at ±π/2 are 1.3 times wider; e.g. a range of 0.2 gives 0.26, so yaw 1.4 lies
		// in (1.31, 1.83) and snaps to π/2.
		float yawBigRange = mYawRange * 1.3f;
		if (yaw < mYawRange && yaw > -mYawRange) {
			snappedYaw = 0;
		} else if (yaw < (MathUtils.M_PI_2 + yawBigRange) && yaw > (MathUtils.M_PI_2 - yawBigRange)) {
			snappedYaw = MathUtils.M_PI_2;
		} else if (yaw < (-MathUtils.M_PI + mYawRange) || yaw > (MathUtils.M_PI - mYawRange)) {
			snappedYaw = -MathUtils.M_PI;
		} else if (yaw > (-MathUtils.M_PI_2 - yawBigRange) && yaw < (-MathUtils.M_PI_2 + yawBigRange)) {
			snappedYaw = -MathUtils.M_PI_2;
		}
		return snappedYaw;
	}

	private boolean shouldSnap(long timestamp, float snappedYaw) {

		boolean should = false;

		// Moving straight from one zone into another does not restart the timer, and once the wait
		// has passed, true is returned on every call.
		if ((timestamp == 0) || (snappedYaw == -1.0f)) {
			mTimestampEntrance = 0;
		} else {
			if (mTimestampEntrance == 0) {
				mTimestampEntrance = timestamp;
			}
			float elapsed = timestamp - mTimestampEntrance;
			if (elapsed > mMinDuration) {
				should = true;
			}
		}
		return should;
	}

	public float resultForInput(long timestamp, float yaw, float extraPitch, CropMode cropMode) {

		float snappedYaw = yawSnapped(yaw);
		boolean snap = shouldSnap(timestamp, snappedYaw);
		float interpolatedYaw;
		if (cropMode != CropMode.FLEX
				|| !snap) {
			if (mIsSnapped) {
				mIsSnapped = false;
				CameraHelper.my().setIsFlexLocked(false);
				// Starts the blend from the last output back to the raw yaw.
				mYawInterpolator.startInterpolating();
			}
			interpolatedYaw = mYawInterpolator.getValueForInput(yaw, timestamp);
		} else {
			// Steady in snap position
			if (!mIsSnapped) {
				mIsSnapped = true;
				CameraHelper.my().setIsFlexLocked(true);
				// Reset and seed with the raw yaw so filtering starts where the yaw is. The
				// timestamp is nonzero here because shouldSnap returned true, so the seed does
				// initialize the filter.
				mLowPassFilter.reset();
				mLowPassFilter.filterInput(timestamp, yaw);
			}
			// While snapped, the output converges smoothly from the raw yaw to the zone angle.
			float lowPassYaw = mLowPassFilter.filterInput(timestamp, snappedYaw);
			interpolatedYaw = mYawInterpolator.getValueForInput(lowPassYaw, timestamp);
		}
		return interpolatedYaw;
	}

}
