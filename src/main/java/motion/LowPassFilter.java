package motion;

/**
 * Little class that provides low pass filtering mechanism
 */
public class LowPassFilter {

    public double lastValue = 0;

    public boolean first = true;
    public boolean clampDecrease = false;
    public boolean useWrap = false;
    public double timeConstant;
    public long lastTime;

    /**
     * Every {@code value/timeConstant sec} stand for {@code 1/e} step.
     */
    public LowPassFilter(double timeConstant) {
        // Stores the reciprocal, so the effective time constant in seconds is 1/argument. For
        // example, 1.5 gives about 0.667 s.
        this.timeConstant = 1 / timeConstant;
    }

    public LowPassFilter(float timeConstant, boolean clampDecrease) {
        this.timeConstant = 1 / timeConstant;
        this.clampDecrease = clampDecrease;
    }

    public double filter(long time, double input) {
        // Only a call with a nonzero time seeds the filter. Time 0 passes the input through
        // without seeding.
        if (first) {
            if (time != 0) {
                first = false;
                lastTime = time;
                lastValue = input;
            }
            return input;
        }

        // calculating the timeElapsed represented by current event
        double timeElapsed = ((double) (time - lastTime)) / 1_000_000_000.0;

        // a represents low-pass filter 'strength', I picked one that uses the changing
        // frequency of incoming data
        double a = timeElapsed / (timeConstant + timeElapsed);

        if (useWrap) {
            // Shifts the input by whole turns to within pi of lastValue, so angle averaging never
            // goes the long way round.
            input = FloatMath.unwrapAngle(lastValue, input);
        }
        // the actual filter - scales down the impact of changes, that occur in short periods of time
        double result = input * a + lastValue * (1.0 - a);
        lastValue = result;
        lastTime = time;
        return result;
    }

    /**
     * Same as {@code filter(long, double)}, but when clamping is enabled the output
     * is never lower than {@code minValue}.
     */
    public double filterLimited(long time, double input, double minValue) {
        if (first) {
            if (time != 0) {
                first = false;
                lastTime = time;
                lastValue = input;
            }
            return input;
        }

        // calculating the timeElapsed represented by current event
        double timeElapsed = ((double) (time - lastTime)) / 1_000_000_000.0;

        // a represents low-pass filter 'strength', I picked one that uses the changing
        // frequency of incoming data
        double a = timeElapsed / (timeConstant + timeElapsed);

        if (useWrap) {
            input = FloatMath.unwrapAngle(lastValue, input);
        }
        // the actual filter - scales down the impact of changes, that occur in short periods of time
        double result = input * a + lastValue * (1.0 - a);
        // The clamp is applied before storing, so the filter state never falls below minValue.
        if (clampDecrease && result < minValue) {
            result = minValue;
        }
        lastValue = result;
        lastTime = time;
        return result;
    }

    /**
     * First time filter is called it will just store the value.
     */
    public void reset() {
        // lastValue is kept until the next call with a nonzero time reseeds the filter.
        first = true;
    }

    /**
     * Turns on the angle unwrapping of the input.
     */
    public void setUseWrap(boolean enable) {
        this.useWrap = enable;
    }
}
