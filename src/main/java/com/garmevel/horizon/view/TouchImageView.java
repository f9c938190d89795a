/*
 * Keeps a single Matrix as the whole image transform. setZoom rebuilds that matrix from the fitted
 * scale, while pinch and pan apply relative scale and translation steps to it. Every change goes
 * through applyMatrix, which re-clamps the photo to the view before handing the matrix to
 * ImageView. mZoom holds the current multiple of the fitted size, so that pinches stay within 1
 * and MAX_ZOOM. The same matrix gives the photo's on-screen bounds, which canScrollHorizontally
 * reports to a parent that asks.
 */
package com.garmevel.horizon.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Photo view with pinch zoom and, once zoomed, panning. At zoom 1 the whole photo fits the view,
 * centred. While the photo can pan further in a direction, the pager does not swipe that way.
 * Taps go on to the page's gesture detector.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    private GalleryPhotoFragment mFragment;
    private float mZoom = 1f;
    private float mLastFocusX;
    private float mLastFocusY;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Drawing always goes through mMatrix, so the scale type is fixed to MATRIX from
        // construction on.
        super.setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The new total zoom is clamped to the range 1 to MAX_ZOOM and then turned back
                // into a step relative to the current zoom. At zoom 3.5, a pinch factor of 1.5
                // would give 5.25, which is clamped to 4, so the step is 4 / 3.5, about 1.14.
                float factor = Math.max(1f, Math.min(MAX_ZOOM, mZoom * detector.getScaleFactor())) / mZoom;
                mZoom *= factor;
                // Scaling about the gesture's focus keeps the point under the fingers in place;
                // applyMatrix may then shift the photo to keep it on screen.
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    public void setViewFragment(GalleryPhotoFragment fragment) {
        mFragment = fragment;
    }

    /**
     * Zoom is drawn through the matrix whatever scale type is asked for; at zoom 1 the photo fits
     * the view as FIT_CENTER would.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        super.setScaleType(ScaleType.MATRIX);
    }

    public void resetZoom() {
        setZoom(1f);
    }

    /**
     * Zooms to the given multiple of the fitted size, about the view's centre.
     */
    public void setZoom(float zoom) {
        Drawable drawable = getDrawable();
        mZoom = zoom;
        mMatrix.reset();
        // Without a drawable, or without a positive intrinsic size, the matrix stays the identity,
        // although mZoom still records the requested value.
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            // Worked case: a 2000x1000 photo in a 1000x1000 view at zoom 1 gives a scale of
            // min(0.5, 1) = 0.5. The photo then draws at 1000x500 and is shifted down by (1000 -
            // 500) / 2 = 250.
            float scale = zoom * Math.min(getWidth() / (float) drawable.getIntrinsicWidth(), getHeight() / (float) drawable.getIntrinsicHeight());
            mMatrix.setScale(scale, scale);
            mMatrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * scale) / 2, (getHeight() - drawable.getIntrinsicHeight() * scale) / 2);
        }
        applyMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Rebuilds the matrix for the new size at the same zoom, which also drops any pan offset.
        setZoom(mZoom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);

        // Pans by the movement of the pointers' centre; it restarts whenever a pointer goes down
        // or up.
        int action = event.getActionMasked();
        // On ACTION_POINTER_UP the lifting pointer is still in the event, so it is left out;
        // otherwise the centre would jump and the next move would pan by that jump.
        int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float sumX = 0, sumY = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skip) {
                sumX += event.getX(i);
                sumY += event.getY(i);
                count++;
            }
        }
        float focusX = sumX / count;
        float focusY = sumY / count;
        if (action == MotionEvent.ACTION_MOVE) {
            mMatrix.postTranslate(focusX - mLastFocusX, focusY - mLastFocusY);
            applyMatrix();
        }
        // The centre is stored after every event, including down and up events, so each move pans
        // only by the distance since the previous event.
        mLastFocusX = focusX;
        mLastFocusY = focusY;

        if (mFragment != null) {
            // Every event also goes to the fragment's gestureDetector, including events in the
            // middle of a pinch.
            mFragment.gestureDetector.onTouchEvent(event);
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF bounds = getPhotoBounds();
        if (bounds == null) {
            return false;
        }
        // The half-pixel slack absorbs rounding: with the left edge at -0.3, the view reports that
        // it cannot scroll left, so the parent can take that swipe.
        return direction < 0 ? bounds.left < -0.5f : bounds.right > getWidth() + 0.5f;
    }

    private RectF getPhotoBounds() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        // The drawable's intrinsic rectangle mapped through the current matrix gives where the
        // photo sits in view coordinates.
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mMatrix.mapRect(bounds);
        return bounds;
    }

    /**
     * Keeps the photo on screen: centred along an axis where it is smaller than the view, edge to
     * edge where it is larger.
     */
    private void applyMatrix() {
        RectF bounds = getPhotoBounds();
        if (bounds != null) {
            mMatrix.postTranslate(clampShift(bounds.left, bounds.right, getWidth()),
                    clampShift(bounds.top, bounds.bottom, getHeight()));
        }
        setImageMatrix(mMatrix);
    }

    private static float clampShift(float start, float end, int size) {
        if (end - start <= size) {
            // Example: a photo 600 wide that starts at 50 in a 1000-wide view returns (1000 - 600)
            // / 2 - 50 = 150, which moves its start to 200.
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            // A larger photo with a gap at its start is moved back to 0: start 30 and end 1530 in
            // a 1000-wide view returns -30.
            return -start;
        }
        // A gap at the end is closed by moving the end out to size; when both edges overhang the
        // view, no shift is needed.
        return end < size ? size - end : 0;
    }
}
