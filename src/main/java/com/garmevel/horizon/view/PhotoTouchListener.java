/*
 * Feeds every touch on the photo's root layout to the fragment's GestureDetector; its return value
 * decides whether the root keeps receiving the gesture.
 */
package com.garmevel.horizon.view;

import android.view.MotionEvent;
import android.view.View;

class PhotoTouchListener implements View.OnTouchListener {
    final GalleryPhotoFragment fragment;

    PhotoTouchListener(GalleryPhotoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        return fragment.gestureDetector.onTouchEvent(motionEvent);
    }
}
