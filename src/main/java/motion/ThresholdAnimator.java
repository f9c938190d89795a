/*
 * Holds a value while the absolute speed is above a limit, then eases back to the live value once
 * the speed falls. A hysteresis margin keeps the hold from flickering on and off.
 */
package motion;

import android.view.animation.AccelerateDecelerateInterpolator;

public class ThresholdAnimator {
    public float threshold = 0.05f;
    public float restValue;
    public float capturedValue;
    public float currentLimit;

    public boolean active = false;
    public TimedInterpolator animator;

    public ThresholdAnimator(float restValue, float duration) {
        this.restValue = restValue;
        this.currentLimit = this.restValue;
        animator = new TimedInterpolator(new AccelerateDecelerateInterpolator(), duration);
        animator.setUseWrap(true);
    }

    public float update(long timestamp, float value, float speed) {
        if (Math.abs(speed) > currentLimit) {
            if (!active) {
                active = true;
                capturedValue = value;
                // lower the resting threshold to avoid flickering
                currentLimit = restValue - threshold;
            }
            value = animator.compute(capturedValue, timestamp);
        } else {
            if (active) {
                active = false;
                // Blends from the held value back to the live one over the animator's duration.
                animator.start();
                currentLimit = restValue;
            }
            value = animator.compute(value, timestamp);
        }
        return value;
    }
}
