package com.garmevel.horizon.view;

import android.graphics.Bitmap;
import android.view.View;

import com.b.a.b.a.b_2;
import com.b.a.b.f.a_2;

class PhotoLoadListener implements a_2 {
    final GalleryPhotoFragment fragment;

    PhotoLoadListener(GalleryPhotoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        // The progress bar is shown at load start and hidden only in onLoadingComplete.
        fragment.mPhotoLoadingProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, b_2 failReason) {

    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        ((TouchImageView) view).setZoom(1f);
        fragment.mPhotoLoadingProgress.setVisibility(View.GONE);
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {

    }
}
