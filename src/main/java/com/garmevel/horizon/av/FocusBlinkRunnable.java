/*
 * Toggles FocusView's colorIndex between 0 and 1, redraws the view and reposts itself on the
 * view's handler, so it repeats until it is removed from that handler.
 */
package com.garmevel.horizon.av;

/**
 * Blinks the focus circle: switches its colour and posts itself again every frameDelay ms, until
 * the view removes it (a focus result or the end of focusing).
 */
class FocusBlinkRunnable implements Runnable {

    private final FocusView focusView;

    FocusBlinkRunnable(FocusView focusView) {
        this.focusView = focusView;
    }

    @Override
    public void run() {
        focusView.colorIndex = (focusView.colorIndex + 1) % 2;
        focusView.invalidate();
        focusView.handler.postDelayed(this, focusView.frameDelay);
    }
}
