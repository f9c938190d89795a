package com.garmevel.horizon.view.shimmer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * Sweeps the highlight across a ShimmerTextView, over and over, by animating the view's gradient
 * offset from one edge to the other: direction 0 runs left to right, 1 right to left. If the view
 * has no size yet, the sweep starts when its effect is set up.
 */
public class Shimmer {

    private int direction;
    private long duration = 1000;

    private ObjectAnimator animator;

    public Shimmer setDirection(int direction) {
        this.direction = direction;
        return this;
    }

    public Shimmer setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public void start(final ShimmerTextView shimmerView) {
        if (animator != null) {
            return;
        }

        final Runnable animate = new Runnable() {
            @Override
            public void run() {
                shimmerView.setShimmering(true);

                float from = 0;
                float to = shimmerView.getWidth();
                if (direction == 1) {
                    from = to;
                    to = 0;
                }

                animator = ObjectAnimator.ofFloat(shimmerView, "offset", from, to);
                animator.setRepeatCount(ValueAnimator.INFINITE);
                animator.setDuration(duration);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        shimmerView.setShimmering(false);
                        shimmerView.postInvalidate();
                        animator = null;
                    }
                });
                animator.start();
            }
        };

        if (shimmerView.isSetUp()) {
            animate.run();
        } else {
            shimmerView.setAnimationSetupCallback(new ShimmerEffect.AnimationSetupCallback() {
                @Override
                public void onAnimationSetup(View view) {
                    animate.run();
                }
            });
        }
    }

    public void cancel() {
        if (animator != null) {
            animator.cancel();
        }
    }
}
