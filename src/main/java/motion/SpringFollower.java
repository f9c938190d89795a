/*
 * Produces a value that runs ahead of a smoothed input by a filtered measure of how fast it rises,
 * and never falls below that input. smoothFilter keeps a lagging copy of the input. computeSpeed
 * turns the gap into a speed of at least minDerivation. followFilter then eases toward the input
 * plus that speed.
 */
package motion;

public class SpringFollower {

    public LowPassFilter speedFilter;
    public LowPassFilter followFilter;
    public LowPassFilter smoothFilter;

    public float maxSpeed;
    public float minDerivation;

    public SpringFollower(float maxSpeed) {
        this.maxSpeed = maxSpeed;
        this.smoothFilter = new LowPassFilter(maxSpeed, false);
        this.followFilter = new LowPassFilter(this.maxSpeed / 1.5f, true);
        this.speedFilter = new LowPassFilter(4.5f, false);
        this.minDerivation = 0.1f;
    }

    public float follow(long timeNano, float inputValue, float smoothedValue, boolean forceUnmoving) {
        float filteredValue = (float) smoothFilter.filter(timeNano, smoothedValue);
        float diff = computeSpeed(timeNano, smoothedValue, filteredValue);
        // forceUnmoving drops the lead, so the target becomes the smoothed value itself.
        float speedValue = forceUnmoving ? 0 : diff;

        float targetValue = speedValue + smoothedValue;
        float followedValue = (float) followFilter.filterLimited(timeNano, targetValue, smoothedValue);
        return followedValue < smoothedValue ? smoothedValue : followedValue;
    }

    /**
     * Smoothed speed is guaranteed to be greater than zero.
     */
    public final float computeSpeed(long timeNano, float inputValue, float smoothedValue) {
        float diff = inputValue - smoothedValue;
        // Gaps below 0.1 are raised to 0.1. For example, smoothed 1.0 against filtered 0.95 gives
        // 0.05, which is used as 0.1.
        diff = diff > minDerivation ? diff : minDerivation;
        return (float) speedFilter.filterLimited(timeNano, diff, diff);
    }
}
