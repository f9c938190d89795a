/*
 * Turns a single tap on the photo's root layout into a toolbar toggle.
 */
package com.garmevel.horizon.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

class PhotoRootLayoutGestureDetector extends GestureDetector.SimpleOnGestureListener {
    final GalleryPhotoFragment fragment;

    PhotoRootLayoutGestureDetector(GalleryPhotoFragment fragment)
    {
        this.fragment = fragment;
    }
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        fragment.toggleToolBarMode();
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true for down makes the touch listener claim the gesture, so later events
        // arrive and taps are detected.
        return true;
    }
}
