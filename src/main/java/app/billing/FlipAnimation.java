/*
 * Poses a view in 3D: each frame interpolates X, Y and Z rotation from start to end by normalized
 * time, applies it through a Camera and shifts the matrix so the view turns about a pivot. The
 * first initialize records the view size and sets the pivot to the bottom centre. centerPivot and
 * pivotToBottom move only the vertical pivot, using that recorded height.
 */
package app.billing;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlipAnimation extends Animation {
    public float startRotationX;
    public float endRotationX;
    public final float startRotationY;
    public final float endRotationY;
    public final float startRotationZ;
    public final float endRotationZ;
    public Camera camera;
    public View targetView;
    public int pivotX = 0;
    public int pivotY = 0;
    public int viewWidth = 0;
    public int viewHeight = 0;
    public FlipAnimation(float startRotationX, float endRotationX, float startRotationY,
                         float endRotationY, float startRotationZ, float endRotationZ, View v) {
        this.startRotationX = startRotationX;
        this.endRotationX = endRotationX;
        this.startRotationY = startRotationY;
        this.endRotationY = endRotationY;
        this.startRotationZ = startRotationZ;
        this.endRotationZ = endRotationZ;
        this.targetView = v;
    }

    /**
     * Moves only the camera's z to distance × density, so -4 at density 2 gives -8; creates the
     * camera if initialize has not yet done so.
     */
    public void setDepth(float distance, float density) {
        if (camera == null) {

            camera = new Camera();
        }

        this.camera.setLocation(this.camera.getLocationX(), this.camera.getLocationY(), distance * density);
    }

    @Override
    public void applyTransformation(float normalizedTime, Transformation transformation) {
        // Invalidating the parent every frame makes it redraw around the transformed view.
        View parent = (View) targetView.getParent();
        parent.invalidate();
        float currentRotationX = startRotationX + ((endRotationX - startRotationX) * normalizedTime);
        float currentRotationY = startRotationY + ((endRotationY - startRotationY) * normalizedTime);
        float currentRotationZ = startRotationZ + ((endRotationZ - startRotationZ) * normalizedTime);
        final Matrix matrix = transformation.getMatrix();
        camera.save();
        camera.rotateX(currentRotationX);
        camera.rotateY(currentRotationY);
        camera.rotateZ(currentRotationZ);
        camera.getMatrix(matrix);
        camera.restore();
        // Moving the pivot to the origin before the camera matrix and back after it makes the
        // rotation turn about pivotX, pivotY.
        matrix.preTranslate(-this.pivotX, -this.pivotY);
        matrix.postTranslate(this.pivotX, this.pivotY);
    }

    public void centerPivot() {
        // A 100×200 view gets pivotY 100.
        this.pivotY = viewHeight / 2;
    }

    public void pivotToBottom() {
        this.pivotY = viewHeight;
    }

    /**
     * Equal start and end make every frame the same pose.
     */
    public void setRotationX(float newRotationX) {
        this.startRotationX = newRotationX;
        this.endRotationX = newRotationX;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // Size and pivot are taken only while still 0, so a later initialize keeps a pivot chosen
        // by centerPivot.
        if (viewWidth == 0) {
            pivotX = width / 2;
            viewWidth = width;
        }
        if (viewHeight == 0) {

            pivotY = height;
            viewHeight = height;
        }
        if (camera == null) {
            camera = new Camera();
        }
    }
}
