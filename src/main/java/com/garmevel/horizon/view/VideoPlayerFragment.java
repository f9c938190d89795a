/*
 * Plays one gallery video inside a fragment, showing a still image and a fullscreen play button
 * until playback starts and again when it ends. G0 builds the views and wires the listeners. Taps
 * go through a GestureDetector to GestureListener, and play and pause events from CustomVideoView
 * drive the controller, the image and the system bars on the MediaGalleryActivity obtained from
 * q(). Completion restores the still image and may show an interstitial ad. The paused and
 * resumePending flags are shared by these callbacks and by public methods such as suspendPlayback,
 * resumeIfPending and resetState. Video sizing waits for rootLayout's first global layout, and
 * runs again after a configuration change.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.garmevel.horizon.MediaGalleryActivity;
import com.garmevel.horizon.R;

import app.billing.AppPrefs;
import app.billing.InterstitialAdManager;
import app.util.DisplayOptionsFactory;
import app.util.SecurityUtils;
import app.util.UiUtils;

import gallery.MediaFragment;

public class VideoPlayerFragment extends MediaFragment {

    public RelativeLayout rootLayout;
    public GestureDetector gestureDetector;
    public CustomVideoView videoView;
    public CustomMediaController mediaController;
    public SeekBar seekBar;
    public ImageView imageView;
    /**
     * Used only for the delayed image hide, so the removeCallbacksAndMessages calls on uiHandler
     * never cancel it.
     */
    public final Handler hideHandler = new Handler();
    /**
     * Set when suspendPlayback pauses a playing video, so that resumeIfPending restarts it;
     * onPlay, completion and resetState clear it.
     */
    public boolean resumePending = false;

    public boolean isVideoPlaying(){
        return videoView != null && videoView.isPlaying();

    }

    public void pauseVideo(){
        videoView.pause();
    }
    /**
     * Restarts playback only if suspendPlayback interrupted it; otherwise, if the user had paused,
     * it schedules hiding the still image that suspendPlayback showed over the paused video.
     */
    public void resumeIfPending(){
        if(resumePending) {
            videoView.start();
            resumePending = false;
            return;
        }
        if(paused) {
            hideImageDelayed();
        }
    }

    public void setTransitionNames(String imageName, String buttonName){
        imageView.setTransitionName(imageName);
        fullscreenButton.setTransitionName(buttonName);
    }
    /**
     * Fits the video to rootLayout while keeping the item's aspect ratio: full width first, then
     * limited by height if the result is too tall. For a 1080x1920 root and ratio 1.777 the height
     * is 607, giving 1080x607; for a 1920x1080 root and ratio 0.5625 the height 3413 exceeds 1080,
     * so the size becomes 607x1080. The image and the video get the same centered params so the
     * still image covers the same area.
     */
    public void resizeVideo() {
        int videoWidth = rootLayout.getWidth();
        int videoHeight = (int)(rootLayout.getWidth() / getMediaItem().getAspectRatio());
        if(videoHeight > rootLayout.getHeight()){
            videoHeight = rootLayout.getHeight();
            videoWidth = (int) (videoHeight * getMediaItem().getAspectRatio());
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                videoWidth, videoHeight);
        params.gravity = Gravity.CENTER;
        imageView.setLayoutParams(params);
        videoView.setLayoutParams(params);
    }

    // Pauses playback and remembers to resume it later
    public void suspendPlayback() {
        if (videoView == null) {
            return;
        }
        if (videoView.isPlaying()) {
            videoView.pause();
            // Marked as a pending resume rather than a user pause, so resumeIfPending calls start
            // instead of only hiding the image.
            paused = false;
            resumePending = true;
            showImage();
        } else if (isPaused()) {
            showImage();
        }
        hideControls();
    }

    /**
     * Controller timeout for showControlsAutoHide, in milliseconds; PAUSE_DELAY_MS is the wait
     * before hiding controls when a paused video resumes in immersive mode.
     */
    public final int AUTO_HIDE_DELAY_MS = 2000;
    public final int PAUSE_DELAY_MS = 500;
    public final Handler uiHandler = new Handler();

    /**
     * True from a CustomVideoView pause until the next play, completion or resetState; onPlay
     * reads it to tell a resume from a first start.
     */
    public boolean paused = false;


    /**
     * The video view stays INVISIBLE until its first onPlay, so the still image covers it while
     * the video loads.
     */
    @Override
    public View G0(LayoutInflater inflater,
                   ViewGroup container,
                   Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video_player, container, false);
        rootLayout = rootView.findViewById(R.id.root_layout);
        gestureDetector = new GestureDetector(q(), new GestureListener());
        // Every touch on the root goes to the detector, and its return value decides whether the
        // rest of the gesture is delivered.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        mediaController = new CustomMediaController(q());
        mediaController.setAttachedFragment(this);
        videoView = rootView.findViewById(R.id.video_view);
        videoView.setAttachedActivity(q());

        videoView.requestFocus();
        videoView.setMediaController(mediaController);
        videoView.setVideoPath(getMediaItem().getVideoPath());
        videoView.setVisibility(View.INVISIBLE);


        fullscreenButton = rootView.findViewById(R.id.mc_fullscreen_button);
        imageView = rootView.findViewById(R.id.video_imageview);

        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starting playback triggers onPlay, which reveals the video view and hides the
                // image; only the button fade happens here.
                videoView.start();
                fadeOutButton();
            }
        });


        // Whenever video started playing, we need to detect is it playing because "play" was clicked or because was paused previously
        // Whenever video started/stopped show/hide top bar with name
        videoView.setPlayPauseListener(new CustomVideoView.PlayPauseListener() {
            @Override
            public void onPause() {

                // In immersive mode a pause brings back the bars and keeps the controller up
                // without auto-hide, so the play control stays reachable.
                if( ((MediaGalleryActivity) q()).isImmersive()){
                    ((MediaGalleryActivity) q()).showSystemBars();
                    showControlsPersistent();
                }
                paused = true;
            }

            @Override
            public void onPlay() {

                // isPaused is read before paused is cleared at the end of this method, so a first
                // start and a resume take different branches.
                if(!isPaused()) {
                    mediaController.setVisibility(View.INVISIBLE);
                    ((MediaGalleryActivity) q()).enterImmersive();
                }
                else {
                    if( ((MediaGalleryActivity) q()).isImmersive()){
                        // Auto-hide is turned off so the controller does not time out on its own;
                        // the posted hideControls removes it after PAUSE_DELAY_MS, unless a
                        // showControls call clears uiHandler first.
                        mediaController.setAutoHide(false);
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideControls();
                            }
                        }, PAUSE_DELAY_MS);

                       ((MediaGalleryActivity) q()).hideSystemBarsDelayed();

                    }
                    else {
                        hideControls();
                        ((MediaGalleryActivity) q()).hideSystemBars();
                    }
                }
                if(videoView.getVisibility() != View.VISIBLE)
                    videoView.setVisibility(View.VISIBLE);
                // The image is hidden 100 ms after the video view is made visible, so the still
                // image stays over it for that moment.
                hideImageDelayed();

                resumePending = false;
                paused = false;

            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Every step below uses q(), so nothing runs when it returns null.
                if(q() != null) {
                    showImage();
                    fadeInButton();
                    resumePending = false;

                    paused = false;
                    if (((MediaGalleryActivity) q()).isImmersive())
                        ((MediaGalleryActivity) q()).showSystemBars();

                    // An interstitial is shown only when AppPrefs.countVideoPlayed returns true
                    // and the ad manager exists and has loaded.
                    if(AppPrefs.countVideoPlayed(q())) {
                        InterstitialAdManager iadManager  = ((MediaGalleryActivity) q()).getInterstitialAdManager();

                        if (iadManager != null && iadManager.isLoaded())
                            iadManager.show();
                    }
                }
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
               // tintSeekBar runs here, after setMediaController, because it looks up the seek bar
               // among the controller's views.
               mediaController.setVisibility(View.VISIBLE);

                // Applay tint to seekBar
                tintSeekBar();
            }
        });

        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed on the first callback so resizing runs once, when rootLayout has its
                // laid-out size; before layout its width and height are 0.
                rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                resizeVideo();
            }
        });


        showImage();
        if(isTransitionTarget()){
            // X0 consumes this flag and hands the image view to the activity's postponed
            // transition.
            transitionPending = true;

            // Appending position gives each item's views distinct transition names.
            imageView.setTransitionName(Z(R.string.transition_photo) + position);
            fullscreenButton.setTransitionName(Z(R.string.transition_button) + position);

            // Shared element transition: set the image directly
            imageView.setImageURI(Uri.parse(DisplayOptionsFactory.getImageUri(getMediaItem().getImagePath(), q())));

            // The image is set synchronously above instead of through imageLoader, and the early
            // return below skips the asynchronous load.
            showFullscreenButton();

            return rootView;
        }
        showFullscreenButton();

        imageLoader.displayImage( DisplayOptionsFactory.getImageUri(getMediaItem().getImagePath(), q()),
                imageView, DisplayOptionsFactory.create(true, false));

        return rootView;
    }
    @Override
    public void P1(boolean fragmentManagerWasSaved){
        // Stores the flag in restored before the superclass handles it.
        restored = fragmentManagerWasSaved;
        super.P1(fragmentManagerWasSaved);
    }

    public final void tintSeekBar(){
            // getIdentifier finds the framework controller's progress bar by its name in the
            // android package; the track and the thumb both get the same SRC_IN color filter.
            int seekBarId = S().getIdentifier("mediacontroller_progress", "id", "android");

            seekBar = ((SeekBar) mediaController.findViewById(seekBarId));
            seekBar.getProgressDrawable()
                    .setColorFilter(S().getColor(R.color.purple_500),
                            PorterDuff.Mode.SRC_IN);
            seekBar.getThumb()
                    .setColorFilter(S().getColor(R.color.purple_500),
                            PorterDuff.Mode.SRC_IN);

    }



    public final void showImage(){
        imageView.setVisibility(View.VISIBLE);


    }

    public void showControlsPersistent(){
        // Clearing uiHandler cancels a pending hideControls from onPlay that would otherwise hide
        // the controller right after it is shown.
        uiHandler.removeCallbacksAndMessages(null);
        mediaController.setVisibility(View.VISIBLE);
        mediaController.setAutoHide(false);
        mediaController.show(0);
    }
    public void showControlsAutoHide(){

        uiHandler.removeCallbacksAndMessages(null);
        mediaController.setVisibility(View.VISIBLE);
        mediaController.setAutoHide(true);

        mediaController.show(AUTO_HIDE_DELAY_MS);
    }

    public void showFullscreenButton(){
        fullscreenButton.clearAnimation();
        fullscreenButton.setAlpha(1f);
        fullscreenButton.setEnabled(true);
        fullscreenButton.setVisibility(View.VISIBLE);
    }

    public void fadeInButton(){
        UiUtils.fadeInLong(fullscreenButton);
    }
    @Override
    public void X0() {
        // The handoff runs once: transitionPending is cleared after the activity receives the
        // image view and position, and only when SecurityUtils.isAlwaysAllowed() returns true.
        if (transitionPending && SecurityUtils.isAlwaysAllowed()){
            ((MediaGalleryActivity) q()).scheduleStartPostponedTransition(imageView);
            ((MediaGalleryActivity) q()).setTransitionPosition(position);
            transitionPending = false;
        }
        super.X0();
    }
    @Override
    public void clearSharedElements(){
        // Null names take both views out of shared-element matching.
        imageView.setTransitionName(null);
        fullscreenButton.setTransitionName(null);
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        final int oldHeight = rootLayout.getHeight();
        final int oldWidth = rootLayout.getWidth();
        ViewTreeObserver vto = rootLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The listener stays registered until a layout in which both the height and the
                // width differ from their values before the change; then it removes itself and
                // refits the video.
                if (rootLayout.getHeight() != oldHeight && rootLayout.getWidth() != oldWidth) {
                    rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    resizeVideo();
                }
            }

        });

        super.onConfigurationChanged(newConfig);
    }

    public boolean isControlsVisible(){
        // Checks visibility too, because onPlay can set the controller INVISIBLE without calling
        // hide().
        return mediaController.isShowing() && mediaController.getVisibility() == View.VISIBLE;
    }

   public class GestureListener extends GestureDetector.SimpleOnGestureListener {

       /**
        * Handles three states. Playing toggles the bars together with auto-hiding controls, paused
        * toggles them with persistent controls, and neither (before the first play or after
        * completion) toggles only the bars. Each branch records the new bar state with
        * setSystemBarsVisible.
        */
       public final void handleTap() {

           if (isVideoPlaying()) {
               if (((MediaGalleryActivity) q()).areSystemBarsVisible()) {
                   ((MediaGalleryActivity) q()).hideSystemBars();
                   hideControls();
                   ((MediaGalleryActivity) q()).setSystemBarsVisible(false);

               } else {

                   showControlsAutoHide();

                   ((MediaGalleryActivity) q()).showSystemBarsAutoHide();
                   ((MediaGalleryActivity) q()).setSystemBarsVisible(true);
               }
           } else if (!isPaused()) {
               if (((MediaGalleryActivity) q()).areSystemBarsVisible()) {
                   ((MediaGalleryActivity) q()).hideSystemBars();
                   ((MediaGalleryActivity) q()).setSystemBarsVisible(false);
               } else {
                   ((MediaGalleryActivity) q()).showSystemBars();
                   ((MediaGalleryActivity) q()).setSystemBarsVisible(true);
               }
           } else { // paused
               if (((MediaGalleryActivity) q()).areSystemBarsVisible()) {
                   ((MediaGalleryActivity) q()).hideSystemBars();
                   hideControls();
                   ((MediaGalleryActivity) q()).setSystemBarsVisible(false);
               } else {
                   ((MediaGalleryActivity) q()).showSystemBars();
                   showControlsPersistent();
                   ((MediaGalleryActivity) q()).setSystemBarsVisible(true);

               }

           }
       }

       @Override
       public boolean onSingleTapUp(MotionEvent e) {
           handleTap();
           return true;
       }

       @Override
       public boolean onDown(MotionEvent event) {
           return true; // Required for gesture detection
       }
   }


    public void hideControls() {
        // Sets auto-hide back to true, undoing showControlsPersistent and the resume branch of
        // onPlay, before hiding.
        mediaController.setAutoHide(true);
        mediaController.hide();
    }

   public final void fadeOutButton(){
       UiUtils.fadeOutLong(fullscreenButton);
   }
    public final void hideImageDelayed(){
        hideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                imageView.setVisibility(View.GONE);
            }
        }, 100);
    }
    public void resetState(){
        // Does nothing until G0 has assigned the views; otherwise it restores the pre-play look:
        // image and button shown, controller and video GONE, and both flags cleared.
        if(videoView != null) {
            showImage();

            showFullscreenButton();

            mediaController.setVisibility(View.GONE);
            videoView.setVisibility(View.GONE);
            paused = false;
            resumePending = false;
        }
    }


   public boolean isPaused() {
       return paused;
   }
}
