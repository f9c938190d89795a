package com.garmevel.horizon.hEngine;

public class MathUtils {

	public static float M_PI = (float) Math.PI;
	public static float M_2PI = (float) (2.0 * Math.PI);
	public static float M_PI_2 = M_PI / 2.0f;
	public static float M_PI_4 = M_PI / 4.0f;

	// Normalized angle in [0, 2*pi]
	public static float normalizedAngle(float angle) {
		// (int) truncates toward zero, so negative angles stay negative until 2π is added: -1
		// becomes about 5.28.
		float result = angle - (int) (angle / (2.0f * M_PI)) * 2
				* M_PI;
		if (result < 0.0) {
			result += 2.0f * M_PI;
		}
		return result;
	}

	// Normalized angle in [-pi,pi]
	public static float normalizedAngle2(float angle) {
		/*
		 * Normalize the angle between -M_PI and M_PI
		 */
		angle = angle - (int) (angle / M_2PI) * M_2PI;
		// The remainder lies in (-2π, 2π) here; one fold brings it to [-π, π). Example: 4 becomes
		// about -2.28.
		if (angle < -M_PI) {
			angle += M_2PI;
		} else if (angle >= M_PI) {
			angle -= M_2PI;
		}
		return angle;
	}

	public static double truncate(double x) {
		double val; // value

		if (x > 0) {
			val = Math.floor(x); // round towards zero
		} else {
			val = Math.ceil(x); // round towards zero
		}

		return val;
	}

	/**
	 * Shifts currentAngle by whole turns to lie within π of the reference. Example: reference 3.0,
	 * current -3.0 gives about 3.28.
	 */
	public static double correctAngleToPreviousAngle(double referenceAngle, double currentAngle) {
		double deltaAngle = currentAngle - referenceAngle;
		// number of full turns in deltaAngle
		int turns = (int) truncate(deltaAngle / (2.0 * Math.PI));

		double mod = deltaAngle - turns * 2.0 * Math.PI;// deltaAngle modulo 2*pi

		// Bring the remainder back into [-pi, pi]
		if (mod < -Math.PI) {

			currentAngle = currentAngle + 2.0 * Math.PI;

		} else if (mod > Math.PI) {

			currentAngle = currentAngle - 2.0 * Math.PI;
		}

		return currentAngle - (turns * 2.0 * Math.PI);
	}

	public static float correctAngleToPreviousAngle(float referenceAngle,
			float currentAngle) {
		float deltaAngle = normalizedAngle2(currentAngle - referenceAngle);
		return deltaAngle + referenceAngle;
	}

	// Quantize an angle to the nearest multiple of M_PI_2.
	public static float quantizeAngle(float angle) {
		float newAngle = 0.0f;
		angle = normalizedAngle(angle);
		float angleStep = M_PI_4;
		int octant = (int) (angle / angleStep);
		switch (octant) {
		case 0: // fall through
		case 7:
			newAngle = 0.0f;
			break;
		case 1: // fall through
		case 2:
			newAngle = M_PI_2;
			break;
		case 3: // fall through
		case 4:
			newAngle = M_PI;
			break;
		case 5: // fall through
		case 6:
			newAngle = 3.0f * M_PI_2;
			break;
		}
		return newAngle;
	}

	public static int orientationFromAngle(float angle) {
		float quantizedAngle = quantizeAngle(angle);
		// Exact comparisons hold because quantizeAngle returns these very constants.
		if (((quantizedAngle == 0.0f) || (quantizedAngle == M_PI))) {
			return 2;
		}
		return 1;
	}

	// Round up to the nearest multiple of a number.
	public static int roundUp(int value, int multiple) {
		// Parameter check
		if (multiple == 0)
			return value;
		// Remainder
		int remainder = value % multiple;

		// Example: roundUp(13, 4) has remainder 1 and returns 16.
		return (remainder == 0 ? value : value + multiple - remainder);
	}

	public static float calculateYLinear(float x, float x0, float y0,
			float x1, float y1) {
		// y = slope * (x - x0) + y0
		float slope = (y1 - y0) / (x1 - x0);
		// x0 must differ from x1, or the slope is infinite or NaN.
		return slope * (x - x0) + y0;
	}
	
	public static float clipToRange(float value, float rangeMin, float rangeMax) {
		if (value < rangeMin) {
			return rangeMin;
		} else if(value > rangeMax) {
			return rangeMax;
		}
		return value;
	}

}
