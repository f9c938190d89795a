package com.garmevel.horizon.hEngine;

import java.io.PrintWriter;

/*
 - We use low pass filters to smooth out the jitter in scale.
 - We want to have some lag to follow the slow drift corrections.

 The "lag" is handled by the 2nd filter (mSecondPassFilter) that adds on top

 The algorithm is:
 1. Apply the first filter to the input to get the overly smooth, bouncy value
 2. Calculate the offset between the input and the bouncy value
 3. Apply the second filter on (input + offset) to get a non-bouncing output

 The output is never allowed to drop below the input scale.
 */

public class ScaleFilter {

	/**
	 * Static, so the time origin for printed samples is shared by all instances: the first nonzero
	 * timestamp seen.
	 */
	static long firstTimestamp = 0;

	private float mFrequency;

	private float mMinimumOffset;

	private LowPassFilter mFirstPassFilter;
	private LowPassFilter mSecondPassFilter;
	private LowPassFilter mOffsetFilter;
	private PrintWriter writer;

	public ScaleFilter(float frequency) {
		mFrequency = frequency;
		mFirstPassFilter = new LowPassFilter(mFrequency, false);
		// The second pass runs at 2/3 of the frequency (3 becomes 2) and floors at the raw scale;
		// the offset filter is fixed at 4.5.
		mSecondPassFilter = new LowPassFilter(mFrequency / 1.5f, true);
		mOffsetFilter = new LowPassFilter(3.0f * 1.5f, false);
		mMinimumOffset = 0.1f;
	}

	private float offsetForScales(long timestamp, float unfilteredScale,
			float scaleFromFirstFilter) {

		float offset = unfilteredScale - scaleFromFirstFilter;

		// Keep the offset at least at the minimum offset
		offset = (offset > mMinimumOffset) ? offset : mMinimumOffset;

		// Smoothen the offset
		return mOffsetFilter.filterInput(timestamp, offset, offset);
	}

	private void printTofile(long timestamp, float value) {

		if (timestamp != 0) {
			firstTimestamp = (firstTimestamp != 0) ? firstTimestamp : timestamp;
		}
		writer.printf("%f, %f %n", (timestamp - firstTimestamp) / 1000000000.0f, value);
	}

	public float resultForInput(long timestamp, float yaw, float uncorrectedScale, boolean shouldReset) {
		float filteredScale1 = mFirstPassFilter.filterInput(timestamp,
				uncorrectedScale);
		float offset = offsetForScales(timestamp, uncorrectedScale,
				filteredScale1);

		// Zeroes only this call's offset; the filters keep their state, and the offset filter has
		// already been updated.
		if (shouldReset) {
			offset = 0.0f;
		}
		// Apply the second filter
		float scale = mSecondPassFilter.filterInput(timestamp,
				uncorrectedScale + offset, uncorrectedScale);

		// Clamp the overall scale to the minimum
		scale = !(scale < uncorrectedScale) ? scale : uncorrectedScale;

		return scale;
	}

}
