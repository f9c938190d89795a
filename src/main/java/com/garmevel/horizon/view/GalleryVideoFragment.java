/*
 * Shows one gallery video: a thumbnail and play button stay up until playback starts, and the
 * video view, media controller and the host activity's toolbar are then kept in step with play,
 * pause, completion and taps. onCreateView wires the views, the gesture detector and the player
 * callbacks. Those callbacks keep two flags, mIsVideoPaused and mResumeVideo, which the tap
 * handler, setVideoToScrollingState, resumeVideo and hideVideoViewAndShowThumb read and reset. The
 * video and thumb are sized to the root layout's aspect-fit box after the first layout pass and
 * again after a configuration change. Every activity access casts to MediaGalleryActivity, so the
 * fragment must be hosted by one.
 */
package com.garmevel.horizon.view;

import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.google.android.gms.ads.InterstitialAd;
import com.garmevel.horizon.MediaGalleryActivity;
import com.garmevel.horizon.R;
import com.garmevel.horizon.helpers.GAhelper;
import com.garmevel.horizon.helpers.SettingsHelper;
import com.garmevel.horizon.utils.FileUtiles;
import com.garmevel.horizon.utils.UIUtils;

public class GalleryVideoFragment extends GalleryFragment {

    /**
     * Receives every touch on the root layout and turns single taps into toolbar and controller
     * toggles through VideoRootLayoutGestureDetector.
     */
    GestureDetector gestureDetector;

    RelativeLayout mRootLayout;

    private SeekBar mSeekbar;

    protected ImageView mThumbImageView;

    protected CustomVideoView mVideoView;

    private final Handler mHandler = new Handler();

    /**
     * Milliseconds hideThumb waits before removing the thumb.
     */
    private final static long HIDE_THUMB_DELAY = 100;

    /**
     * Set only by setVideoToScrollingState; resumeVideo uses it and clears it, and onPlay,
     * completion and hideVideoViewAndShowThumb also clear it.
     */
    boolean mResumeVideo = false; // whether the video was playing before scrolling away and should be resumed

    CustomMediaController mMediaController;

    /**
     * True from the player's onPause callback until the next onPlay, completion or reset, and read
     * by the tap handler to tell a user pause from the idle state.
     */
    boolean mIsVideoPaused = false;

    /**
     * Timeout in milliseconds passed to the controller's show() when a tap during playback reveals
     * it briefly.
     */
    private final int MEDIA_CONTROLLER_HIDE_TIMEOUT = 2000;

    /**
     * Delay in milliseconds before the controller is hidden again when playback resumes from a
     * pause in visibility mode.
     */
    private final int MEDIA_CONTROLLER_HIDE_SORT_TIMEOUT = 500;

    /**
     * Kept apart from mHandler so that both showMediaController methods can drop every pending
     * delayed hide with removeCallbacksAndMessages(null) without cancelling a pending thumb hide.
     */
    final Handler mediaControllerHandler = new Handler();

    /**
     * Armed by setMenuVisibility and cleared by onPlay, so at most one play event is sent each
     * time the fragment is made visible.
     */
    boolean mSendVideoPlayedEvent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // initialize main layout
        View layout = inflater.inflate(R.layout.gallery_video_fragment_view, container, false);
        // The root must be a RelativeLayout; the cast fails otherwise.
        mRootLayout = (RelativeLayout) layout.findViewById(R.id.video_fragment_layout);

        // Gesture detection
        gestureDetector = new GestureDetector(getActivity(), new VideoRootLayoutGestureDetector(this));

        // The detector's result is returned, and because onDown always returns true the detector
        // keeps getting the rest of the gesture and can report the tap.
        mRootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        // main video view, media controller and thumb
        mMediaController = new CustomMediaController(getActivity());
        // Gives the controller a reference back to this fragment.
        mMediaController.setAttachedFragment(this);

        mVideoView = (CustomVideoView) layout.findViewById(R.id.gallery_videoView);

        mVideoView.setAttachedActivity(getActivity());

        mVideoView.requestFocus();
        mVideoView.setMediaController(mMediaController);
        // The video loads from the media item's storage path.
        mVideoView.setVideoPath(getFragmentMediaItem().getMediaStoragePath());
        // Stays hidden under the thumb until onPlay first makes it visible.
        mVideoView.setVisibility(View.INVISIBLE);

        mPlayBtn = (ImageButton) layout.findViewById(R.id.gallery_video_play_btn);
        mThumbImageView = (ImageView) layout.findViewById(R.id.gallery_video_thumb);

        mPlayBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The player's onPlay callback then hides the thumb and updates the flags.
                mVideoView.start();
                hidePlayButtonWithFadeAnim();
            }

        });

        // setup Video Player listeners
        mVideoView.setPlayPauseListener(new CustomVideoView.PlayPauseListener() {
            @Override
            public void onPlay() {
                // Not paused means a start from idle (first play, after completion or after
                // scrolling), so the controller and toolbar get out of the way; otherwise this
                // resumes a user pause.
                if (!isVideoPaused()) {
                    mMediaController.setVisibility(View.INVISIBLE);
                    ((MediaGalleryActivity) getActivity()).hideToolBarWithVerySortDelay();
                } else {
                    //if we were in visibility mode, show for sort seconds toolbar & controller
                    if (((MediaGalleryActivity) getActivity()).isInVisibilityMode()) {
                        // Auto-hide is off while the delayed task is pending; hideMediaController
                        // turns it back on when it finally hides.
                        mMediaController.setAutoHide(false);
                        mediaControllerHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideMediaController();
                            }
                        }, MEDIA_CONTROLLER_HIDE_SORT_TIMEOUT);
                        ((MediaGalleryActivity) getActivity()).showToolBarForVerySortTime();
                    } else {
                        hideMediaController();
                        ((MediaGalleryActivity) getActivity()).hideToolBar();
                    }
                }
                // If onPlay is triggered and VideoView is still not visible, update its state
                if (mVideoView.getVisibility() != View.VISIBLE)
                    mVideoView.setVisibility(View.VISIBLE);
                // Done on every play, so the thumb goes even when the view was already visible.
                hideThumb();
                // A start clears both flags, so the next tap treats the video as playing.
                mResumeVideo = false;
                mIsVideoPaused = false;
                // Consumed on first play so repeat plays in the same visible period send nothing.
                if (mSendVideoPlayedEvent) {
                    // send Video played Analytics event
                    GAhelper.sendPlayVideoEvent(((MediaGalleryActivity) getActivity()).getAppTracker());
                    mSendVideoPlayedEvent = false;
                }
            }

            @Override
            public void onPause() {
                // Only in visibility mode does a pause bring back the toolbar and pin the
                // controller; otherwise the screen stays clear.
                if (((MediaGalleryActivity) getActivity()).isInVisibilityMode()) {
                    ((MediaGalleryActivity) getActivity()).showToolBar();
                    showMediaControllerForLongTime();
                }
                mIsVideoPaused = true;
            }

        });
        // setup Video Completion listener handler
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion can arrive when no activity is attached, and the casts below would
                // then fail.
                if (getActivity() != null) {
                    showImageThumb();
                    showPlayButtonWithFadeAnim();
                    // Both flags false puts the page in the idle state, where a tap toggles only
                    // the toolbar.
                    mResumeVideo = false;
                    mIsVideoPaused = false;
                    if (((MediaGalleryActivity) getActivity()).isInVisibilityMode()) {
                        ((MediaGalleryActivity) getActivity()).showToolBar();
                    }
                    // Shown only when the setting allows it and the activity's ad has finished
                    // loading.
                    if (SettingsHelper.shouldShowInterstitialAfterVideoCompletion(getActivity())) {
                        // show the interstitial ad if one is available
                        InterstitialAd interstitialAd = ((MediaGalleryActivity) getActivity()).getInterstitialAd();
                        if (interstitialAd != null && interstitialAd.isLoaded()) {
                            interstitialAd.show();
                        }
                    }
                }
            }
        });

        // Until the video is prepared the controller stays as it was; once prepared it becomes
        // visible and its seek bar is recoloured.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // show our custom seekbar after the video is prepared
                mMediaController.setVisibility(View.VISIBLE);
                // Runs on each prepare, re-tinting the controller's seek bar.
                setupCustomSeekBar();
            }
        });

        // since we don't know root layout dimensions until the layout is done, we have to wait for
        // layout to get set up and only then resize video View keeping the w/h ratio
        mRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Removed on the first pass so sizing runs once here; later size changes are
                // handled by onConfigurationChanged.
                mRootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                setVideoAndThumbDimensions();
            }

        });

        showImageThumb();
        // On the transition path the thumb is set synchronously and both views get names suffixed
        // with the page position, which keeps names unique per page; onResume then schedules the
        // postponed transition. Otherwise the image loader fills the thumb.
        if (shouldPlayTransition()) {
            mScheduleStartPostponedTransition = true;
            // Suffixing the page position gives each page's thumb a unique transition name.
            mThumbImageView.setTransitionName(getString(R.string.gallery_imageview_transition_name) + mFragmentPosition);
            mPlayBtn.setTransitionName(getString(R.string.gallery_playbutton_transition_name) + mFragmentPosition);
            mThumbImageView.setImageURI(Uri.parse(FileUtiles.getThumbPath(getFragmentMediaItem().getMediaThumb(), getActivity())));
            showPlayButton();
        } else {
            // just show play button and image thumb
            showPlayButton();
            // The image loader fills the thumb on this path.
            mImageLoader.displayImage(FileUtiles.getThumbPath(getFragmentMediaItem().getMediaThumb(), getActivity()),
                    mThumbImageView, FileUtiles.getDisplayImaegOptions(true, false));
        }

        return layout;
    }

    /**
     * Reads the fragment's playing and paused state on each tap to pick how the toolbar and
     * controller change, and records the new mode on the activity.
     */
    class VideoRootLayoutGestureDetector extends GestureDetector.SimpleOnGestureListener {

        final GalleryVideoFragment fragment;

        VideoRootLayoutGestureDetector(GalleryVideoFragment fragment) {
            super();
            this.fragment = fragment;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // GestureDetector reports onSingleTapUp only when onDown has claimed the gesture by
            // returning true.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Each single tap is consumed after the toggle.
            toggleMediaControllerAndToolBarMode();
            return true;
        }

        /**
         * Three states: playing (controller shown briefly with auto-hide), idle (toolbar only) and
         * paused (controller pinned with the toolbar). In each, a visible toolbar means hide
         * everything and leave visibility mode.
         */
        private void toggleMediaControllerAndToolBarMode() {
            //change toolbar and media controller visibility mode
            if (fragment.isVideoPlaying()) {

                //if video is playing & toolbar visible => hide toolbar and controller
                //else video is playing and toolbar not visible => show the mediacontroller and toolbar for sort seconds
                if (((MediaGalleryActivity) fragment.getActivity()).isToolBarVisible()) {
                    ((MediaGalleryActivity) fragment.getActivity()).hideToolBar();
                    fragment.hideMediaController();
                    ((MediaGalleryActivity) fragment.getActivity()).setVisibilityMode(false);
                } else {
                    fragment.showMediaControllerForSortTime();
                    ((MediaGalleryActivity) fragment.getActivity()).showToolBarForSortTime();
                    ((MediaGalleryActivity) fragment.getActivity()).setVisibilityMode(true);
                }
            } else if (!fragment.isVideoPaused()) {

                //video is neither playing nor paused => just toggle the toolbar
                if (((MediaGalleryActivity) fragment.getActivity()).isToolBarVisible()) {
                    ((MediaGalleryActivity) fragment.getActivity()).hideToolBar();
                    ((MediaGalleryActivity) fragment.getActivity()).setVisibilityMode(false);
                } else {
                    ((MediaGalleryActivity) fragment.getActivity()).showToolBar();
                    ((MediaGalleryActivity) fragment.getActivity()).setVisibilityMode(true);
                }
            } else {

                // Paused: the toolbar and controller are toggled together, and the controller is
                // shown with no timeout so the user can seek.
                if (((MediaGalleryActivity) fragment.getActivity()).isToolBarVisible()) {
                    ((MediaGalleryActivity) fragment.getActivity()).hideToolBar();
                    fragment.hideMediaController();
                    ((MediaGalleryActivity) fragment.getActivity()).setVisibilityMode(false);
                } else {
                    ((MediaGalleryActivity) fragment.getActivity()).showToolBar();
                    fragment.showMediaControllerForLongTime();
                    ((MediaGalleryActivity) fragment.getActivity()).setVisibilityMode(true);
                }
            }
        }
    }


    /**
     * Cancels pending delayed hides first, so a hide queued by onPlay cannot close the controller
     * just shown; auto-hide is off and show gets a zero timeout.
     */
    public void showMediaControllerForLongTime() {
        mediaControllerHandler.removeCallbacksAndMessages(null);
        mMediaController.setVisibility(View.VISIBLE);
        mMediaController.setAutoHide(false);
        mMediaController.show(0);
    }

    @Override
    public void onResume() {
        // Runs once after a transition was requested in onCreateView, then the flag is cleared so
        // later resumes skip it.
        if (mScheduleStartPostponedTransition) {
            ((MediaGalleryActivity) getActivity()).scheduleStartPostponedTransition(mThumbImageView);
            ((MediaGalleryActivity) getActivity()).setGalleryExitAnimatedViewsTransitionNames(mFragmentPosition);
            mScheduleStartPostponedTransition = false;
        }

        super.onResume();
    }


    // setup Video View and thumb width/height preserving w/h ratio both for portrait and landscape
    protected void setVideoAndThumbDimensions() {
        int newWidth = mRootLayout.getWidth();
        int newHeight = (int) (mRootLayout.getWidth() / getFragmentMediaItem().getMediaAspectRatio().floatValue());

        if (newHeight > mRootLayout.getHeight()) {
            newHeight = mRootLayout.getHeight();
            newWidth = (int) (newHeight * getFragmentMediaItem().getMediaAspectRatio());
        }
        // Both views get the same size, centred in their FrameLayout parent, so the thumb lines up
        // with the video.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(newWidth, newHeight);
        params.gravity = Gravity.CENTER;

        mThumbImageView.setLayoutParams(params);
        mVideoView.setLayoutParams(params);
    }

    final void setupCustomSeekBar() {
        // this is needed for overriding Video Controller's SeekBar design
        int seekbarResId = getResources().getIdentifier("mediacontroller_progress", "id", "android");
        mSeekbar = (SeekBar) mMediaController.findViewById(seekbarResId);
        // change the color of the slider line
        mSeekbar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.custom_red), PorterDuff.Mode.SRC_IN);
        // change the color of the slider knob
        mSeekbar.getThumb().setColorFilter(getResources().getColor(R.color.custom_red), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Returns the page to the idle state with the thumb and play button visible, the video and
     * controller gone and both flags cleared; it does nothing before the video view exists.
     */
    public void hideVideoViewAndShowThumb() {

        if (mVideoView != null) {

            // show play button and image thumb
            showImageThumb();
            showPlayButton();
            mMediaController.setVisibility(View.GONE);
            mVideoView.setVisibility(View.GONE);
            mIsVideoPaused = false;
            mResumeVideo = false;
        }
    }

    /**
     * Playing: pause, count it as a scroll pause (resume later) rather than a user pause, and show
     * the thumb. User-paused: only show the thumb. Idle: just hide the controller.
     */
    public void setVideoToScrollingState() {
        if (mVideoView != null) {
            // pause video & set video state to scrolling, don't allow play and others
            if (mVideoView.isPlaying()) {
                mVideoView.pause();
                mIsVideoPaused = false;
                mResumeVideo = true;
                showImageThumb();
            } else if (isVideoPaused()) {
                showImageThumb();
            }
            hideMediaController();
        }
    }

    final void showImageThumb() {
        mThumbImageView.setVisibility(View.VISIBLE);
    }

    public void showPlayButton() {
        // Cancels any running view animation before restoring full alpha, so a fade in progress
        // does not override the values set here.
        mPlayBtn.clearAnimation();
        mPlayBtn.setAlpha(1.0f);
        mPlayBtn.setEnabled(true);
        mPlayBtn.setVisibility(View.VISIBLE);
    }

    public void showPlayButtonWithFadeAnim() {
        UIUtils.fadeInView(mPlayBtn);
    }

    final void hidePlayButtonWithFadeAnim() {
        UIUtils.fadeOutView(mPlayBtn);
    }

    /**
     * Drops pending delayed hides and shows the controller with auto-hide on, for
     * MEDIA_CONTROLLER_HIDE_TIMEOUT milliseconds.
     */
    public void showMediaControllerForSortTime() {
        mediaControllerHandler.removeCallbacksAndMessages(null);
        mMediaController.setVisibility(View.VISIBLE);
        mMediaController.setAutoHide(true);
        mMediaController.show(MEDIA_CONTROLLER_HIDE_TIMEOUT);
    }

    /**
     * After a scroll pause playback restarts, and onPlay then hides the thumb; after a user pause
     * only the thumb is removed so the paused frame shows; idle does nothing.
     */
    public void resumeVideo() {
        if (mResumeVideo) {
            mVideoView.start();
            mResumeVideo = false;
        } else if (mIsVideoPaused) {
            hideThumb();
        }

    }

    final void hideThumb() {
        // Posted on mHandler, so removeCallbacksAndMessages on mediaControllerHandler never
        // cancels it.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mThumbImageView.setVisibility(View.GONE);
            }
        }, HIDE_THUMB_DELAY);
    }

    public boolean isVideoPlaying() {
        // Returns false before the view exists.
        return mVideoView != null && mVideoView.isPlaying();
    }

    public boolean isVideoPaused() {
        return mIsVideoPaused;
    }

    public void hideMediaController() {
        mMediaController.setAutoHide(true);
        mMediaController.hide();
    }

    public boolean isMediaControllerVisible() {
        // Both checks are needed because visibility is also set directly, apart from show() and
        // hide().
        return mMediaController.isShowing() && mMediaController.getVisibility() == View.VISIBLE;
    }

    public void pauseVideo() {
        mVideoView.pause();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Sizes are read before the new layout so the listener can tell when the root has really
        // changed size.
        final int oldHeight = mRootLayout.getHeight();
        final int oldWidth = mRootLayout.getWidth();

        mRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The listener stays registered until a layout pass where the width or the height
                // differs from its value before the change.
                if (mRootLayout.getHeight() != oldHeight || mRootLayout.getWidth() != oldWidth) {
                    mRootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    setVideoAndThumbDimensions();
                }
            }

        });

        super.onConfigurationChanged(newConfig);
    }


    @Override
    public void setMenuVisibility(boolean menuVisible) {
        // Each time the fragment is made visible, the next onPlay sends one analytics event.
        mSendVideoPlayedEvent = menuVisible;
        mIsFragmentVisible = menuVisible;
        super.setMenuVisibility(menuVisible);
    }

    public void setTransitionNamesToExitVideoFragmentView(String thumbTransitionName, String playButtonTransitionName) {
        // Gives the exit transition the names it expects on this page's thumb and play button.
        mThumbImageView.setTransitionName(thumbTransitionName);
        mPlayBtn.setTransitionName(playButtonTransitionName);
    }

    @Override
    public void resetFragmentTransionNames() {
        mThumbImageView.setTransitionName(null);
        mPlayBtn.setTransitionName(null);
    }

}
