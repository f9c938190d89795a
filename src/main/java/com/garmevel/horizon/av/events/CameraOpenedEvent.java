/*
 * Holds camera parameters and a facing value in public mutable fields, set once by the
 * constructor.
 */
package com.garmevel.horizon.av.events;

import android.hardware.Camera;

public class CameraOpenedEvent
{
    public Camera.Parameters params;
    public int facing;

    public CameraOpenedEvent(Camera.Parameters params, int facing)
    {
        this.params = params;
        this.facing = facing;
    }
}
