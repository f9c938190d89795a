/*
 * Maps a raw yaw to one of a few fixed target angles chosen by a LockedMode and eases the output
 * toward that target through a ValueInterpolator. resultForInput gets a candidate from
 * yawForLockedMode. When locking, it takes the candidate at once; otherwise it waits until
 * shouldChange has seen the same candidate for longer than the minimum duration, then starts an
 * interpolation.
 */
package com.garmevel.horizon.hEngine;

import android.view.animation.AccelerateDecelerateInterpolator;

import com.garmevel.horizon.helpers.CameraHelper.LockedMode;

public class LockedYawFilter {

	private ValueInterpolator mYawInterpolator;

	private float mYawLocked = 0.0f;
	private float mPrevYawLocked = 0.0f;

	private long mTimestampEntrance = 0;
	private boolean mDidChange = false;
	private float mMinDuration;

	public LockedYawFilter(float minDuration,
			float interpolationDuration) {
		mPrevYawLocked = 0.0f;
		// Scaled by one million so it can be compared directly with differences between the
		// timestamps passed in.
		mMinDuration = minDuration * 1000000.f;
		mYawInterpolator = new ValueInterpolator(
				new AccelerateDecelerateInterpolator(), interpolationDuration);
		mYawInterpolator.setAreAngleData(true);
	}

	private float yawForLockedMode(LockedMode mode, float yaw) {
		float newYawLocked = 0.0f;
		yaw = MathUtils.normalizedAngle(yaw);

		switch (mode) {

		case AUTO: {
			float angle = MathUtils.M_PI_4;
			// Yaw is in [0, 2π] here, so octants run from 0 to 7; e.g. yaw 2.0 gives 2.0 / 0.785 =
			// 2.54, octant 2, which locks to π/2. Any other octant leaves the result at 0.
			int octant = (int) (yaw / angle);
			switch (octant) {
			case 0: // fall through
			case 7:
				newYawLocked = 0.0f;
				break;
			case 1: // fall through
			case 2:
				newYawLocked = MathUtils.M_PI_2;
				break;
			case 3: // fall through
			case 4:
				newYawLocked = -MathUtils.M_PI;
				break;
			case 5: // fall through
			case 6:
				newYawLocked = -MathUtils.M_PI_2;
				break;
			}
			break;
		}

		case HORIZONTAL: {
			float angle = MathUtils.M_PI_2;
			// Quadrants 0 and 3 lie around 0 and lock there, and the other two lock to -π; e.g.
			// yaw 4.0 is quadrant 2 and gives -π.
			int quadrant = (int) (yaw / angle);
			switch (quadrant) {
			case 0: // fall through
			case 3:
				newYawLocked = 0.0f;
				break;
			default:
				newYawLocked = -MathUtils.M_PI;
				break;
			}
		}
			break;

		case VERTICAL: {
			float angle = MathUtils.M_PI_2;
			int quadrant = (int) (yaw / angle);
			switch (quadrant) {
			case 0: // fall through
			case 1:
				newYawLocked = MathUtils.M_PI_2;
				break;
			default:
				newYawLocked = -MathUtils.M_PI_2;
				break;
			}
		}
			break;
		}
		return newYawLocked;
	}

	private boolean shouldChange(long timestamp, float yawLocked) {

		boolean should = false;

		// A zero timestamp or a new candidate restarts the wait, so the candidate must stay the
		// same across consecutive calls.
		if ((timestamp == 0)
				|| (mPrevYawLocked != yawLocked)) {
			mTimestampEntrance = 0;
			mPrevYawLocked = yawLocked;
			mDidChange = false;
		} else {
			// Returns true at most once per candidate, because mDidChange blocks repeats until the
			// candidate changes.
			if (!mDidChange) {
				if (mTimestampEntrance == 0) {
					mTimestampEntrance = timestamp;
				}
				float elapsed = timestamp - mTimestampEntrance;
				if (elapsed > mMinDuration) {
					should = true;
					mDidChange = true;
				}
			}
		}
		return should;
	}
	
	public float resultForInput(long timestamp, float yaw,
			LockedMode desiredLockedYawMode, boolean lockYaw,
			boolean forceYawInterpolation) {
		float newYawLocked = yawForLockedMode(desiredLockedYawMode, yaw);
		// Locking takes the candidate at once without starting an interpolation. Forcing
		// interpolation alone keeps the current target and skips shouldChange, so its timer does
		// not advance.
		if (lockYaw||forceYawInterpolation) {
			if (lockYaw) {
				mYawLocked = newYawLocked;
			}
		} else {
			if (shouldChange(timestamp, newYawLocked)) {
				mYawInterpolator.startInterpolating();
				mYawLocked = newYawLocked;
			}
		}
		return mYawInterpolator.getValueForInput(mYawLocked, timestamp);
	}

}
