/*
 * Unchecked exception, built without a message, for camera failures.
 */
package com.garmevel.horizon.av;

public class CameraFailedException extends RuntimeException {
    private static final long serialVersionUID = -8008122592601667922L;

    public CameraFailedException() {
    }
}
