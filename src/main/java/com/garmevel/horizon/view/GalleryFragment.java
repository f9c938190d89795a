/*
 * Shows one gallery page: a media item's thumbnail laid over a video view sized to the item's
 * aspect ratio, with a play button and a custom media controller. setMediaItem stores the item,
 * the activity and the position. onCreate restores them from the arguments when the system
 * re-creates the page. Callbacks from the video view (play, pause, completion, prepared) and
 * single taps on the root layout keep the thumbnail, play button, controller and the activity's
 * toolbar and visibility mode in step. mIsVideoPaused marks a user pause, mResumeVideo marks a
 * pause caused by scrolling, and mSendVideoPlayedEvent allows one play event per visible period.
 * The opening page's shared-element transition names are set in onCreateView and handed to the
 * activity in onResume.
 */
package com.garmevel.horizon.view;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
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

import com.nostra13.universalimageloader.core.ImageLoader;
import com.garmevel.horizon.MediaGalleryActivity;
import com.garmevel.horizon.R;
import com.garmevel.horizon.helpers.GAhelper;
import com.garmevel.horizon.sqlite.MediaItem;
import com.garmevel.horizon.sqlite.SqliteUtils;
import com.garmevel.horizon.utils.FileUtiles;
import com.garmevel.horizon.utils.SystemBarTintManager.SystemBarConfig;
import com.garmevel.horizon.utils.UIUtils;
import com.garmevel.horizon.utils.Utils;

/**
 * Base of the pager pages GalleryVideoFragment and GalleryPhotoFragment; on its own, a page
 * showing a media item's thumbnail over a video view, with a play button and a media
 * controller. setMediaItem must run before onCreateView, which reads the item and activity it
 * stores.
 */
public class GalleryFragment extends Fragment {

	RelativeLayout mRootLayout;
	GestureDetector gestureDetector;

	MediaGalleryActivity mActivityContext;
	ImageView mThumbImageView;
	private MediaItem mFragmentMediaItem;
	CustomVideoView mVideoView;
	CustomMediaController mMediaController;
	protected ImageButton mPlayBtn;
	protected int mFragmentPosition;
	private SeekBar mSeekbar;

	/**
	 * Used only to post the delayed thumbnail hide in hideThumb. Delayed controller hides go
	 * through mediaControllerHandler instead.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Milliseconds before hideThumb sets the thumbnail to GONE.
	 */
	private static final long HIDE_THUMB_DELAY = 100;

	/**
	 * Set from setMenuVisibility. While true, the next onPlay sends one play event and then clears
	 * it.
	 */
	boolean mSendVideoPlayedEvent;
	/**
	 * True only after setVideoToScrollingState paused a playing video, so resumeVideo knows to
	 * restart it.
	 */
	boolean mResumeVideo = false;
	/**
	 * Set by the onPause callback. It is cleared on play, on completion and by
	 * hideVideoViewAndShowThumb.
	 */
	boolean mIsVideoPaused = false;
	/**
	 * Set in onCreateView for the opening page and consumed once in onResume.
	 */
	protected boolean mScheduleStartPostponedTransition = false;
	protected boolean mIsFragmentVisible = false;

	protected final ImageLoader mImageLoader = ImageLoader.getInstance();

	/**
	 * Auto-hide timeout in milliseconds for showMediaControllerForSortTime. The next constant is
	 * the delay before hiding the controller when a paused video resumes in visibility mode.
	 */
	private final int MEDIA_CONTROLLER_HIDE_TIMEOUT = 2000;
	private final int MEDIA_CONTROLLER_HIDE_SORT_TIMEOUT = 500;

	private String Tag = "measures";
	private SystemBarConfig config;

	public GalleryFragment() {

	}

	/**
	 * Called by the pager adapter right after construction. It builds the controller bound to this
	 * fragment, so call it once per instance. The item's id and the position are kept in the
	 * arguments, so a page the system re-creates finds them again in onCreate.
	 */
	public void setMediaItem(MediaItem item, MediaGalleryActivity activityContext,
			int position) {

		mFragmentMediaItem = item;
		mActivityContext = activityContext;
		mMediaController = new CustomMediaController(mActivityContext);
		mMediaController.setAttachedFragment(GalleryFragment.this);
		config = new SystemBarConfig(activityContext, true, true);
		this.mFragmentPosition = position;
		// Only the first call writes arguments. A repeated call on the same instance keeps the
		// stored id and position.
		if (getArguments() == null) {
			Bundle args = new Bundle();
			args.putLong("mediaItemId", item.getId());
			args.putInt("position", position);
			setArguments(args);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After the system re-creates the fragment, only the arguments survive, so the item is
		// reloaded from the database by its stored id and the activity comes from getActivity.
		if (mFragmentMediaItem == null) {
			setMediaItem(SqliteUtils.getDaoSession().getMediaItemDao().load(getArguments().getLong("mediaItemId")),
					(MediaGalleryActivity) getActivity(), getArguments().getInt("position"));
		}
	}

	protected MediaItem getFragmentMediaItem() {
		return mFragmentMediaItem;
	}

	/**
	 * Only the page the gallery opened on, started from the grid on Lollipop, joins the
	 * shared-element transition.
	 */
	protected boolean shouldPlayTransition() {
		return Utils.isLollipop() && mActivityContext.getInitialPosition() == mFragmentPosition
				&& mActivityContext.isStartedFromGrid();
	}

	/**
	 * Clears the transition names so this page's views no longer match a transition.
	 */
	public void resetFragmentTransionNames() {
		setTransitionNamesToFragmentView(null, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.fragment_gallery_pager,
				container, false);
		mRootLayout = (RelativeLayout) view
				.findViewById(R.id.fragment_rootview);

		// Taps anywhere on the root layout go through the detector. onDown returns true so the
		// detector keeps receiving the gesture and can report single taps.
		gestureDetector = new GestureDetector(mActivityContext,
				new MyGestureDetector());
		mRootLayout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});

		// Getting video view instance from layout
		mVideoView = (CustomVideoView) view
				.findViewById(R.id.activity_movie_player_vv_main);
		mVideoView.setAttachedActivity(mActivityContext);

		// Adding media controller to the video view
		mVideoView.requestFocus();
		// The controller was built in setMediaItem and bound to this fragment there.
		mVideoView.setMediaController(mMediaController);

		// Setting video path to video view
		mVideoView.setVideoPath(mFragmentMediaItem.getMediaStoragePath());

		// The video view starts hidden behind the thumbnail. onPlay makes it visible.
		mVideoView.setVisibility(View.INVISIBLE);

		mPlayBtn = (ImageButton) view.findViewById(R.id.fragment_play_icon);

		mThumbImageView = (ImageView) view
				.findViewById(R.id.fragment_thumb_imageview);

		// Clicking only starts playback. The play listener's onPlay then reveals the video and
		// hides the thumbnail.
		mPlayBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mVideoView.start();
				hidePlayButtonWithFadeAnim();
			}
		});

		mVideoView.setPlayPauseListener(new CustomVideoView.PlayPauseListener() {

			// On a fresh start, the controller is hidden and the toolbar goes away shortly. On a
			// resume from a user pause in visibility mode, the controller's auto-hide is turned
			// off, it is hidden after 500 ms, and the toolbar shows briefly. Outside visibility
			// mode, both are hidden at once. In every case the video is shown, the thumbnail is
			// hidden after 100 ms, and both state flags are cleared.
			public void onPlay() {
				if (!isVideoPaused()) {
					mMediaController.setVisibility(View.INVISIBLE);
					mActivityContext.hideToolBarWithVerySortDelay();
				} else {
					if (mActivityContext.isInVisibilityMode()) {
						mMediaController.setAutoHide(false);

						mediaControllerHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								hideMediaController();
							}
						}, MEDIA_CONTROLLER_HIDE_SORT_TIMEOUT);
						mActivityContext.showToolBarForVerySortTime();
					} else {
						hideMediaController();
						mActivityContext.hideToolBar();
					}
				}
				if (mVideoView.getVisibility() != View.VISIBLE) {
					mVideoView.setVisibility(View.VISIBLE);
				}
				hideThumb();
				mIsVideoPaused = mResumeVideo = false;
				if (mSendVideoPlayedEvent) {
					GAhelper.sendPlayVideoEvent(mActivityContext.getAppTracker());
					mSendVideoPlayedEvent = false;
				}
			}

			@Override
			public void onPause() {
				// The toolbar and an untimed controller appear only in visibility mode. The pause
				// flag is set either way, so the next onPlay and the next tap take their paused
				// branches.
				if (mActivityContext.isInVisibilityMode()) {
					mActivityContext.showToolBar();
					showMediaControllerForLongTime();
				}
				mIsVideoPaused = true;
			}
		});

		mVideoView
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// Returns the page to its thumbnail-and-play-button state. Clearing both
						// flags makes the next tap take the stopped branch.
						showImageThumb();
						showPlayButtonWithFadeAnim();
						mIsVideoPaused = mResumeVideo = false;
						if (mActivityContext.isInVisibilityMode())
							mActivityContext.showToolBar();
					}
				});

		mVideoView
				.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						// The controller's seek bar is recoloured here, once the media is
						// prepared.
						mMediaController.setVisibility(View.VISIBLE);
						setupCustomSeekBar();
					}
				});

		mRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						// The listener removes itself on the first layout pass, so sizing runs
						// once with the measured root size.
						mRootLayout
								.getViewTreeObserver()
								.removeOnGlobalLayoutListener(this);
						setVideoAndThumbDimensions(mRootLayout.getWidth(),
								mRootLayout.getHeight());
					}

				});

		showImageThumb();
		  // On Lollipop, the page the gallery opened on (when started from the grid) gets
		  // transition names suffixed with its position; for example, position 3 appends "3" to
		  // each name string. Its thumbnail is set synchronously with setImageURI. All other cases
		  // load the thumbnail through ImageLoader.
		  if (mActivityContext.getInitialPosition() == mFragmentPosition) {
             if (Utils.isLollipop() && mActivityContext.isStartedFromGrid()) {
                 mScheduleStartPostponedTransition = true;

                 mThumbImageView.setTransitionName(getString(R.string.string_transition_image) + mFragmentPosition);
                 mPlayBtn.setTransitionName(getString(R.string.string_transition_playbtn) + mFragmentPosition);
                 mThumbImageView.setImageURI(Uri.parse(FileUtiles.getThumbPath(mFragmentMediaItem.getMediaThumb(), mActivityContext)));
                 showPlayButton();

             } else {
                 showPlayButton();
                 mImageLoader.displayImage(FileUtiles.getThumbPath(mFragmentMediaItem.getMediaThumb(), mActivityContext),
                         mThumbImageView, FileUtiles.getDisplayImaegOptions(true, false));
             }

         } else {
             showPlayButton();
             mImageLoader.displayImage(FileUtiles.getThumbPath(mFragmentMediaItem.getMediaThumb(), mActivityContext),
                     mThumbImageView, FileUtiles.getDisplayImaegOptions(true, false));
         }
		
        return view;
	}
    public void showMediaControllerForLongTime() {

		// Drops any delayed hide posted by onPlay so it cannot close the controller just shown.
		// With auto-hide off and a zero timeout, the controller stays up until it is hidden
		// explicitly.
		mediaControllerHandler.removeCallbacksAndMessages(null);

		mMediaController.setVisibility(View.VISIBLE);
		mMediaController.setAutoHide(false);
		mMediaController.show(0);
	}
	void setupCustomSeekBar () {
		// The seek bar is found by the platform's own id name inside the controller. Its track and
		// thumb are then tinted with the primary colour.
		int resId = getResources().getIdentifier("mediacontroller_progress","id", "android");
		mSeekbar = (SeekBar) mMediaController.findViewById(resId);
		mSeekbar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.primary), android.graphics.PorterDuff.Mode.SRC_IN);
		mSeekbar.getThumb().setColorFilter(getResources().getColor(R.color.primary), android.graphics.PorterDuff.Mode.SRC_IN);
	}


	/**
	 * Does nothing before onCreateView has created the video view. Otherwise it removes the video
	 * and controller from layout (GONE) and restores the thumbnail and play button.
	 */
	public void hideVideoViewAndShowThumb() {
		if (mVideoView != null) {
			showImageThumb();
			showPlayButton();
			mMediaController.setVisibility(View.GONE);
			mVideoView.setVisibility(View.GONE);
			mResumeVideo = mIsVideoPaused = false;
		}
	}

	/**
	 * A playing video is paused and flagged for resumeVideo as a scroll pause, not a user pause,
	 * and then covered by the thumbnail. A user-paused video is only covered. The controller is
	 * hidden in both cases.
	 */
	public void setVideoToScrollingState() {

		if (mVideoView != null) {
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

	void showImageThumb() {
		mThumbImageView.setVisibility(View.VISIBLE);
	}

	public void showPlayButton() {
		// Clears any running fade so the button is shown at full opacity at once.
		mPlayBtn.clearAnimation();
		mPlayBtn.setAlpha(1);
		mPlayBtn.setEnabled(true);
		mPlayBtn.setVisibility(View.VISIBLE);
	}

	public void showPlayButtonWithFadeAnim() {
		UIUtils.fadeInView(mPlayBtn);
	}

	void hidePlayButtonWithFadeAnim() {
		UIUtils.fadeOutView(mPlayBtn);
	}

	public void showMediaControllerForSortTime() {

		// Cancels pending delayed hides, as in showMediaControllerForLongTime, then shows the
		// controller with auto-hide for 2000 ms.
		mediaControllerHandler.removeCallbacksAndMessages(null);

		mMediaController.setVisibility(View.VISIBLE);
		mMediaController.setAutoHide(true);
		mMediaController.show(MEDIA_CONTROLLER_HIDE_TIMEOUT);
	}

	/**
	 * A scroll-paused video restarts, and its onPlay hides the thumbnail. A user-paused video
	 * stays paused but its thumbnail is hidden to show the paused frame. When neither flag is set,
	 * nothing happens.
	 */
	public void resumeVideo() {
		if (mResumeVideo) {
			mVideoView.start();
			mResumeVideo = false;
		} else if (mIsVideoPaused) {
			hideThumb();
		}
	}

    void hideThumb() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mThumbImageView.setVisibility(View.GONE);
            }
        }, HIDE_THUMB_DELAY);
    }
	public boolean isVideoPlaying() {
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
		// Counts as visible only when the controller reports showing and its view is also VISIBLE.
		return (mMediaController.isShowing() && mMediaController
				.getVisibility() == View.VISIBLE);
	}

	public void pauseVideo() {
		mVideoView.pause();
	}

	/**
	 * Fits the item's width-to-height ratio inside the root and centres it, applying the same
	 * params to thumbnail and video. For example, a 1080x1920 root with ratio 1.78 gives height
	 * 606, which fits, so the size is 1080x606. A 1920x1080 root with ratio 1.0 gives height 1920,
	 * which is too tall, so the size becomes 1080x1080.
	 */
	public void setVideoAndThumbDimensions(int rootWidth, int rootHeight) {

		float ratio = mFragmentMediaItem.getMediaAspectRatio().floatValue();
		int h = 0;
		int w = 0;

		h = (int) (rootWidth / ratio);
		if (h > rootHeight) {
			w = (int) (rootHeight * ratio);
			h = rootHeight;
		} else {
			w = rootWidth;
		}
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w,
				h);
		layoutParams.gravity = Gravity.CENTER;
		mThumbImageView.setLayoutParams(layoutParams);
		mVideoView.setLayoutParams(layoutParams);

	}

	/**
	 * The pager marks its current page with true, which both enables the play event and records
	 * visibility.
	 */
	@Override
	public void setMenuVisibility(boolean menuVisible) {
		this.mSendVideoPlayedEvent = menuVisible;
		this.mIsFragmentVisible = menuVisible;
		super.setMenuVisibility(menuVisible);
	}

	public void setTransitionNamesToFragmentView(
			String primaryTransitionName, String secondaryTransitionName) {

		mThumbImageView.setTransitionName(primaryTransitionName);
		mPlayBtn.setTransitionName(secondaryTransitionName);
	}

    @Override
    public void onResume() {

        // Hands the thumbnail and both transition names to the activity once, then clears the flag
        // so later resumes do not restart the transition.
        if (mScheduleStartPostponedTransition) {
            mActivityContext.scheduleStartPostponedTransition(mThumbImageView);
            mActivityContext.setAnimatedPlayBtnTransionName(mPlayBtn.getTransitionName());
            mActivityContext.setAnimatedThumbTransitionName(mThumbImageView.getTransitionName());
            mScheduleStartPostponedTransition = false;
        }

        super.onResume();
    }

	/**
	 * Carries the delayed controller hide posted by onPlay. Both show methods clear every pending
	 * message on it.
	 */
	final Handler mediaControllerHandler = new Handler();

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			toggleMediaControllerAndToolBarMode();
			return true;
		}

		private void toggleMediaControllerAndToolBarMode() {

			// While playing, a tap toggles the toolbar and a 2000 ms controller together. When
			// stopped, with neither playing nor paused, a tap toggles only the toolbar. While
			// paused, a tap toggles the toolbar and an untimed controller. Visibility mode is set
			// to true whenever things are shown and false whenever they are hidden.
			if (isVideoPlaying()) {
				if (mActivityContext.isToolBarVisible()) {
					mActivityContext.hideToolBar();
					hideMediaController();
					mActivityContext.setVisibilityMode(false);
				} else {
					showMediaControllerForSortTime();
					mActivityContext.showToolBarForSortTime();
					mActivityContext.setVisibilityMode(true);
				}

			} else if (!isVideoPaused()) {
				if (mActivityContext.isToolBarVisible()) {
					mActivityContext.hideToolBar();
					mActivityContext.setVisibilityMode(false);
				} else {
					mActivityContext.showToolBar();
					mActivityContext.setVisibilityMode(true);
				}
			} else {
				if (mActivityContext.isToolBarVisible()) {
					mActivityContext.hideToolBar();
					hideMediaController();
					mActivityContext.setVisibilityMode(false);
				} else {
					mActivityContext.showToolBar();
					showMediaControllerForLongTime();
					mActivityContext.setVisibilityMode(true);
				}
			}
		}

	}
}
