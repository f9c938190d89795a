/*
 * Sizes the photo view once, after the fragment's root is first laid out.
 */
package com.garmevel.horizon.view;

import android.view.ViewTreeObserver;

import com.garmevel.horizon.MediaGalleryActivity;
import com.garmevel.horizon.utils.Utils;

class PhotoLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final GalleryPhotoFragment fragment;

    PhotoLayoutListener(GalleryPhotoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onGlobalLayout() {
        // Without an activity it returns before unregistering, so it runs again on the next
        // layout.
        if (fragment.getActivity() == null)
            return;
        // Fitted size for the page the gallery opened at from the grid when Utils.isLollipop
        // holds; full size otherwise.
        if(Utils.isLollipop()
                && ((MediaGalleryActivity)fragment.getActivity()).getInitialPosition() == fragment.mFragmentPosition
                && ((MediaGalleryActivity)fragment.getActivity()).isStartedFromGrid())
        {
            fragment.setPhotoViewDimension(false);
        }
        else
        {
            fragment.setPhotoViewDimension(true);
        }
        fragment.mRootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
