/*
 * Holds one sensor reading: its timestamp, value array and sensor type, either copied from a
 * SensorEvent or filled in field by field.
 */
package motion;

import android.hardware.SensorEvent;

public class SensorSample implements Cloneable {

    public long timestamp;
    public float[] values;
    public int sensorType;

    public SensorSample(final SensorEvent event) {
        timestamp = event.timestamp;
        values = event.values.clone();
        sensorType = event.sensor.getType();
    }

    public SensorSample() {
    }

    public SensorSample clone()  {
        try {
            final SensorSample clone = (SensorSample)super.clone();
            // Object.clone shares the array, so a fresh copy keeps edits to one sample's values
            // out of the other.
            clone.values = values.clone();
            return clone;
        } catch (final CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return null;
    }
};
