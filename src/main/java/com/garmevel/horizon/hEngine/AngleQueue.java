package com.garmevel.horizon.hEngine;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.ListIterator;

import motion.BoundedList;

public class AngleQueue {
    private static final int _X = 0;
    private static final int _Y = 1;
    private static final int _Z = 2;

    private static final String TAG = "AngleQueue";
    private BoundedList<AcceleSensorEvent> queue;
    private static int maxSize = 100;

    //transform SensorEvent.timestamp which is measured in nanoseconds based on arbitry system time
    //point to UNIX time
    long/*nanoseconds*/ mReferenceTime = System.currentTimeMillis()*1000000 - System.nanoTime();
    //TODO: if there was a long enough break in receiving events (unlikely to happen)
    //the offset would need to be recalibrated
    long/*nanoseconds*/ mOffset = 0;

    //TODO: maybe better to reject outliers
    private static final float accelerFilterFreq = 5f;
    private LowPassFilter filterX = new LowPassFilter(accelerFilterFreq);
    private LowPassFilter filterY = new LowPassFilter(accelerFilterFreq);
    private LowPassFilter filterZ = new LowPassFilter(accelerFilterFreq);

    private CalibrationData mCalibration;

    public AngleQueue(CalibrationData calibration) {
        queue = new BoundedList<AcceleSensorEvent>(maxSize);
        mCalibration = calibration;
    }

    /**
     * Re-derives the wall-clock reference and zeroes the drift offset, so the next timestamp far
     * from uptime recalibrates mOffset.
     */
    public void reset() {
        mReferenceTime = System.currentTimeMillis()*1000000 - System.nanoTime();
        mOffset = 0;
    }

    public void test() {
        for (int t = 0; t < 2000; t += 10) {
            AcceleSensorEvent aEvent = new AcceleSensorEvent();
            aEvent.timestamp = t;
            enqueueEvent(aEvent);
        }

        AngleQueue.this.printQueue();
        long startMillis = System.currentTimeMillis();
        System.out.printf("timestamp found: %d%n", closestEventToTimestamp(1026).next().timestamp);
        System.out.printf("aaa %f%n", (System.currentTimeMillis()-startMillis)/1000.f);
    }

    public void printQueue() {
        ListIterator<AcceleSensorEvent> it = queue.listIterator();
        while (it.hasNext()) {
            System.out.printf("lala %d%n", it.next().timestamp);
        }
    }

    /**
     * Angle of the x/y reading with y negated, in (-π, π]; e.g. x=0, y=-9.8 gives π/2.
     */
    private float coordsToAngle(final float[] coords) {
        return (float)Math.atan2(-1*coords[_Y], coords[_X]);
    }

    /*
    Converts passed time to UNIX time, recalibrating the
    offset between system uptime and UNIX timestamps that Sensor Framework uses
    when it drifts too far
    TODO: make it thread-safe, if necessary
     */
    private long convertToUnixTimeNano(long timeNano) {
        //larger values are taken as already being UNIX time
        if (timeNano <= 39420000000000000L) {
            long currentUptimeNano = System.nanoTime();
            // Current time in UNIX nanoseconds, against which sensor timestamps are checked.
            long offsettedTime = mReferenceTime + currentUptimeNano;
            //timestamp differs from current uptime by more than 400 ms
            if (Math.abs(timeNano - currentUptimeNano) > 400000000L) {
                // Timestamps more than 400 ms from uptime use the separate mOffset. With mOffset
                // at 0 the first such call always recalibrates, mapping that timestamp to the
                // current time.
                long offsettedOldTime = mOffset + timeNano;
                //recalibrate the offset if it drifted by more than 50 ms
                if (Math.abs(offsettedOldTime - offsettedTime) > 50000000L) {
                    // Only drift beyond 50 ms moves the offset, so small jitter does not shift
                    // consecutive events against each other.
                    mOffset = offsettedTime - timeNano;
                    offsettedOldTime = mOffset + timeNano;
                }
                return offsettedOldTime;
            }
            // Timestamps close to uptime are taken as on the nanoTime clock and shifted by the
            // fixed reference.
            timeNano += mReferenceTime;
        }

        return timeNano;
    }

    private void preprocessEvent(AcceleSensorEvent aEvent) {
        // Conversion runs first because the filters below take the converted timestamp as their
        // time input.
        aEvent.timestamp = convertToUnixTimeNano(aEvent.timestamp);

        // Mutates values in place, so the event passed to enqueueEvent is altered; the filters see
        // calibrated, rotated readings.
        mCalibration.transformSensorData(aEvent.values);

        //low-pass filter accelerometer readings
        if (aEvent.sensorType == Sensor.TYPE_ACCELEROMETER) {
            aEvent.values[_X] = filterX.filterInput(aEvent.timestamp, aEvent.values[_X]);
            aEvent.values[_Y] = filterY.filterInput(aEvent.timestamp, aEvent.values[_Y]);
            aEvent.values[_Z] = filterZ.filterInput(aEvent.timestamp, aEvent.values[_Z]);
        }
    }

    //TODO: if timestamp is in the middle (and not beyond start/end points of the queue) better do linear regression
    //TODO: refactor into dissociated functions
    private ListIterator<AcceleSensorEvent> closestEventToTimestamp(long timestamp) {
        // Callers must handle null for an empty queue.
        if (queue.size() == 0) {
            return null;
        }
        //find the latest event with a lower timestamp, then position the iterator before
        //whichever of it and the following event lies closer to the timestamp
        //presume queue is ordered by timestamps
        ListIterator<AcceleSensorEvent> it = queue.listIterator(queue.size());
        //TODO:can move this to beginning of while to optimize iterating
        while (it.hasPrevious()) {
            AcceleSensorEvent prevEvent = it.previous();
            long timeDiff = timestamp - prevEvent.timestamp;
            if (timeDiff > 0) {
                //below check is needed to avoid iterator.next() over bounds
                if (it.nextIndex() + 1 == queue.size()) {
                    break;
                }

                // The first next() returns prevEvent again, the second its successor.
                it.next();
                AcceleSensorEvent nextEvent = it.next();
                it.previous(); //reverting it's position (link) to ListIterator to that after prevEvent again
                // A tie goes to the later event. E.g. events at 1020 and 1030 with timestamp 1026:
                // 6 is not less than 4, so the iterator stays before 1030.
                if (timeDiff < nextEvent.timestamp - timestamp) {
                    it.previous();
                }
                break;
            }
        }
        //if everything in queue lies above the timestamp, the iterator points to the first event
        return it;
    }

    //interpolates the angle between the events around the iterator position
    private float estimateAngleForTimestamp(ListIterator<AcceleSensorEvent> it, long timestamp) {
        AcceleSensorEvent lower = null;
        AcceleSensorEvent higher = null;
        AcceleSensorEvent currEvent = it.next();

        // Pairs the closest event with its neighbour on the side where the timestamp lies.
        if (timestamp > currEvent.timestamp) {
            lower = currEvent;
            if (it.hasNext()) {
                higher = it.next();
            }
        } else {
            // Undoes the next() above before stepping back to the earlier event.
            it.previous();
            if (it.hasPrevious()) {
                lower = it.previous();
                higher = currEvent;
            }
        }

        float result;
        if (lower != null && higher != null) {
            float maxDiff = higher.timestamp - lower.timestamp;
            float timeDiff = timestamp - lower.timestamp;
            float lowerAngle = coordsToAngle(lower.values);
            float higherAngle = MathUtils.correctAngleToPreviousAngle(lowerAngle, coordsToAngle(higher.values));
            // Linear interpolation; e.g. lower at 1000 with 0.2, higher at 1010 with 0.4,
            // timestamp 1006 gives 0.32.
            result = lowerAngle + timeDiff / maxDiff * (higherAngle - lowerAngle);
        } else {
            // At either end of the queue, the nearest event's angle is used without extrapolation.
            result = coordsToAngle(currEvent.values);
        }
        return result;
    }

    //keeps the queue ordered by timestamp, latest event last
    public void enqueueEvent(AcceleSensorEvent aEvent) {
        preprocessEvent(aEvent);

        boolean addedDone = false;
        if (queue.size() != 0) {
            ListIterator<AcceleSensorEvent> it = queue.listIterator(queue.size());
            while (it.hasPrevious()) {
                AcceleSensorEvent prevEvent = it.previous();
                // Strict comparison: a new event equal to existing timestamps goes before them.
                if (aEvent.timestamp > prevEvent.timestamp) {
                    if (it.nextIndex() + 1 == queue.size()) {
                        queue.addLast(aEvent);
                    } else {
                        // nextIndex() is prevEvent's index, so +1 inserts right after it.
                        queue.add(it.nextIndex() + 1, aEvent);
                    }
                    addedDone = true;
                    break;
                }
            }
            if (!addedDone) {
                // Earlier than every queued event.
                queue.addFirst(aEvent);
            }
        } else {
            queue.add(aEvent);
        }
    }

    //returns {estimated angle, z value of the closest event in units of G}
    public float[] anglesForTimestamp(long timestamp) {
        float[] ret = new float[2];

        // A zero timestamp returns {0, 0} without reading the queue.
        if (timestamp == 0) {
            return new float[]{0, 0};
        }

        // Caller timestamps get the same conversion as queued events so both compare on one scale.
        timestamp = convertToUnixTimeNano(timestamp);
        ListIterator<AcceleSensorEvent> it = closestEventToTimestamp(timestamp);
        if (it == null) { //empty list
            return new float[]{0, 0};
        }

        // Peeks the closest event and restores the cursor for estimateAngleForTimestamp.
        AcceleSensorEvent lastEvent = it.next();
        it.previous();
        float estimatedAngle = estimateAngleForTimestamp(it, timestamp);

        ret[0] = estimatedAngle;
        // Divides by standard gravity, e.g. 9.80665 gives 1.0; z is never changed by
        // CalibrationData.
        ret[1] = lastEvent.values[_Z]/SensorManager.STANDARD_GRAVITY;

        return ret;
    }
}
