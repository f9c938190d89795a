package motion;

import android.os.SystemClock;
import android.util.Log;

/**
 * Advanced clock converter which detects system and event HW clocks
 * detection is performed for first event and then regularly every {@code TYPE_DETECTION_INTERVAL} event to avoid any error.
 */
public class ClockConverter {

    private static final String TAG = "ClockConverter";

    // sensor clock types
    private static final int REALTIME = 1; // timestamps already in wall-clock time, no conversion
    private static final int SYSTEMTIME = 2; // using {@code nanoTime}
    private static final int ELAPSED_SYSTEM = 3; // using {@code currentTimeMillis - elapsedRealtimeNanos}
    private static final int ELAPSED_OFFSET = 4; // using the offset measured during detection
    /**
     * A detected type replaces the current one only after this many consecutive detections
     * disagree with it.
     */
    private static final int MAX_MISMATCH = 5;
    /**
     * Detection runs whenever sampleCounter wraps to 0, so on the first sample and then every
     * fifth sample.
     */
    private static final int TYPE_DETECTION_INTERVAL = 5;

    private static final long NANO_MILLI = 1_000_000L;

    /**
     * 0 if no clock type detected
     * 1 if timestamps are already wall-clock time and no conversion needed
     * 2 if {@code System.nanoTime()} is used
     * 3 if {@code SystemClock.elapsedRealtimeNanos()} is used
     * 4 in unexpected case
     */
    public int clockType;

    // precomputed offsets from the clocks to wall-clock time
    public long systemMinusRealtime;
    public long systemMinusMonotonic;
    public long elapsedOffset = 0;

    // count samples between detection
    public int sampleCounter;
    public int mismatchCount;

    /**
     * Create and initialize Converter to use before first sample.
     */
    public ClockConverter() {
        reset();
    }

    /**
     * Adds the offset for the detected clock type. The first call always runs detection and adopts
     * the result directly.
     */
    public long convert(long time) {
        // test system mode if first sample or every X samples
        if (clockType == 0 || sampleCounter == 0) {
            final int detected = detectClockType(time);
            if (clockType == 0) {
                setClockType(detected);
            } else if (detected != clockType) {
                // A switch needs five mismatching detections in a row. With detection every fifth
                // sample that is about 25 samples, and any agreeing detection resets the count.
                if (++mismatchCount == MAX_MISMATCH) {
                    mismatchCount = 0;
                    // Flips between SYSTEMTIME and ELAPSED_SYSTEM are ignored while their offsets
                    // lie within 30 ms of each other, since either one then converts almost
                    // identically.
                    if (clockTypeChanged(detected)) {
                        Log.w(TAG, "Clock type changed from " + clockType + " to " + detected);
                        setClockType(detected);
                    }
                }
            } else {
                mismatchCount = 0;
            }
        }
        // Keeps the counter in [0, 4].
        sampleCounter = (++sampleCounter) % TYPE_DETECTION_INTERVAL;
        return time + (clockType == REALTIME ? 0
                : clockType == SYSTEMTIME ? systemMinusMonotonic
                : clockType == ELAPSED_SYSTEM ? systemMinusRealtime
                : elapsedOffset);
    }

    /**
     * Converts a wall-clock time back to the {@code System.nanoTime()} base.
     */
    public long toMonotonic(long time) {
        // Always undoes the SYSTEMTIME offset, whatever clockType was detected.
        return time - systemMinusMonotonic;
    }

    /**
     * Detect clock type is used used by sensor
     */
    public final int detectClockType(long time) {
        // timestamps this large are already wall-clock time
        if (time > 39420000000000000L) {
            return REALTIME;
        }
        // Wall-clock milliseconds are scaled to nanoseconds to match the event timestamps.
        long systemTime = System.currentTimeMillis() * NANO_MILLI;
        long tooFarNano = 400 * NANO_MILLI;
        // Each distance is in nanoseconds between the converted timestamp and now. A clock counts
        // as a match only under 400 ms.
        long systemToTime = Math.abs(time + systemMinusMonotonic - systemTime);
        long realtimeToTime = Math.abs(time + systemMinusRealtime - systemTime);

        // no known clock matches, measure the offset directly
        if (systemToTime >= tooFarNano && realtimeToTime >= tooFarNano) {
            // The offset is chosen so that this timestamp converts exactly to the current
            // wall-clock time.
            long monotonicHwOffset = systemTime - time;
            elapsedOffset = monotonicHwOffset;
            long monotonicHwToTime = monotonicHwOffset + time;
            long monotonicSystemToTime = Math.abs(monotonicHwToTime - systemTime);

            if (monotonicSystemToTime > 50 * NANO_MILLI) {
                elapsedOffset = monotonicHwOffset;
            }
            return ELAPSED_OFFSET;
        }

        // both offsets nearly equal, either clock fits
        if (Math.abs(systemMinusRealtime - systemMinusMonotonic) < 20 * NANO_MILLI) {
            return SYSTEMTIME;
        }

        // pick the closer clock
        return systemToTime < realtimeToTime ? SYSTEMTIME : ELAPSED_SYSTEM;
    }

    public final boolean clockTypeChanged(int detected) {
        return !((detected == SYSTEMTIME && clockType == ELAPSED_SYSTEM) ||
                (detected == ELAPSED_SYSTEM && clockType == SYSTEMTIME))
                || Math.abs(systemMinusRealtime - systemMinusMonotonic) >= 30 * NANO_MILLI;
    }

    /**
     * Resets detection state and recomputes the clock offsets.
     */
    public void reset() {
        clockType = 0;
        sampleCounter = 0;
        mismatchCount = 0;
        // Offsets are taken once, here. Clock drift after this point is only picked up by calling
        // reset() again.
        systemMinusMonotonic = System.currentTimeMillis() * NANO_MILLI - System.nanoTime();
        systemMinusRealtime = System.currentTimeMillis() * NANO_MILLI - SystemClock.elapsedRealtimeNanos();
        elapsedOffset = 0L;
    }

    public final void setClockType(int newClockType) {
        if (newClockType == ELAPSED_OFFSET) Log.w(TAG, "Unknown clock type selected");
        else Log.i(TAG, "Clock type: " + newClockType + " selected");

        clockType = newClockType;
    }

}
