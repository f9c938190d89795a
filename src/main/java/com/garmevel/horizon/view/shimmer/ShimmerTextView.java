/*
 * Couples a TextView to a ShimmerEffect built from the view's own paint, so the effect works on
 * the same paint that draws the text. The effect starts in onSizeChanged, once the view has a
 * size, and onDraw refreshes the shader before every text draw. The shimmering flag and the setup
 * callback are simply forwarded to the effect.
 */
package com.garmevel.horizon.view.shimmer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text a ShimmerEffect draws with a moving highlight: the base colour is the
 * text colour, the highlight the reflectionColor attribute. A Shimmer animates its offset.
 */
public class ShimmerTextView extends TextView implements ShimmerView {

    private final ShimmerEffect effect;

    public ShimmerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        effect = new ShimmerEffect(this, getPaint(), attrs);
        // The base colour is read once, at construction; nothing in this class refreshes it later.
        effect.setBaseColor(getCurrentTextColor());
    }

    @Override
    public boolean isShimmering() {
        return effect.shimmerEnabled;
    }

    @Override
    public void setShimmering(boolean isShimmering) {
        effect.setShimmerEnabled(isShimmering);
    }

    @Override
    public void setAnimationSetupCallback(ShimmerEffect.AnimationSetupCallback callback) {
        effect.setCallback(callback);
    }

    /** True once the effect has its gradient, that is once the view has a size. */
    public boolean isSetUp() {
        return effect.isRunning();
    }

    /** The property the Shimmer animates. */
    public void setOffset(float offset) {
        effect.setOffset(offset);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        effect.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The shader must be updated before super.onDraw so that the text is drawn with the
        // current offset.
        effect.updateShader();
        super.onDraw(canvas);
    }
}
