/*
 * Keeps its own copy of one sensor reading: the timestamp, the value array and the sensor type.
 * Later writes to the source event's array do not reach it, and clone() gives each copy a separate
 * values array as well.
 */
package com.garmevel.horizon.hEngine;

import android.hardware.SensorEvent;

//SensorEvent seems to internally reuse values[] array, so cloning is required
public class AcceleSensorEvent implements Cloneable {
    public long timestamp;
    public float[] values;
    public int sensorType;

    public AcceleSensorEvent(SensorEvent event) {
        this.timestamp = event.timestamp;
        this.values = event.values.clone();
        this.sensorType = event.sensor.getType();
    }

    public AcceleSensorEvent() {
    }

    @Override
    public AcceleSensorEvent clone() {
        AcceleSensorEvent res = null;
        try {
            res = (AcceleSensorEvent)super.clone();
            res.values = this.values.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return res;
    }
}
