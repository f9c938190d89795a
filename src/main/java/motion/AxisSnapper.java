/*
 * Snaps an angle to an axis angle picked by a LockedMode, and moves the output to a new axis only
 * after the snapped axis has stayed the same for a hold period. update maps the angle through
 * snapOffset, shouldHold times how long that result has stayed unchanged, and a wrapping
 * TimedInterpolator eases the output from the old axis to the new one. Timestamps are in
 * nanoseconds.
 */
package motion;

import android.view.animation.AccelerateDecelerateInterpolator;
import com.garmevel.horizon.helpers.CameraHelper.LockedMode;

public class AxisSnapper {
    public TimedInterpolator animator;

    public float lastValue = 0;
    /**
     * Hold period in nanoseconds, so 500 ms becomes 500,000,000.
     */
    public float holdTime;
    /**
     * Zero means the current snapped value is not being timed yet.
     */
    public long stillSince = 0;
    public boolean locked = false;
    public boolean started = false;

    public float lastInput = 0;

    public AxisSnapper(float stillMillis, float duration) {
        this.holdTime = stillMillis * 1_000_000;
        animator = new TimedInterpolator(new AccelerateDecelerateInterpolator(), duration);
        animator.setUseWrap(true);
    }

    public final void setLastInput(float newInput) {
        this.lastInput = newInput;
        // Setting locked stops shouldHold from firing for this value until a different value
        // arrives.
        this.locked = true;
    }

    public float update(long timestamp, float value, LockedMode mode, boolean forceSnap, boolean disableSnap) {
        final float snapAngleOffset = snapOffset(mode, value);
        // On the first call the output starts at the current axis with no easing.
        if (!started) {
            started = true;
            lastValue = snapAngleOffset;
            setLastInput(snapAngleOffset);
        }

        if (forceSnap) {
            lastValue = snapAngleOffset;
            setLastInput(snapAngleOffset);
            // Stopping the interpolator makes the forced axis take effect on this call with no
            // blend.
            animator.stop();
        } else if (!disableSnap && shouldHold(timestamp, snapAngleOffset)) {
            animator.start();
            lastValue = snapAngleOffset;
        }
        return animator.compute(lastValue, timestamp);
    }

    /**
     * Returns true if still for sufficient number of millis.
     */
    public final boolean shouldHold(long time, float value) {
        if (time == 0 || lastInput != value) { // not the same input
            stillSince = 0;
            lastInput = value;
            locked = false;
            return false;
        }
        if (!locked) {
            if (stillSince == 0) {
                stillSince = time;
            }
            // True only once for each run of unchanged input. With a 500 ms hold and timing
            // started at 1.0e9 ns, a call at 1.6e9 ns passes.
            if (time - stillSince > holdTime) {
                locked = true;
                return true;
            }
        }
        return false;
    }

    public final float snapOffset(LockedMode mode, float value) {
        value = FloatMath.normalizeAngle(value);
        switch (mode) {
            case AUTO: {
                // The angle in [0, 2pi) divided by pi/4 gives an octant index from 0 to 7, so each
                // axis covers the two octants around it. For example, 2.0 rad gives index 2 and
                // snaps to pi/2. Any other index ends at the final return 0.
                switch ((int) (value / FloatMath.QUARTER_PI)) {
                    case 0: // fall through
                    case 7: // fall through
                        return 0;
                    case 1: // fall through
                    case 2:
                        return FloatMath.HALF_PI;
                    case 3:
                    case 4:
                        return -FloatMath.PI;
                    case 5:
                    case 6:
                        return -FloatMath.HALF_PI;
                    default:
                        break;
                }
                break;
            }
            case HORIZONTAL: {
                // Angles in the first and last quadrants go to 0 and all others go to -pi, so 2.0
                // rad gives index 1 and returns -pi.
                switch ((int) (value / FloatMath.HALF_PI)) {
                    case 0:
                    case 3:
                        return 0;
                    default:
                        return -FloatMath.PI;
                }
            }
            case VERTICAL: {
                // Angles in [0, pi) give pi/2 and all others give -pi/2.
                switch ((int) (value / FloatMath.HALF_PI)) {
                    case 0:
                    case 1:
                        return FloatMath.HALF_PI;
                    default:
                        return -FloatMath.HALF_PI;
                }
            }
            default:
                break;
        }
        return 0;
    }

}
