/*
 * A SurfaceView subclass with only the two standard constructors, one for creating it in code and
 * one for layout inflation with attributes; all drawing into its surface and all sizing happen
 * outside this class.
 */
package com.garmevel.horizon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The camera preview display. CameraEncoder's GL thread draws into its surface with EGL (the
 * crop window over the camera frame), through AVRecorder.setPreviewDisplay; FullFrameRect fits
 * the frame to the surface's size.
 */
public class GLCameraEncoderView extends SurfaceView {

    public GLCameraEncoderView(Context context) {
        super(context);
    }

    public GLCameraEncoderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
