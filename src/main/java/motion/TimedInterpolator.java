/*
 * Eases an output from its value at start() toward each new input over a fixed duration in
 * milliseconds. When not running, it passes each input straight through. compute must run
 * regularly, because start takes its origin from the last computed value and time.
 */
package motion;

import android.view.animation.Interpolator;

public class TimedInterpolator {

    public Interpolator interpolator;
    public float duration;
    public boolean running = false;
    public long startTime = 0;

    public float startValue = 0;
    public float lastValue = 0;
    public long lastTime = 0;
    public boolean useWrap = false;

    public TimedInterpolator(Interpolator interpolator, float duration) {
        this.interpolator = interpolator;
        this.duration = duration;
        this.useWrap = false;
    }

    public float compute(float input, long time) {
        if (running) {
            float progressTime = ((float) (time - this.startTime)) / 1000000f; // nanoseconds to milliseconds
            // stop executing if complete
            if (progressTime >= this.duration) {
                // animation complete - return target
                running = false;
            } else { // animation execution
                // take the shorter way around the circle
                float targetValue = useWrap ? FloatMath.approachAngle(this.startValue, input) : input;
                // With wrap on, a start of 3.0 and an input of -3.0 give a target near 3.28. At
                // 400 ms of 800 the accelerate-decelerate curve gives 0.5, so the output sits
                // midway.
                targetValue = (targetValue - this.startValue) *
                        this.interpolator.getInterpolation(progressTime / this.duration) + this.startValue;
                input = targetValue;
            }
        }
        this.lastValue = input;
        this.lastTime = time;
        return input;
    }

    /**
     * When enabled, angles are interpolated along the shorter arc.
     */
    public void setUseWrap(boolean use) {
        this.useWrap = use;
    }

    public void start() {
        this.running = true;
        // The last compute call's time and output become the origin, so the blend begins exactly
        // where the output was.
        this.startTime = this.lastTime;
        this.startValue = this.lastValue;
    }

    public void stop() {
        running = false;
    }

}
