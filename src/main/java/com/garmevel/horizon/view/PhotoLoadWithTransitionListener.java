/*
 * Handles the image load when the fragment plays a shared-element enter transition. On success or
 * failure it starts the activity's postponed transition once, clearing the fragment's flag so
 * later callbacks do nothing more.
 */
package com.garmevel.horizon.view;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.garmevel.horizon.MediaGalleryActivity;

class PhotoLoadWithTransitionListener implements ImageLoadingListener {
    final GalleryPhotoFragment fragment;

    PhotoLoadWithTransitionListener(GalleryPhotoFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Start and cancel do nothing, because the fragment already hid its progress bar for this
     * path.
     */
    @Override
    public void onLoadingStarted(String imageUri, View view) {

    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        // The postponed enter transition starts all the same, so the screen does not stay frozen.
        if (fragment.mScheduleStartPostponedTransition && fragment.getActivity() != null) {
            fragment.getActivity().startPostponedEnterTransition();
            fragment.mScheduleStartPostponedTransition = false;
        }
    }

    /**
     * On success the activity also gets the exit transition names for this position, and the
     * photo's zoom is set to 1 whatever the flag.
     */
    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // A fragment detached before its image loaded has no activity left to start it for.
        if (fragment.mScheduleStartPostponedTransition && fragment.getActivity() != null) {
            ((MediaGalleryActivity) fragment.getActivity()).scheduleStartPostponedTransition(fragment.mPhotoView);
            ((MediaGalleryActivity) fragment.getActivity()).setGalleryExitAnimatedViewsTransitionNames(fragment.mFragmentPosition);
            // Cleared after scheduling so a second completion does not schedule the transition
            // again.
            fragment.mScheduleStartPostponedTransition = false;
        }
        ((TouchImageView) view).setZoom(1f);
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {

    }
}
