/*
 * Turns touches on a camera preview surface into focus and zoom requests. setCameraParams records
 * what the camera supports and creates the gesture detectors, so onTouchEvent ignores input until
 * it has run; taps and long presses then drive a focus state machine whose actions do the work,
 * and the camera's onAutoFocus and onFocusSetToDefault callbacks feed results back into it.
 * dispatchFocusTap maps a touch through the renderer to a camera focus rectangle, passes it to the
 * callback and starts the FocusView circle. clearCameraParams and detach call into focusView, so
 * setFocusView is expected to have been called first.
 */
package com.garmevel.horizon.av;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;

public class HVTPreviewView extends SurfaceView implements CameraPreview {

    HVTPreviewRenderer renderer;
    PreviewCallback callback;

    // camera things
    boolean parametersSet;
    boolean zoomSupported;
    boolean autoFocusSupported;
    int maxZoom;
    int zoomLevel;

    // touch things
    protected ScaleGestureDetector scaleDetector;
    protected GestureDetector gestureDetector;
    private final int longPressTimeout = 400;

    FocusView focusView;

    public HVTPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        createRenderer(context);
        initStateMachine();
    }

    public HVTPreviewView(Context context) {
        super(context);
        createRenderer(context);
        initStateMachine();
    }

    com.garmevel.horizon.statemachine.StateMachine stateMachine;

    private void initStateMachine() {
        stateMachine = new com.garmevel.horizon.statemachine.StateMachine(FOCUS.DEFAULT_FOCUS);

        // A single tap restarts focusing from the default, focusing or in-focus state; in
        // FOCUS_LOCKED it unlocks instead, as set below.
        stateMachine.addTransitions(new com.garmevel.horizon.statemachine.State[]{FOCUS.DEFAULT_FOCUS, FOCUS.FOCUSING, FOCUS.IN_FOCUS},
                singleTapEvent, FOCUS.FOCUSING, new SingleTapFocusAction(this));
        // A long press is also accepted in FOCUS_LOCKED, so a locked focus can be moved to a new
        // point without unlocking first.
        stateMachine.addTransitions(new com.garmevel.horizon.statemachine.State[]{FOCUS.DEFAULT_FOCUS, FOCUS.FOCUSING, FOCUS.IN_FOCUS, FOCUS.FOCUS_LOCKED},
                longPressEvent, FOCUS.FOCUSING, new LongPressFocusAction(this));
        // No target state is given here, so this entry does not fix the state that follows a focus
        // result; AutoFocusResultAction receives the success flag.
        stateMachine.addTransition(FOCUS.FOCUSING, autoFocusEvent, null, new AutoFocusResultAction(this));
        // A reset while still focusing uses its own action, separate from the one for the in-focus
        // and locked states.
        stateMachine.addTransition(FOCUS.FOCUSING, focusResetEvent, FOCUS.DEFAULT_FOCUS, new FocusingResetAction(this));
        stateMachine.addTransitions(new com.garmevel.horizon.statemachine.State[]{FOCUS.IN_FOCUS, FOCUS.FOCUS_LOCKED},
                focusResetEvent, FOCUS.DEFAULT_FOCUS, new FocusResetAction(this));
        stateMachine.addTransition(FOCUS.FOCUS_LOCKED, singleTapEvent, FOCUS.DEFAULT_FOCUS, new FocusUnlockAction(this));
    }

    private void createRenderer(Context context) {
        renderer = new HVTPreviewRenderer(this);
    }

    public void setFocusView(FocusView view) {
        this.focusView = view;
    }

    public float getVideoScale() {
        return renderer.getVideoScale();
    }

    @Override
    public void setCallback(PreviewCallback callback) {
        this.callback = callback;
    }

    @Override
    public void detach() {
        callback = null;
        clearCameraParams();
    }

    @Override
    public PreviewRenderer getRenderer() {
        return renderer;
    }

    @Override
    public void setCameraParams(Camera.Parameters parameters) {
        parametersSet = true;
        zoomSupported = parameters.isZoomSupported();
        autoFocusSupported = com.garmevel.horizon.util.CameraUtils.isAutoFocusSupported(parameters);

        if (zoomSupported) {
            zoomLevel = 0;
            maxZoom = parameters.getMaxZoom();
            // The scale detector exists only when zoom is supported; otherwise it stays null and
            // onTouchEvent skips it.
            scaleDetector = new ScaleGestureDetector(getContext(), scaleListener);
        }

        gestureDetector = new GestureDetector(getContext(), new PreviewGestureListener(this));

        // New camera parameters always put focus handling back in its default state.
        stateMachine.setState(FOCUS.DEFAULT_FOCUS);
    }

    @Override
    public void clearCameraParams() {
        parametersSet = false;
        zoomSupported = false;
        autoFocusSupported = false;
        // Passing false ends the focus circle at once without the success animation.
        focusView.finishFocus(false);
        scaleDetector = null;
        gestureDetector = null;
    }

    final com.garmevel.horizon.statemachine.Event<MotionEvent> singleTapEvent = new com.garmevel.horizon.statemachine.Event<>("ON_SINGLE_TAP");
    final com.garmevel.horizon.statemachine.Event<MotionEvent> longPressEvent = new com.garmevel.horizon.statemachine.Event<>("ON_LONG_PRESS");
    private final com.garmevel.horizon.statemachine.Event<Boolean> autoFocusEvent = new com.garmevel.horizon.statemachine.Event<>("ON_AUTO_FOCUS_SUCCESSFUL");
    private final com.garmevel.horizon.statemachine.Event focusResetEvent = new com.garmevel.horizon.statemachine.Event<>("onFocusSetToDefault");

    @Override
    public void onAutoFocus(boolean success) {
        stateMachine.fire(autoFocusEvent, success);
    }

    @Override
    public void onFocusSetToDefault() {
        stateMachine.fire(focusResetEvent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to both detectors and their results are ignored; returning true
        // consumes the down event so the rest of the gesture keeps arriving here.
        super.onTouchEvent(event);

        if (this.scaleDetector != null && this.scaleDetector.onTouchEvent(event)) {}

        if (this.gestureDetector != null && this.gestureDetector.onTouchEvent(event)) {}

        return true;
    }

    private ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ZoomGestureListener(this);

    private void dispatchFocusTap(MotionEvent event, boolean lock) {
        float eventX = event.getX();
        float eventY = event.getY();

        Point point = new Point((int) eventX, (int) eventY);
        final Rect rect = new Rect();

        // When the renderer cannot map the point, neither a focus request nor a focus circle is
        // made.
        if (!computeFocusRect(point, rect)) {
            return;
        }
        // call the method to set the camera focus
        callback.focusOnArea(rect, lock);

        // The circle size follows the video scale: at a scale of 1 the ratio is 0.2, so FocusView
        // gets a radius of a tenth of its height.
        float dimen = renderer.getVideoScale() * 0.2f;
        focusView.startFocus(true, eventX, eventY, dimen);
    }

    final void requestDefaultFocus() {
        callback.resetFocus();
    }

    // maps the view point to camera focus coordinates and builds a 400x400 area around it
    private boolean computeFocusRect(Point point, Rect rect) {
        Point out = new Point();
        if(renderer.viewToCameraPoint(point, out)) {
            // Camera focus areas use a -1000 to 1000 range, so clamping the centre to ±800 keeps
            // the ±200 box inside it; for example, x = 950 becomes 800, giving left 600 and right
            // 1000.
            out.x = clamp(out.x, -800, 800);
            out.y = clamp(out.y, -800, 800);
            rect.left = out.x - 200;
            rect.right = out.x + 200;
            rect.top = out.y - 200;
            rect.bottom = out.y + 200;
            return true;
        }
        return false;
    }

    /**
     * Returns n limited to [min, max]; with min -800 and max 800, an input of -900 gives -800 and
     * 300 stays 300.
     */
    private int clamp(int n, int min, int max) {
        int result = n;
        if (n > max) {
            result = max;
        } else if (n < min) {
            result = min;
        }
        return result;
    }
}
