package com.garmevel.horizon.hEngine;

/*
 We use a simple low pass filter to smooth out sensor input

 We can apply the filter iteratively with the following equation:

 y(i) = y(i - 1) + a * (x(i) - y(i - 1))

 with a = T / (T + RC)

 where:
 - y(i): filtered output
 - y(i - 1): previous filtered output
 - x(i): raw input
 - T: delta time (time between previous and current update)
 - RC: time response

 RC is the characteristic 'undamped' response of the system

 It's more interesting to think in terms of Frequency and Angular Frequency.

 - Angular Frequency w = 2*pi*f
 - RC = 1/w

 Because we expect to handle various frequencies, we will always calculate
 the time response RC in terms of the Angular Frequency w
 by transforming: RC = 1/w

 With all this, we can rewrite a as:

 a = T * w / (T * w + 1)

 */

public class LowPassFilter {

	private float mPreviousOutput = 0.0f;
	private boolean mShouldInitialize = true;
	private boolean mShouldThreshold = false;
	private boolean mAreAngleData = false;
	private long mPreviousTimestamp;
	private float mRC;

	// Angular frequency w=2*PI*f
	public LowPassFilter(float angularFrequency) {
		mRC = 1.0f / angularFrequency;
	}

	public LowPassFilter(float angularFrequency, boolean threshold) {
		this(angularFrequency);
		mShouldThreshold = threshold;
	}

	/**
	 * The next call with a nonzero timestamp reseeds the output to its input.
	 */
	public void reset() {
		mShouldInitialize = true;
	}

	public void setAngularFrequency(float angularFrequency) {
		mRC = 1.0f / angularFrequency;
	}
	
	public void setAreAngleData(boolean isAngle) {
		mAreAngleData = isAngle;
	}

	public float filterInput(long timestamp, float input) {
		float filteredOutput;
		// A zero timestamp passes input through without seeding state, so the filter stays
		// uninitialized until a nonzero timestamp arrives.
		if (mShouldInitialize) {
			if (timestamp != 0) {
				mShouldInitialize = false;
				mPreviousTimestamp = timestamp;
				mPreviousOutput = input;
			}
			filteredOutput = input;
		} else {
			// calculate a
			float deltaTime = (timestamp - mPreviousTimestamp) / 1000000000.0f; // in seconds
				// Example: w = 1.5 gives RC ≈ 0.667 s; a 0.02 s step gives a ≈ 0.029. A repeated
				// timestamp gives a = 0 and leaves the output unchanged.
				float a = deltaTime / (deltaTime + mRC);
				if (mAreAngleData) {
					// Moves the input within π of the previous output so the filter takes the
					// short way round; the stored output is not wrapped into a fixed range.
					input = MathUtils.correctAngleToPreviousAngle(mPreviousOutput, input);
				}
				// calculate filtered value
				float signal = a * input;
				mPreviousOutput = (1 - a) * mPreviousOutput + signal;
				mPreviousTimestamp = timestamp;
			filteredOutput = mPreviousOutput;
		}
		return filteredOutput;
	}

	public float filterInput(long timestamp, float input, float previousInput) {
		float filteredOutput;
		if (mShouldInitialize) {
			if (timestamp != 0) {
				mShouldInitialize = false;
				mPreviousTimestamp = timestamp;
				mPreviousOutput = input;
			}
			filteredOutput = input;
		} else {
			// calculate a
			float deltaTime = (float) ((timestamp - mPreviousTimestamp) / 1000000000.0); // in seconds
				float a = deltaTime / (deltaTime + mRC);
				if (mAreAngleData) {
					input = MathUtils.correctAngleToPreviousAngle(mPreviousOutput, input);
				}
				// calculate filtered value
				float signal = a * input;
				mPreviousOutput = (1 - a) * mPreviousOutput + signal;
				if (mShouldThreshold) {
					// The floor is written into the stored state, so later steps start from it
					// too.
					if (mPreviousOutput < previousInput) {
						mPreviousOutput = previousInput;
					}
				}
				mPreviousTimestamp = timestamp;
			filteredOutput = mPreviousOutput;
		}
		return filteredOutput;
	}
}
