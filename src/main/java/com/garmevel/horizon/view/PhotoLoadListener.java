/*
 * Tracks a plain image load for the photo fragment, showing its progress bar while loading and
 * setting the photo's zoom when the bitmap arrives.
 */
package com.garmevel.horizon.view;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

class PhotoLoadListener implements ImageLoadingListener {
    final GalleryPhotoFragment fragment;

    PhotoLoadListener(GalleryPhotoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        // The progress bar is shown at load start and hidden when the load ends in any way.
        fragment.mPhotoLoadingProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        fragment.mPhotoLoadingProgress.setVisibility(View.GONE);
    }

    /**
     * On success the target view, which the fragment passes as its TouchImageView, gets zoom 1
     * before the progress bar hides.
     */
    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        ((TouchImageView) view).setZoom(1f);
        fragment.mPhotoLoadingProgress.setVisibility(View.GONE);
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        fragment.mPhotoLoadingProgress.setVisibility(View.GONE);
    }
}
