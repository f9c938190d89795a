package motion;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.ListIterator;

/**
 * Holds calibrated samples sorted by ascending timestamp, at most sampleCapacity of them, and
 * estimates the angle at a given time.
 */
public class AngleQueue {

    public BoundedList<SensorSample> samples;
    public Calibration calibration;
    public LowPassFilter xFilter;
    public LowPassFilter yFilter;
    public LowPassFilter zFilter;

    /**
     * Read when a queue is built; changing it affects only later queues.
     */
    public static int sampleCapacity = 100;

    /**
     * Creates a AngleQueue for the given
     * calibration.
     */
    public AngleQueue(final Calibration calibration) {
        samples = new BoundedList<>(sampleCapacity);
        this.calibration = calibration;
        xFilter = new LowPassFilter(5.0);
        yFilter = new LowPassFilter(5.0);
        zFilter = new LowPassFilter(5.0);
    }

    /**
     * Adds a sample to the AngleQueue.
     * <p>
     * Will place the sample at its proper
     * position in the queue based on
     * timestamp.
     */
    public void addSample(final SensorSample sample) {
        // Calibration rewrites the sample's values in place before it is queued.
        calibrate(sample);

        if (samples.size() == 0) {
            samples.add(sample);
            return;
        }

        // Walks back from the newest sample. The new one goes right after the first strictly older
        // sample, so equal timestamps land before existing ones.
        final ListIterator<SensorSample> iterator = samples.listIterator(samples.size());

        while (iterator.hasPrevious()) {
            final SensorSample prevSample = iterator.previous();

            if (sample.timestamp > prevSample.timestamp) {
                //If this is the last index of the list...
                if (iterator.nextIndex() + 1 == samples.size()) {
                    samples.addLast(sample);
                } else {
                    samples.add(iterator.nextIndex() + 1, sample);
                }

                return;
            }
        }

        // No older sample: it goes first. A full list ignores addFirst, so the sample is then
        // dropped.
        samples.addFirst(sample);
    }

    /**
     * Returns the angle estimated at the given timestamp
     * from the queued samples, together with the z acceleration
     * of the nearest sample in units of gravity.
     * <p>
     * If the timestamp is 0 or the queue is empty,
     * this method returns (0,0).
     *
     * @param timestamp timestamp to get angle at.
     */
    public float[] getAngleAt(final long timestamp) {
        if (timestamp == 0) {
            return new float[]{0, 0};
        }

        final ListIterator<SensorSample> iterator = findIterator(timestamp);

        if (iterator == null) {
            return new float[]{0, 0};
        }

        // next() then previous() reads the chosen sample without moving the iterator, since
        // interpolate starts from it.
        final SensorSample sample = iterator.next();
        iterator.previous();

        final float angle = interpolate(iterator, timestamp);
        // In units of gravity: a reading of 9.80665 gives 1.0.
        final float zAccel = sample.values[2] / SensorManager.GRAVITY_EARTH;

        return new float[] {angle, zAccel};
    }

    /**
     * Returns an iterator whose next() is the nearer of the samples just before and after
     * timestamp. Null only for an empty queue. If every sample is at or after timestamp, next()
     * yields the first.
     */
    public final ListIterator<SensorSample> findIterator(final long timestamp) {
        if (samples.size() == 0) return null;

        final ListIterator<SensorSample> iterator = samples.listIterator(samples.size());
        boolean stayAtSample = false;

        // Walk back to the latest sample taken before the timestamp.
        while (iterator.hasPrevious()) {
            final SensorSample prevSample = iterator.previous();
            final long timeDelta = timestamp - prevSample.timestamp;

            if (timeDelta <= 0) {
                continue;
            }

            if (iterator.nextIndex() + 1 == samples.size()) {
                break;
            }

            iterator.next();
            final SensorSample nextSample = iterator.next();
            iterator.previous();

            // True when the earlier sample is closer. E.g. samples at 100 and 200: timestamp 130
            // keeps 100 (30 < 70), and 170 moves to 200.
            stayAtSample = timeDelta < nextSample.timestamp - timestamp;
            break;
        }

        if (stayAtSample) {
            // The cursor sits before nextSample; stepping back makes next() return the earlier
            // one.
            iterator.previous();
        }
        return iterator;
    }

    /**
     * Interpolates between the given ListIterator and its next value.
     *
     * @param iterator list iterator to start interpolation with.
     * @param timestamp timestamp to interpolate at.
     * @return Interpolated angle at timestamp.
     */
    public final float interpolate(final ListIterator<SensorSample> iterator, final long timestamp) {
        SensorSample s1 = null;
        SensorSample s2 = null;

        // Pairs the sample with its neighbour on the side of timestamp. At either end of the queue
        // there is none, and the sample's own angle is returned.
        SensorSample sample = iterator.next();

        if (timestamp > sample.timestamp) {
            if (iterator.hasNext()) {
                s1 = sample;
                s2 = iterator.next();
            }
        } else {
            iterator.previous();
            if (iterator.hasPrevious()) {
                s1 = iterator.previous();
                s2 = sample;
            }
        }

        if ((s1 != null) && (s2 != null)) {
            final long delta = s2.timestamp - s1.timestamp;
            final long deltaCurrent = timestamp - s1.timestamp;
            // E.g. s1 at 100 and s2 at 200 with timestamp 150 give fraction 0.5.
            final float fraction = deltaCurrent / (float) delta;

            final float a1 = angleOf(s1.values);
            final float a2 = angleOf(s2.values);
            final float aDelta = FloatMath.approachAngle(a1, a2) - a1;

            return a1 + aDelta * fraction;
        }

        return angleOf(sample.values);
    }

    public final float angleOf(final float[] values) {
        // Radians, negated; values (0, 1) give -π/2.
        return -(float) Math.atan2(values[1], values[0]);
    }

    public final void calibrate(final SensorSample sample) {
        calibration.correct(sample.values);

        // Correction and rotation apply to every sample; only accelerometer samples are low-pass
        // filtered.
        if (sample.sensorType == Sensor.TYPE_ACCELEROMETER) {
            sample.values[0] = (float) xFilter.filter(sample.timestamp, sample.values[0]);
            sample.values[1] = (float) yFilter.filter(sample.timestamp, sample.values[1]);
            sample.values[2] = (float) zFilter.filter(sample.timestamp, sample.values[2]);
        }
    }

    /**
     * Sets the calibration angle; when it changes,
     * the filters and the queue are reset.
     */
    public void setSensorAngle(final float angle) {
        final float oldAngle = calibration.getAngle();

        if (oldAngle == angle) {
            return;
        }

        Log.i("AngleQueue", "Updating sensor angle from " + oldAngle + " to " + angle + '.');
        // Samples queued under the old angle are dropped, so the queue never mixes rotations.
        reset();
        calibration.setAngle(angle);
    }

    public final void reset() {
        xFilter.reset();
        yFilter.reset();
        zFilter.reset();

        samples.clear();
    }
}
