/*
 * The output is an angle that switches between a raw and a filtered version. In FLEX mode, once
 * the angle has stayed near one axis for a delay, the output follows a low-pass-filtered copy of
 * the angle. Otherwise it follows the raw angle, and a wrapping TimedInterpolator eases each
 * switch back to raw. nearestAxis classifies the angle, checkDelay times it, and value combines
 * both with the crop mode.
 */
package motion;

import android.view.animation.AccelerateDecelerateInterpolator;
import com.garmevel.horizon.helpers.CameraHelper.CropMode;

/**
 * In FLEX mode, once the value has stayed near an axis long enough, follows a filtered value;
 * otherwise follows the input directly.
 */
public class RotationGate {
    public TimedInterpolator animator;
    public LowPassFilter angleFilter;
    public long rotateStart = 0;
    public boolean rotating = false;
    public long delayNanos;
    public float tolerance;

    public RotationGate(float tolerance, float delayMillis, float blendDuration) {
        this.tolerance = tolerance;
        // The delay is cut to whole milliseconds before it is converted to nanoseconds.
        this.delayNanos = ((long) delayMillis) * 1_000_000;

        animator = new TimedInterpolator(new AccelerateDecelerateInterpolator(), blendDuration);
        animator.setUseWrap(true);

        angleFilter = new LowPassFilter(1.5);
        angleFilter.setUseWrap(true);
    }

    public boolean isRotating() {
        return rotating;
    }

    public float value(long timestamp, float initialValue, float speed, CropMode mode) {
        final float nearestAngle = nearestAxis(initialValue);

        boolean diffTimePassed = checkDelay(timestamp, nearestAngle);
        if (mode == CropMode.FLEX && diffTimePassed) {
            if (!rotating) {
                rotating = true;
                // After a reset the filter's next call returns the input unchanged and stores it,
                // so filtering starts from the current angle.
                angleFilter.reset();
            }
            final float rotateAnimValue = (float) angleFilter.filter(timestamp, initialValue);
            return animator.compute(rotateAnimValue, timestamp);
        } else {
            if (rotating) {
                rotating = false;
                // Starting from the last output eases the jump from the filtered angle back to the
                // raw one.
                animator.start();
            }
            return animator.compute(initialValue, timestamp);
        }
    }

    /**
     * @return true if animated diff time is completed
     */
    public final boolean checkDelay(long timeNano, float roundedValue) {
        // -1 is the "no axis" result of nearestAxis. Either that value or a zero time restarts the
        // delay timer.
        if (timeNano == 0 || roundedValue == -1) {
            rotateStart = 0;
            return false;
        }
        if (rotateStart == 0) {
            rotateStart = timeNano;
        }
        return (float) (timeNano - rotateStart) > delayNanos;
    }

    /**
     * @return the axis angle close to {@code value}, or -1 when none is within tolerance
     */
    public final float nearestAxis(float value) {
        value = FloatMath.wrapAngle(value);
        // The ±pi/2 axes get a window 1.3 times wider than the 0 and -pi axes. With tolerance 0.1,
        // 1.65 rad lies within pi/2 ± 0.13 and returns pi/2.
        final float tolerance = this.tolerance * 1.3f;
        if (value < this.tolerance && value > -this.tolerance)
            return 0;
        if (value < FloatMath.HALF_PI + tolerance && value > FloatMath.HALF_PI - tolerance)
            return FloatMath.HALF_PI;
        // Both ends of the wrapped range map to -pi, so with tolerance 0.1 an angle of 3.1 rad
        // returns -pi.
        if (value < -FloatMath.PI + this.tolerance || value > FloatMath.PI - this.tolerance)
            return -FloatMath.PI;
        if (value > -FloatMath.HALF_PI - tolerance && value < -FloatMath.HALF_PI + tolerance)
            return -FloatMath.HALF_PI;
        return -1;
    }

}
