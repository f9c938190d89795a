/*
 * Holds the gradient, colors and offset that let a view drawing with the given Paint show a moving
 * highlight band. start builds a LinearGradient of base, highlight, base running from x = -width
 * to 0, so the band sits just left of the view, and the first start fires the setup callback once.
 * updateShader shifts the gradient right by twice the offset: for width 200 and offset 100 the
 * band moves 200 px and spans 0 to 200, with the highlight at x = 100.
 */
package com.garmevel.horizon.view.shimmer;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.garmevel.horizon.R;

public class ShimmerEffect {

    public View view;

    public Paint paint;

    public LinearGradient gradient;
    public Matrix matrix;

    public boolean running;
    public boolean shimmerEnabled;

    public int baseColor;
    public int highlightColor;

    public float gradientOffset;

    public AnimationSetupCallback callback;

    public ShimmerEffect(View view, Paint paint, AttributeSet attrs) {
        this.view = view;
        this.paint = paint;
        initFromAttributes(attrs);
    }

    public float getOffset() {
        return gradientOffset;
    }

    public int getBaseColor() {
        return baseColor;
    }

    public int getHighlightColor() {
        return highlightColor;
    }

    /**
     * The highlight defaults to white when there are no attributes or reading fails, and the
     * TypedArray is recycled in finally either way. baseColor is not read here and keeps its field
     * value until setBaseColor.
     */
    public final void initFromAttributes(AttributeSet attrs) {
        int shimmerColor = Color.WHITE;
        if (attrs != null) {
            TypedArray a = view.getContext().obtainStyledAttributes(attrs, R.styleable.ShimmerView, 0, 0);
            if (a != null) {
                try {
                    shimmerColor = a.getColor(R.styleable.ShimmerView_reflectionColor, Color.WHITE);
                } catch (Exception e) {
                    Log.e("ShimmerTextView", "Error while creating the view:", e);
                } finally {
                    a.recycle();
                }
            }


        }
        highlightColor = shimmerColor;
        matrix = new Matrix();
    }

    public boolean isRunning() {
        return running;
    }

    public void updateShader() {
        if (shimmerEnabled) {
            // If the text is cleared, the shader will also be cleared. We always need to give the text a shader so we can shimmer it!
            if (paint.getShader() == null) {
                paint.setShader(gradient);
            }

            // Update shimmer animation
            matrix.setTranslate(gradientOffset * 2, 0);
            gradient.setLocalMatrix(matrix);

        } else {
            paint.setShader(null);
        }
    }

    public void start() {
        buildGradient();

        // running makes the callback fire only on the first start; later starts only rebuild the
        // gradient for the current width.
        if (!running) {
            running = true;

            if (callback != null) {
                callback.onAnimationSetup(view);
            }
        }
    }

    public final void buildGradient() {
        int width = view.getWidth();

        gradient = new LinearGradient(-width, 0, 0, 0, new int[]{baseColor, highlightColor, baseColor}, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
        paint.setShader(gradient);
    }

    public void setCallback(AnimationSetupCallback callback) {
        this.callback = callback;
    }

    public void setOffset(float value) {
        gradientOffset = value;
        // Invalidating requests a redraw so the new offset can take effect.
        view.invalidate();
    }

    public void setBaseColor(int baseColor) {
        this.baseColor = baseColor;
        // While not running the gradient is left as it is; start rebuilds it with the new color.
        if (running) {
            buildGradient();
        }
    }

    public void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
        if (running) {
            buildGradient();
        }
    }

    public void setShimmerEnabled(boolean shimmerEnabled) {
        this.shimmerEnabled = shimmerEnabled;
    }

    public interface AnimationSetupCallback {
        void onAnimationSetup(View view);
    }

}
