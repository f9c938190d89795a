package motion;

import app.media.FileUtils;

import android.hardware.SensorManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * This class performs accelerometer calibration using
 * accelerometer values recorded for four device orientations.
 */
public class Calibration {

    /**
     * Accelerometer samples recorded for each orientation.
     */
    public float[][] calibrationData;
    public float[][] correctionMatrix;
    public float[][] rotationMatrix;

    public float offsetX;
    public float offsetY;
    public float scaleX;
    public float scaleY;
    public float rotationAngle;
    public float tiltAngle;
    public float angle;

    public enum Orientation {
        Y_POS(0, 90), X_POS(1, 0), Y_NEG(2, 270), X_NEG(3, 180);

        /**
         * index is the slot in the calibration data array; degrees is the device rotation for that
         * orientation.
         */
        public final int index;
        public final int degrees;

        Orientation(final int index, final int degrees) {
            this.index = index;
            this.degrees = degrees;
        }

        public static Orientation[] all() {
            // Listed in index order, 0 to 3.
            return new Orientation[] {Y_POS, X_POS, Y_NEG, X_NEG};
        }

        public static Orientation fromDegrees(final int degrees) {
            switch (degrees) {
                case 0: {
                    return X_POS;
                }
                case 90: {
                    return Y_POS;
                }
                case 180: {
                    return X_NEG;
                }
                case 270: {
                    return Y_NEG;
                }
                // Any other value, such as 360 or -90, maps to Y_POS.
                default: {
                    return Y_POS;
                }
            }
        }
    }

    /**
     * Creates a calibration object with the given
     * accelerometer data values.
     *
     * @param data accelerometer data collected for
     *             the following device orientations (in order):
     *             <p>
     *             0: Y Pointing Up
     *             1: X Pointing Up
     *             2: Y Pointing Down
     *             3: X Pointing Down
     */
    public Calibration(final float[][] data) {
        // Invalid or missing data leaves correctionMatrix null, so correct() only rotates.
        if (isValidData(data)) {
            calibrationData = copyData(data);
            computeCalibration();
        } else {
            calibrationData = null;
            correctionMatrix = null;
            offsetX = 0f;
            offsetY = 0f;
        }

        // At baseAngle the rotation matrix is the identity.
        setAngle(AngleMath.baseAngle);
    }

    /**
     * Creates a calibration object using data in the
     * file given.
     */
    public Calibration(final File file) {
        this(loadData(file));
    }

    /**
     * Verifies the data collected in the given array.
     *
     * @param calibrationData calibration data
     *                        structure to be validated
     */
    public static boolean isValidData(final float[][] calibrationData) {
        if (calibrationData == null
            || calibrationData.length != Orientation.all().length) {
            return false;
        }

        for (final Orientation orientation : Orientation.values()) {
            final float[] view = calibrationData[orientation.index];
            if (!isFaceValid(view, orientation)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Makes sure this face of the calibration data was sampled
     * along the axis it is meant for.
     *
     * @param face calibration data collected for this face.
     */
    public static boolean isFaceValid(final float[] face, final Orientation orientation) {
        // Each face is an x, y, z reading.
        if (face.length != 3) {
            return false;
        }

        // Reject samples with a large z component
        if (Math.abs(face[2]) >= 0.980665f) {
            return false;
        }

        switch (orientation) {
            case Y_POS: {
                // The axis pointing up must exceed the threshold with the expected sign. The other
                // axis is not checked.
                return face[1] > 6.864655f;
            }
            case Y_NEG: {
                return -face[1] > 6.864655f;
            }
            case X_POS: {
                return face[0] > 6.864655f;
            }
            case X_NEG: {
                return -face[0] > 6.864655f;
            }
            default: {
                return false;
            }
        }
    }


    /**
     * Loads calibration data from the given file.
     */
    @SuppressWarnings("unchecked")
    public static float[][] loadData(final File file) {
        // A missing file yields null, which the constructor treats as invalid data rather than an
        // error.
        if (file == null || !file.exists()) {
            return null;
        }

        final Map<String, Object> statsMap =
                (Map<String, Object>) FileUtils.readObjectFromFile(file);

        if (statsMap == null) {
            // An existing but unreadable file is an error, unlike a missing one.
            throw new RuntimeException("Calibration file could not be loaded");
        }

        // The "data" entry must hold a float[][]; saveData writes it under the same key.
        return (float[][]) statsMap.get("data");
    }

    /**
     * Saves the given calibration data and
     * sensor information to the given file.
     */
    public static void saveData(final float[][] data, final int sensorType, final File file) {
        final Map<String, Object> statsMap = new HashMap<>();
        statsMap.put("data", data);
        statsMap.put("sensor", sensorType);

        FileUtils.writeObjectToFile(statsMap, file);
    }

    //Applies calibration matrix to accelerometer data.
    public final void applyCorrection(final float[] data) {
        // Removes the offset and rescales so a reading of radX becomes GRAVITY_EARTH. z is
        // untouched.
        final float dX = (data[0] - offsetX) / scaleX;
        final float dY = (data[1] - offsetY) / scaleY;

        data[0] = correctionMatrix[0][0] * dX + correctionMatrix[0][1] * dY;
        data[1] = correctionMatrix[1][0] * dX + correctionMatrix[1][1] * dY;
    }

    // Applies rotation matrix to accelerometer data.
    public final void applyRotation(final float[] data) {
        // Both inputs are read before either is overwritten, since each output uses both.
        final float dX = data[0];
        final float dY = data[1];

        data[0] = rotationMatrix[0][0] * dX + rotationMatrix[0][1] * dY;
        data[1] = rotationMatrix[1][0] * dX + rotationMatrix[1][1] * dY;
    }

    //Computes a calibration matrix from the given set of accelerometer data.
    public final void computeCalibration() {
        // Midpoint of x between Y up and Y down. E.g. 0.2 and 0.0 give 0.1.
        offsetX  = (calibrationData[Orientation.Y_POS.index][0] + calibrationData[Orientation.Y_NEG.index][0]) / 2;
        // Half the span across both pairs. E.g. x differences 0.2 and 19.6 give about 9.8.
        float radX = (float) Math.sqrt(
                Math.pow(calibrationData[Orientation.Y_POS.index][0] - calibrationData[Orientation.Y_NEG.index][0], 2)
                        + Math.pow(calibrationData[Orientation.X_POS.index][0] - calibrationData[Orientation.X_NEG.index][0], 2)
        ) * 0.5f;
        // With the numbers above, (0.2 - 0.1) / 9.8 is about 0.0102, so the angle is about 0.0102
        // rad.
        double sinRotAngle = (double) (calibrationData[Orientation.Y_POS.index][0] - offsetX) / (radX * Math.signum(calibrationData[Orientation.X_POS.index][0]));
        rotationAngle  = (float) Math.asin(sinRotAngle);
        // About 0.9994 for the example.
        scaleX    = radX / SensorManager.GRAVITY_EARTH;


        // Same steps for y, pairing X up with X down.
        offsetY  = (calibrationData[Orientation.X_POS.index][1]  + calibrationData[Orientation.X_NEG.index][1]) / 2;
        float radY = (float) Math.sqrt(
                Math.pow(calibrationData[Orientation.X_POS.index][1] - calibrationData[Orientation.X_NEG.index][1], 2)
                        + Math.pow(calibrationData[Orientation.Y_POS.index][1] - calibrationData[Orientation.Y_NEG.index][1], 2)
        ) * 0.5f;
        tiltAngle = (float) Math.asin((double) (calibrationData[Orientation.X_NEG.index][1]  - offsetY)/ (radY * Math.signum(calibrationData[Orientation.Y_POS.index][1])));
        scaleY    = radY / SensorManager.GRAVITY_EARTH;

        if(
                (offsetX != Float.NaN) &&
                (scaleX != Float.NaN) &&
                (rotationAngle != Float.NaN) &&
                (offsetY != Float.NaN) &&
                (scaleY != Float.NaN) &&
                (tiltAngle != Float.NaN)
        ) {
            float[][] tiltMatrix = {{(float) Math.cos(rotationAngle), (float) Math.sin(rotationAngle)}, {(float) -Math.sin(tiltAngle), (float) Math.cos(tiltAngle)}};
            // Equals cos(rotationAngle - tiltAngle); it is 1 when both angles are 0.
            final float det = tiltMatrix[0][0] * tiltMatrix[1][1] - tiltMatrix[1][0] * tiltMatrix[0][1];
            final float factor = 1f / det;

            // The correction matrix is the inverse of the tilt matrix.
            if (factor != 0f) {
                // The inverse of [[a, b], [c, d]] is [[d, -b], [-c, a]] / det. Zero angles give
                // the identity.
                correctionMatrix = new float[][]{{tiltMatrix[1][1] * factor, -tiltMatrix[0][1] * factor}, {-tiltMatrix[1][0] * factor, tiltMatrix[0][0] * factor}};
            }
        } else {
            correctionMatrix = null;
        }
    }

    /**
     * Makes a deep copy of a 2D float array.
     */
    public final float[][] copyData(final float[][] data) {
        // Each row is cloned, so later edits by the caller don't reach this object.
        if (data == null) return null;

        final float[][] result = new float[data.length][];

        for (int i = 0; i < data.length; i++) {
            result[i] = data[i].clone();
        }

        return result;
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(final float angle) {
        this.angle = angle;

        // Counterclockwise by the offset from baseAngle. A rotation of π/2 maps (1, 0) to (0, 1).
        final float rotation = angle - AngleMath.baseAngle;

        rotationMatrix = new float[][] {
        { (float) Math.cos(rotation), (float) -Math.sin(rotation) },
        { (float) Math.sin(rotation), (float)  Math.cos(rotation) }
        };
    }

    /**
     * Corrects the given accelerometer data for
     * tilt and g-force.
     */
    public void correct(final float[] data) {
        // Correction comes before rotation, and only x and y change.
        if (correctionMatrix != null) {
            applyCorrection(data);
        }

        applyRotation(data);
    }
}
