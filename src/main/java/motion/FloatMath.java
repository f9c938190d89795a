package motion;

/**
 * Math utils working with Float, Double and Primitives.
 */
public class FloatMath {

    public static float PI = (float) Math.PI;
    public static float TWO_PI = PI * 2;
    public static float HALF_PI = PI / 2;
    public static float QUARTER_PI = PI / 4;

    /**
     * Maps {@code from} linearly from [fromMin, fromMax] to [to1, to2].
     */
    public static float mapRange(float from, float fromMin, float to1, float fromMax, float to2) {
        // Note the parameter order. For example, mapRange(5, 0, 0, 10, 100) is 50. Equal fromMin
        // and fromMax divide by zero.
        return (from - fromMin) * ((to2 - to1) / (fromMax - fromMin)) + to1;
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : value > max ? max : value;
    }

    /**
     * Returns a shifted by whole turns to lie within pi of angle. For example, angle 0.1 and a 6.2
     * give about -0.083.
     */
    public static double unwrapAngle(double angle, double a) {
        // b isn't really anything useful here, just avoiding to destroy data
        double b = a;

        // get the revolution number
        double k = truncate((b - angle) / (2 * Math.PI));

        // now get the base angle of revolution
        double base = (int) k * 2.0 * Math.PI;

        // calculate difference from base
        double diff = (b - angle) - base;

        //now correct for overflow
        if (diff < -Math.PI)
            b += 2 * Math.PI;
        else if (diff > Math.PI)
            b -= 2 * Math.PI;

        // final correction for base
        b -= base;

        return b;
    }

    /**
     * @return {@code target} shifted by whole turns to lie within pi of {@code current}.
     */
    public static float approachAngle(float current, float target) {
        return current + FloatMath.wrapAngle(target - current);
    }

    /**
     * Normalize angle to range [0, 2pi).
     */
    public static float normalizeAngle(float a) {
        // The int cast truncates toward zero, so b can be negative. For example, -1 becomes -1 +
        // 2pi, about 5.283.
        float b = a - ((int) (a / TWO_PI)) * 2.0f * PI;
        if (b < 0) {
            b += 2 * PI;
        }
        return b;
    }

    /**
     * Wrap angle to range [-pi, pi).
     */
    public static float wrapAngle(float a) {
        // normalize
        float c = a - ((int) (a / TWO_PI)) * TWO_PI;

        // if too many revolutions
        if (c < -PI)
            c += 2 * PI;
        else if (c >= PI)
            c -= 2 * PI;

        return c;
    }

    /**
     * Snaps angle to multiples of {@code FloatMath.HALF_PI}
     * with the result in range [0, 3pi/2].
     */
    public static float snapAngle(float value) {
        value = normalizeAngle(value);
        // Octants of [0, 2pi) round the angle to the nearest quarter turn.
        switch ((int) (value / FloatMath.QUARTER_PI)) {
            case 0: // fall through
            case 7:
                return 0;
            case 1: // fall through
            case 2:
                return FloatMath.HALF_PI;
            case 3:
            case 4:
                return FloatMath.PI;
            case 5:
            case 6:
                return FloatMath.HALF_PI * 3;
            default:
                return 0;
        }
    }

    /**
     * Rounds up integer.
     * Rounds to nearest integer that is multiple of {@code multiple}.
     */
    public static int roundUpToMultiple(int value, int multiple) {
        if (multiple == 0)
            return value;

        // For positive multiples, 7 with multiple 4 gives 8, and -5 with 4 gives -4.
        int rest = Math.floorMod(value, multiple);
        return rest != 0 ? value + (multiple - rest) : value;
    }

    public static double truncate(double x) {
        // Rounds toward zero.
        return x > 0 ? Math.floor(x) : Math.ceil(x);
    }

}
