/*
 * Holds a single float constant; the private constructor keeps the class from being instantiated.
 */
package motion;

/**
 * Angle constants shared by the calibration classes.
 */
public final class AngleMath {

    /** Angle between the camera and the sensor at which the rotation matrix is the identity. */
    public static final float baseAngle = (float) (Math.PI / 2);

    private AngleMath() {
    }
}
