/*
 * Contract that ShimmerTextView implements: a shimmering flag with a getter and setter, plus a
 * callback for when the effect starts.
 */
package com.garmevel.horizon.view.shimmer;

/**
 * Interface describing a view that can shimmer.
 */
public interface ShimmerView {

    boolean isShimmering();

    /**
     * The callback receives the view when the effect first starts running.
     */
    void setAnimationSetupCallback(ShimmerEffect.AnimationSetupCallback callback);

    void setShimmering(boolean isShimmering);

}
