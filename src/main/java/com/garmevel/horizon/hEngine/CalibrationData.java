/*
 * Turns four resting readings, one per SensorPosition, into a per-axis offset (beta), gain (alpha)
 * and skew angle (theta) for X and Y, then corrects sensor X/Y values in place. The constructor
 * checks and copies the readings and derives a 2x2 correction matrix from them. It also always
 * sets a camera-to-sensor rotation. transformSensorData applies the correction when there is one,
 * then the rotation. Readings are saved and loaded as a serialized map.
 */
package com.garmevel.horizon.hEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.Map;

public class CalibrationData {
    //calibration parameters
    private static final float G = 9.80665f;
    private static final int _X = 0;
    private static final int _Y = 1;
    private static final int _Z = 2;
    /**
     * Both limits are in m/s². threshold_min is the least reading allowed on the axis that points
     * along gravity. threshold_max is the largest Z magnitude allowed, so gravity must lie almost
     * entirely in the X/Y plane.
     */
    private static final float threshold_min = 6.864655f; // 0.7 Gs
    private static final float threshold_max = 0.980665f; // 0.1 Gs

    /**
     * One {x, y, z} row per SensorPosition, indexed by SensorPosition.index.
     */
    private float[][] mData;
    /**
     * Inverse of the skew matrix. It stays null for invalid readings, and then only the rotation
     * is applied.
     */
    private float[][] calibrationMatrix;
    private float[][] rotMatrix;
    /**
     * alpha values are amplitudes divided by G, and beta values are offsets in m/s².
     */
    public float alpha_X;
    public float beta_X;
    public float alpha_Y;
    public float beta_Y;
    private float theta_X;
    private float theta_Y;

    /**
     * Readings that are null, the wrong count, or fail isMeasurementValid leave calibration off.
     */
    public CalibrationData(float[][] measrumentData) {
        if (areMeasurementsValid(measrumentData)) { //TODO: must check for NaNs
            mData = deepCopy(measrumentData);
            calculateCalibrationMatrix();
        } else {
            mData = null;
            calibrationMatrix = null;
            beta_X = beta_Y = 0;
        }

        // A heading of M_PI_2 makes the rotation angle zero, so by default the rotation leaves X/Y
        // unchanged.
        setCameraToSensorAngle(MathUtils.M_PI_2);
    }

    private float[][] deepCopy(float[][] arr) {
        if (arr == null) {return null;}
        float[][] res = new float[arr.length][];
        for (int i = 0; i < arr.length; i++) {
            res[i] = arr[i].clone();
        }
        return res;
    }

    public static boolean areMeasurementsValid(float[][] data) {
        // Exactly one row is needed per SensorPosition, which is four rows.
        if (data == null || data.length != SensorPosition.values().length) {
            return false;
        }

        for (SensorPosition cp : SensorPosition.values()) {
            if (!isMeasurementValid(data[cp.index], cp)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Example for X_POS: {9.7, 0.2, 0.3} passes, because |0.3| < 0.980665 and 9.7 > 6.864655. Rows
     * that are not three long always fail.
     */
    public static boolean isMeasurementValid(final float[] m, SensorPosition cp) {
        //can avoid checking for NaN values here since below comparison always false for NaN
        if (m.length == 3 && Math.abs(m[_Z]) < threshold_max) {
            switch (cp) {
                case X_POS:
                    return m[_X] > threshold_min;
                case Y_POS:
                    return m[_Y] > threshold_min;
                case X_NEG:
                    return -m[_X] > threshold_min;
                case Y_NEG:
                    return -m[_Y] > threshold_min;
            }
        }
        return false;
    }

    private void calculateCalibrationMatrix() {
           // With Y pointing up or down, the ideal X reading is zero, so the midpoint is X's
           // offset. Y_POS x=0.3 and Y_NEG x=0.1 give beta_X=0.2.
           beta_X = (mData[SensorPosition.Y_POS.index][_X] + mData[SensorPosition.Y_NEG.index][_X])/2;
           // Half the length of the two opposite-pair X differences. Differences of 0.2 and 19.6
           // give about 9.80, so alpha_X is about 1.0.
           float alphaABS_X = 0.5f*(float)Math.sqrt(Math.pow(mData[SensorPosition.Y_POS.index][_X] - mData[SensorPosition.Y_NEG.index][_X], 2)
                   + Math.pow(mData[SensorPosition.X_POS.index][_X] - mData[SensorPosition.X_NEG.index][_X], 2));
           // The sine of the skew is the Y_POS X offset over the amplitude, with the sign taken
           // from the X_POS X reading. For example, 0.1/9.8 gives about 0.0102 rad.
           theta_X = (float)Math.asin((double)(mData[SensorPosition.Y_POS.index][_X] - beta_X)/(Math.signum(mData[SensorPosition.X_POS.index][_X])*alphaABS_X));
           alpha_X = alphaABS_X/G;

           // Y mirrors X with the pairs swapped. theta_Y is taken from the X_NEG reading.
           beta_Y = (mData[SensorPosition.X_POS.index][_Y] + mData[SensorPosition.X_NEG.index][_Y])/2;
           float alphaABS_Y = 0.5f*(float)Math.sqrt(Math.pow(mData[SensorPosition.X_POS.index][_Y] - mData[SensorPosition.X_NEG.index][_Y], 2)
                   + Math.pow(mData[SensorPosition.Y_POS.index][_Y] - mData[SensorPosition.Y_NEG.index][_Y], 2));
           theta_Y = (float)Math.asin((double)(mData[SensorPosition.X_NEG.index][_Y] - beta_Y)/(Math.signum(mData[SensorPosition.Y_POS.index][_Y])*alphaABS_Y));
           alpha_Y = alphaABS_Y/G;

           if (beta_X != Float.NaN && alpha_X != Float.NaN && theta_X != Float.NaN &&
                   beta_Y != Float.NaN && alpha_Y != Float.NaN && theta_Y != Float.NaN) {
               float[][] aM = new float[][] {
                       {(float) Math.cos(theta_X), (float) Math.sin(theta_X)},
                       {(float) -Math.sin(theta_Y), (float) Math.cos(theta_Y)}
               };
               // The determinant works out to cos(theta_X - theta_Y), so it stays near 1 for small
               // skews.
               float aMDet = aM[0][0] * aM[1][1] - aM[1][0] * aM[0][1];
               float aMInvDet = 1f / aMDet;
               if (aMInvDet != 0) {
                   calibrationMatrix = new float[][]{
                           {aMInvDet * aM[1][1], -aMInvDet * aM[0][1]},
                           {-aMInvDet * aM[1][0], aMInvDet * aM[0][0]}
                   };
               }
           } else {
               calibrationMatrix = null;
           }
    }

    /**
     * A counter-clockwise rotation by heading minus PI/2. A heading of PI rotates by PI/2, which
     * maps (x, y) to (-y, x).
     */
    public void setCameraToSensorAngle(float heading) {
        float alpha = heading - MathUtils.M_PI_2;
        rotMatrix = new float[][] {
                {(float)Math.cos(alpha), (float)-Math.sin(alpha)},
                {(float)Math.sin(alpha), (float)Math.cos(alpha)}
        };
    }

    /**
     * Only X and Y change; Z is left as it was. The correction must run first because it is fitted
     * in the raw sensor frame.
     */
    public void transformSensorData(float[] sensorData) {
        if (this.calibrationMatrix != null) {
            this.applyCalibration(sensorData);
        }
        this.applyRotation(sensorData);
    }

    private void applyCalibration(float[] point) {
        float cx = point[_X];
        float cy = point[_Y];

        // The offset is removed and the value divided by the gain, so a full-amplitude axis reads
        // G. With alphaABS_X=9.7, alpha_X≈0.989, so raw 9.9 minus beta 0.2 becomes about 9.807.
        cx = (cx - beta_X)/alpha_X;
        cy = (cy - beta_Y)/alpha_Y;

        point[_X] = cx*calibrationMatrix[0][0] + cy*calibrationMatrix[0][1];
        point[_Y] = cx*calibrationMatrix[1][0] + cy*calibrationMatrix[1][1];
    }

    private void applyRotation(float[] point) {
        float cx = point[_X];
        float cy = point[_Y];

        point[_X] = cx*rotMatrix[0][0] + cy*rotMatrix[0][1];
        point[_Y] = cx*rotMatrix[1][0] + cy*rotMatrix[1][1];
    }

    /**
     * The readings are stored under "data" and the rotation under "sensor". IO errors are printed
     * and not rethrown, so the file may be missing or partly written.
     */
    public static void serializeData(float[][] data, int rotationDegrees, File f) {
        Map<String, Object> ser=new HashMap<String, Object>();
        ser.put("data", data);
        ser.put("sensor", rotationDegrees);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
            out.writeObject(ser);
            out.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns null when reading fails. Only "data" is used, and it goes through the constructor's
     * checks, so bad readings give an instance that only rotates.
     */
    public static CalibrationData CalibrationDataFromFile(File file) {
        Map<String, Object> ser = null;
        try (FileInputStream fis =new FileInputStream(file);
             ObjectInputStream in=new ObjectInputStream(fis)) {
            ser=(Map<String, Object>)in.readObject();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        float[][] measurements = (float[][])ser.get("data");
        return new CalibrationData(measurements);
    }

    /**
     * index is the row in the measurement array, and degrees is the matching rotation.
     */
    public enum SensorPosition {
        Y_POS(0, 90),
        X_POS(1, 0),
        Y_NEG(2, 270),
        X_NEG(3, 180);

        public final int index;
        public final int degrees;

        SensorPosition(int index, int degrees) {
            this.index = index;
            this.degrees = degrees;
        }

        //assumes one of constant values passed
        public static SensorPosition positionForDegrees(int deg) {
            SensorPosition ret;
            switch (deg) {
                case 0:
                    ret = X_POS;
                    break;
                case 90:
                    ret = Y_POS;
                    break;
                case 180:
                    ret = X_NEG;
                    break;
                case 270:
                    ret = Y_NEG;
                    break;
                default:
                    // Any other value falls back to Y_POS, the same as 90.
                    ret = Y_POS;
            }
            return ret;
        }
    }
}
