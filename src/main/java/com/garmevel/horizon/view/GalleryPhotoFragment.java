/*
 * Displays one gallery photo. onCreateView inflates the views and routes root touches through
 * PhotoTouchListener to a GestureDetector whose single tap toggles the toolbar. It also registers
 * PhotoLayoutListener to size the photo after the first layout. The image loads through the shared
 * loader, with PhotoLoadWithTransitionListener when a shared-element transition is due and
 * PhotoLoadListener otherwise. setPhotoViewDimension is the sizing step that both layout listeners
 * call.
 */
package com.garmevel.horizon.view;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.garmevel.horizon.MediaGalleryActivity;
import com.garmevel.horizon.R;
import com.garmevel.horizon.utils.FileUtiles;

import java.io.File;

public class GalleryPhotoFragment extends GalleryFragment {

    TouchImageView mPhotoView;
    ProgressBar mPhotoLoadingProgress;
    GestureDetector gestureDetector;
    RelativeLayout mRootLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gallery_image, container, false);
        // =====INIT VIEWS
        mRootLayout = (RelativeLayout) rootView.findViewById(R.id.media_root_layout);
        mPhotoView = (TouchImageView) rootView.findViewById(R.id.media_image_view);
        mPhotoView.setViewFragment(this);
        mPlayBtn = (ImageButton) rootView.findViewById(R.id.media_play_button);
        // Alpha 0 keeps the play button in the layout but invisible; it still gets a transition
        // name below.
        mPlayBtn.setImageAlpha(0);
        mPhotoLoadingProgress = (ProgressBar) rootView.findViewById(R.id.progress_image_load);
        // =====INIT VIEWS
        gestureDetector = new GestureDetector(getActivity(), new PhotoRootLayoutGestureDetector(this));
        PhotoTouchListener photoTouchListener = new PhotoTouchListener(this);
        mRootLayout.setOnTouchListener(photoTouchListener);
        ViewTreeObserver vto = mRootLayout.getViewTreeObserver();
        PhotoLayoutListener photoLayoutListener = new PhotoLayoutListener(this);
        vto.addOnGlobalLayoutListener(photoLayoutListener);
        // Asks for a fresh layout pass so the global layout listener fires and sizes the photo
        // view.
        mRootLayout.requestLayout();
        // ==== SET IMAGE
        if (shouldPlayTransition()) {
            // In the transition branch no progress bar is shown, and the flag tells
            // PhotoLoadWithTransitionListener to start the postponed transition once the image
            // arrives.
            mPhotoLoadingProgress.setVisibility(View.GONE);
            mScheduleStartPostponedTransition = true;
            mPhotoView.setTransitionName(getString(R.string.photo_animation_name) + mFragmentPosition);
            mPlayBtn.setTransitionName(getString(R.string.media_play_btn_name) + mFragmentPosition);
            // Sets the image straight from the file first, so the view already has content before
            // the loader's callback.
            mPhotoView.setImageURI(Uri.fromFile(new File(getFragmentMediaItem().getMediaStoragePath())));
            mImageLoader.displayImage("file://" + getFragmentMediaItem().getMediaStoragePath(), mPhotoView, FileUtiles.getDisplayImaegOptions(true, false), new PhotoLoadWithTransitionListener(this));
        } else {
            mImageLoader.displayImage("file://" + getFragmentMediaItem().getMediaStoragePath(), mPhotoView, FileUtiles.getDisplayImaegOptions(true, false), new PhotoLoadListener(this));
        }
        return rootView;
    }

    public void toggleToolBarMode() {
        // Flips the toolbar and passes the new visibility, true for shown, to setVisibilityMode.
        if (((MediaGalleryActivity) getActivity()).isToolBarVisible()) {
            ((MediaGalleryActivity) getActivity()).hideToolBar();
            ((MediaGalleryActivity) getActivity()).setVisibilityMode(false);
        } else {
            ((MediaGalleryActivity) getActivity()).showToolBar();
            ((MediaGalleryActivity) getActivity()).setVisibilityMode(true);
        }
    }

    public void setPhotoViewDimension(boolean isMax) {
        RelativeLayout.LayoutParams params;
        // isMax false fits the view inside the root by the item's aspect ratio, width over height;
        // true fills the root and lets FIT_CENTER scale the image.
        if (!isMax) {
            int width = mRootLayout.getWidth();
            // Starts from full width: a 1080 by 1920 root with ratio 1.5 gives height 720, which
            // fits.
            int height = (int) (mRootLayout.getWidth() / getFragmentMediaItem().getMediaAspectRatio());
            // Too tall for the root: ratio 0.4 gives height 2700, over 1920, so height becomes
            // 1920 and width 1920 times 0.4, which is 768.
            if (height > mRootLayout.getHeight()) {
                height = mRootLayout.getHeight();
                width = (int) (height * getFragmentMediaItem().getMediaAspectRatio());
            }
            params = new RelativeLayout.LayoutParams(width, height);
        } else {
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mPhotoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mPhotoView.setLayoutParams(params);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Sizes are read before super runs, while the root still has its pre-change layout, and
        // the listener compares later layouts against them.
        final int oldHeight = mRootLayout.getHeight();
        final int oldWidth = mRootLayout.getWidth();
        final ConfigurationLayoutListener configurationLayoutListener = new ConfigurationLayoutListener(this,oldHeight,oldWidth);
        ViewTreeObserver vto = mRootLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(configurationLayoutListener);
        super.onConfigurationChanged(newConfig);
    }

    public void resetPhotoZoom() {
        mPhotoView.resetZoom();
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
    }

    public void setTransitionNamesToExitPhotoFragmentView(String photoAnimationTransitionName) {
        mPhotoView.setTransitionName(photoAnimationTransitionName);
    }

    @Override
    public void resetFragmentTransionNames() {
        mPhotoView.setTransitionName(null);
        mPlayBtn.setTransitionName(null);
    }


}
