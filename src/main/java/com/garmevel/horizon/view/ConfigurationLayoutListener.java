/*
 * Refits the photo view to fill the root layout once a configuration change has resized the root,
 * then unregisters itself.
 */
package com.garmevel.horizon.view;

import android.view.ViewTreeObserver;

class ConfigurationLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final GalleryPhotoFragment fragment;
    final int oldHeight;
    final int oldWidth;

    ConfigurationLayoutListener(GalleryPhotoFragment fragment,final int oldHeight,final int oldWidth) {
        this.oldWidth = oldWidth;
        this.oldHeight = oldHeight;
        this.fragment = fragment;
    }

    @Override
    public void onGlobalLayout() {
        // Both height and width must differ from the captured ones; until then the listener stays
        // registered and checks again on later layout passes.
        if (fragment.mRootLayout.getHeight() != oldHeight && fragment.mRootLayout.getWidth() != oldWidth) {
            fragment.mRootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            fragment.setPhotoViewDimension(true);
        }
    }
}
