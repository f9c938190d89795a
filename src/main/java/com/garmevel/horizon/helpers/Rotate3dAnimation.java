package com.garmevel.horizon.helpers;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * A 3D rotation animation
 *
 */
public class Rotate3dAnimation extends Animation {
    private final float fromYDegrees;
    private final float toYDegrees;
    private final float fromZDegrees;
    private final float toZDegrees;
    private float fromXDegrees;
    private float toXDegrees;
    private Camera mCamera;
    private int dx = 0;
    View mView;
    private int dy = 0;
    private int defWidth = 0;
    private int defHeight = 0;

    /**
     * Creates a new 3D rotation around the X, Y and Z axes. All angles are in degrees.
     *
     * @param fromXDegrees the start angle around the X axis
     * @param toXDegrees the end angle around the X axis
     * @param fromYDegrees the start angle around the Y axis
     * @param toYDegrees the end angle around the Y axis
     * @param fromZDegrees the start angle around the Z axis
     * @param toZDegrees the end angle around the Z axis
     * @param view the animated view
     */
    public Rotate3dAnimation(float fromXDegrees, float toXDegrees, float fromYDegrees,
            float toYDegrees, float fromZDegrees, float toZDegrees, View view) {
        this.fromXDegrees = fromXDegrees;
        this.toXDegrees = toXDegrees;
        this.fromYDegrees = fromYDegrees;
        this.toYDegrees = toYDegrees;
        this.fromZDegrees = fromZDegrees;
        this.toZDegrees = toZDegrees;
        mView = view;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // These guards keep the first non-zero size across repeated initialize calls. dx is the
        // horizontal centre using integer halving (101 gives 50), and dy is the bottom edge.
        if (defWidth == 0) {
            dx = width/2;
            defWidth = width;
        }
        if (defHeight == 0) {
            dy = height;
            defHeight = height;
        }
        if (mCamera == null) {
            mCamera = new Camera();
        }
    }

    public void setHeightForLandScape() {
        // The pivot's y moves midway between height and width: a 200-wide, 100-high view gives
        // 150.
        dy = (defHeight+defWidth)/2;
    }

    public void setHeightForPortrait() {
        dy = defHeight;
    }

    /**
     * Setting both ends keeps the X angle fixed for the whole animation.
     */
    public void setToXDegrees(final float degrees) {
        toXDegrees = degrees;
        fromXDegrees = degrees;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ((View)mView.getParent()).invalidate();
        // Each angle is interpolated linearly: from 0 to 90 at time 0.5 gives 45.
        final float fromXDegrees = this.fromXDegrees;
        float xDegrees = fromXDegrees + ((toXDegrees - fromXDegrees) * interpolatedTime);
        final float fromYDegrees = this.fromYDegrees;
        float yDegrees = fromYDegrees + ((toYDegrees - fromYDegrees) * interpolatedTime);
        final float fromZDegrees = this.fromZDegrees;
        float zDegrees = fromZDegrees + ((toZDegrees - fromZDegrees) * interpolatedTime);

        // rotate around the pivot point (dx, dy)
        final Matrix matrix = t.getMatrix();
        // save and restore stop rotations from one frame accumulating into the next.
        mCamera.save();
        mCamera.rotateX(xDegrees);
        mCamera.rotateY(yDegrees);
        mCamera.rotateZ(zDegrees);
        mCamera.getMatrix(matrix);
        mCamera.restore();
        // Translating before and after makes (dx, dy) the pivot instead of the view's origin.
        matrix.preTranslate(-dx, -dy);
        matrix.postTranslate(dx, dy);
    }

    public void setCameraDistance(final float distance, final float multiplier) {
        // The Camera is created here if needed, so this works before initialize, which then reuses
        // it. Only the z location changes.
        if (mCamera == null) {
            mCamera = new Camera();
        }
        mCamera.setLocation(mCamera.getLocationX(),
                mCamera.getLocationY(),
                distance * multiplier);
    }

}
