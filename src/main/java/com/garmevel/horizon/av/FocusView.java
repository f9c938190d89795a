/*
 * Draws a focus circle over the camera preview and animates it when focusing ends. startFocus sets
 * the centre and radius, resets the paint to its starting look and runs focusRunnable at once;
 * finishFocus removes that runnable and, on success, builds a grow-and-fade animation that onDraw
 * starts on its next pass. setCircleForSuccess fixes the circle's colour, stroke and alpha so
 * onDraw stops taking the colour from colorIndex. The flags active, animating and animationPending
 * decide whether onDraw draws at all, and onAnimationEnd clears them and redraws so the circle
 * disappears.
 */
package com.garmevel.horizon.av;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import com.garmevel.horizon.R;

public class FocusView extends View implements Animation.AnimationListener {

    private boolean active = false;
    /**
     * onDraw reads colorResIds[colorIndex] while the circle is active and not fixed, so colorIndex
     * has to stay at 0 or 1.
     */
    private int[] colorResIds = {R.color.almost_white, R.color.horizon_orange};

    private int radius = 0;
    int colorIndex = 0;
    long frameDelay = 50;

    /**
     * Passing true makes the scale and fade children share the set's accelerate interpolator; the
     * constructor sets duration, interpolator and listener once, and setAnimationCenter swaps the
     * children on each successful focus.
     */
    private AnimationSet animationSet = new AnimationSet(true);
    private boolean animating;
    private boolean animationPending;
    private  boolean fixed;
    private boolean success;
    private float successAlpha = 0.8f;
    private float defaultAlpha = 1.0f;
    private float focusX;
    private float focusY;

    Runnable focusRunnable = new FocusBlinkRunnable(this);

    Handler handler = new Handler();

    private  Paint paint = new Paint();

    public FocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(context.getResources().getDimension(R.dimen.focus_rect_init_stroke_width));
        active = false;
        fixed = false;
        animationSet.setDuration(500);
        animationSet.setFillAfter(false);
        animationSet.setInterpolator(new AccelerateInterpolator());
        animationSet.setAnimationListener(this);
    }

    /**
     * Setting fixed stops onDraw from overwriting this colour; alpha becomes 0.8 * 255 = 204 on
     * success and 255 otherwise.
     */
    public void setCircleForSuccess(boolean success) {
        paint.setColor(getResources().getColor(R.color.horizon_orange));
        paint.setStrokeWidth(getResources().getDimension(R.dimen.focus_rect_success_stroke_width));
        fixed = true;
        this.success = success;
        if (this.success) {
            paint.setAlpha((int) (successAlpha * 255));
        } else {
            paint.setAlpha((int) (defaultAlpha * 255));
        }
        handler.removeCallbacks(focusRunnable);
        this.postInvalidate();
    }


    public void startFocus(boolean active, float centreX, float centreY, float radiusRatio) {
        this.active = active;
        this.focusX = centreX;
        this.focusY = centreY;
        // The ratio is applied to the full view height and halved, so a 1000 px tall view with
        // radiusRatio 0.2 gives a radius of 100 px.
        radius = (int) (getHeight() * radiusRatio / 2);
        paint.setColor(getResources().getColor(R.color.almost_white));
        paint.setStrokeWidth(getResources().getDimension(R.dimen.focus_rect_init_stroke_width));
        paint.setAlpha(255);
        animationPending = false;
        animating = false;
        fixed = false;
        colorIndex = 0;
        // Any callback still queued from an earlier focus is dropped before the runnable runs
        // again at once.
        handler.removeCallbacks(focusRunnable);
        focusRunnable.run();
    }

    public void finishFocus(boolean success) {
        this.active = false;
        handler.removeCallbacks(focusRunnable);
        // On failure all three draw flags end up false, so the postInvalidate below erases the
        // circle; on success the animation is only prepared here and started from onDraw.
        this.animationPending = success;
        if (this.animationPending) {
            setAnimationCenter(focusX, focusY);
        }
        this.postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!active && !animating && !animationPending) {
            return;
        }

        // an animation left over from an earlier focus is cleared first
        if (getAnimation() != null && !animating) {
            clearAnimation();
            invalidate();
        } else {
            // While focusing, the colour comes from colorIndex; once fixed, the paint set by
            // setCircleForSuccess is kept.
            if (active && !fixed) {
                paint.setColor(getResources().getColor(colorResIds[colorIndex]));
            } else if (animationPending) {
                // The flags flip before startAnimation, so later frames keep drawing the circle
                // during the animation without restarting it.
                animating = true;
                animationPending = false;
                startAnimation(animationSet);
            }
            canvas.drawCircle(focusX, focusY, radius, paint);
        }
    }

    // grows and fades the circle around the given point
    private void setAnimationCenter(float x, float y) {
        float relCenterX = normalizeX(x);
        float relCenterY = normalizeY(y);

        // Pivots are fractions of the view size, so a tap at x = 540 on a 1080 px wide view gives
        // a pivot of 0.5; the circle grows to three times its size while fading from opaque to
        // transparent.
        Animation scale = new ScaleAnimation(1.f, 3.f, 1.f, 3.f, Animation.RELATIVE_TO_SELF, relCenterX, Animation.RELATIVE_TO_SELF, relCenterY);
        Animation fade = new AlphaAnimation(1.f, 0.f);
        // Clearing first keeps repeated successes from stacking extra scale and fade children in
        // the shared set.
        animationSet.getAnimations().clear();
        animationSet.addAnimation(scale);
        animationSet.addAnimation(fade);
    }

    private float normalizeY(float y) {
        return y / getHeight();
    }

    private float normalizeX(float x) {
        return x / getWidth();
    }

    @Override
    public boolean hasOverlappingRendering() {
        // Returning false tells the framework it can apply alpha without an offscreen layer.
        return false;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The redraw runs only if this view had started the animation; with every flag now false,
        // onDraw returns early and the circle is gone.
        animationPending = false;
        if (animating) {
            animating = false;
            postInvalidate();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

}
