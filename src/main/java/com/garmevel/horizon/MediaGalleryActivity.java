/*
 * Loads the same list as the grid, so the position passed in the intent names the same item, and
 * builds a pager adapter over it. setupPager rebuilds the adapter after each deletion and finishes
 * the screen when the list is empty. The page listener pauses and resets the page being left, and
 * pauses or resumes the current video while dragging. Pages call back into the public methods to
 * run the shared-element enter transition, record their transition names and show or hide the
 * action bar. Delayed hiding runs through one Handler and one Runnable, so a new request cancels
 * the old one.
 */
package com.garmevel.horizon;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.Tracker;
import com.garmevel.horizon.helpers.GAhelper;
import com.garmevel.horizon.helpers.SettingsHelper;
import com.garmevel.horizon.sqlite.MediaItem;
import com.garmevel.horizon.sqlite.SqliteUtils;
import com.garmevel.horizon.utils.FileUtiles;
import com.garmevel.horizon.utils.UIUtils;
import com.garmevel.horizon.utils.Utils;
import com.garmevel.horizon.view.GalleryFragment;
import com.garmevel.horizon.view.GalleryPagerAdapter;
import com.garmevel.horizon.view.GalleryPhotoFragment;

import java.io.File;
import java.util.List;

/**
 * Full-screen pager over the media in the database, with the action bar as its toolbar (share and
 * delete). The pages show and hide the toolbar through the methods below; "visibility mode" is the
 * user's choice, made by tapping, to see the toolbar and controls.
 */
public class MediaGalleryActivity extends FragmentActivity {

    public static final String EXTRA_INITIAL_POSITION = "initial_position";
    public static final String EXTRA_STARTED_FROM_GRID = "started_from_grid";

    /**
     * Milliseconds the toolbar stays up after showToolBarForSortTime.
     */
    private static final long TOOLBAR_SORT_TIME = 2000;
    /**
     * Milliseconds for the quick variants: showToolBarForVerySortTime and
     * hideToolBarWithVerySortDelay.
     */
    private static final long TOOLBAR_VERY_SORT_TIME = 500;

    private final Handler mToolBarHandler = new Handler();
    /**
     * A single instance, so removeCallbacks can cancel whatever hide is pending before a new one
     * is posted.
     */
    private final Runnable mHideToolBarRunnable = new Runnable() {
        @Override
        public void run() {
            hideToolBar();
        }
    };

    private List<MediaItem> mMediaItems;
    private ViewPager mViewPager;
    private GalleryPagerAdapter mPagerAdapter;
    private int mInitialPosition;
    private boolean mStartedFromGrid;
    /**
     * Page last selected. onPageSelected uses it to find the page being left before updating it.
     */
    private int mCurrentPosition;
    /**
     * Count of page changes, sent to analytics once when the screen is destroyed.
     */
    private int mSwipes;
    /**
     * Starts true. The pages read and change it through isInVisibilityMode and setVisibilityMode.
     */
    private boolean mVisibilityMode = true;
    private InterstitialAd mInterstitialAd;
    /**
     * Set through the setters below. onBackPressed resets names only when at least one of these
     * two is set.
     */
    private String mAnimatedThumbTransitionName;
    private String mAnimatedPlayBtnTransitionName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the extra, the pager opens at the first item.
        mInitialPosition = getIntent().getIntExtra(EXTRA_INITIAL_POSITION, 0);
        mStartedFromGrid = getIntent().getBooleanExtra(EXTRA_STARTED_FROM_GRID, false);
        if (Utils.isLollipop() && mStartedFromGrid) {
            // The page at the initial position starts it once its thumbnail is in place.
            postponeEnterTransition();
        }
        setContentView(R.layout.activity_media_gallery);

        if (!SettingsHelper.isPurchased(this)) {
            // Created only for an unpurchased copy; getInterstitialAd hands it to the pages.
            mInterstitialAd = new InterstitialAd(this);
        }

        mMediaItems = MediaGridActivity.loadMediaItems();
        mViewPager = (ViewPager) findViewById(R.id.gallery_pager);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Also called when setupPager puts the pager at its position: no page is left then.
                if (position == mCurrentPosition) {
                    return;
                }
                GalleryFragment left = mPagerAdapter.getRegisteredFragment(mCurrentPosition);
                if (left != null) {
                    if (left.isVideoPlaying()) {
                        left.pauseVideo();
                    }
                    // The page being left drops back to its thumbnail, and a photo loses its zoom,
                    // so returning to it shows the initial view.
                    left.hideVideoViewAndShowThumb();
                    if (left instanceof GalleryPhotoFragment) {
                        ((GalleryPhotoFragment) left).resetPhotoZoom();
                    }
                }
                mCurrentPosition = position;
                mSwipes++;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // A drag pauses the page; if it settles back on the same page, that page resumes.
                GalleryFragment current = mPagerAdapter.getRegisteredFragment(mViewPager.getCurrentItem());
                if (current == null) {
                    return;
                }
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    current.setVideoToScrollingState();
                } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                    current.resumeVideo();
                }
            }
        });
        setupPager(mInitialPosition);
    }

    private void setupPager(int position) {
        if (mMediaItems.isEmpty()) {
            // An empty list closes the screen, whether at launch or after the last deletion.
            finish();
            return;
        }
        // A fresh adapter is built over the current list on every call.
        mPagerAdapter = new GalleryPagerAdapter(getSupportFragmentManager(), this);
        mPagerAdapter.initializeAdapter(mMediaItems, this);
        mViewPager.setAdapter(mPagerAdapter);
        // Clamped to the last item: deleting the last of five at position 4 leaves four items and
        // opens position 3. mCurrentPosition is set first, so the onPageSelected this triggers
        // returns early.
        mCurrentPosition = Math.min(position, mMediaItems.size() - 1);
        mViewPager.setCurrentItem(mCurrentPosition, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gallery, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_share) {
            shareCurrentItem();
            return true;
        } else if (menuItem.getItemId() == R.id.action_delete) {
            deleteCurrentItem();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void shareCurrentItem() {
        MediaItem item = mMediaItems.get(mViewPager.getCurrentItem());
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // The MIME type follows the item's kind. The stream is a content URI with a read grant, so
        // the receiving app can open the file.
        sendIntent.setType(item.getMediaIsVideo() ? "video/*" : "image/*");
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text_your_video));
        sendIntent.putExtra(Intent.EXTRA_STREAM, FileUtiles.getMediaItemContentUri(this, new File(item.getMediaStoragePath())));
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(sendIntent, getString(R.string.gallery_share_with)));
    }

    /**
     * After the user confirms: the file, its thumbnail, its row and its page go.
     */
    private void deleteCurrentItem() {
        // The position and item are captured when the dialog opens and used when the user
        // confirms.
        final int position = mViewPager.getCurrentItem();
        final MediaItem item = mMediaItems.get(position);
        UIUtils.showDialog(this, getString(R.string.gallery_delete_question), null,
                getString(R.string.gallery_delete), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new File(item.getMediaStoragePath()).delete();
                        if (item.getMediaThumb() != null) {
                            new File(FileUtiles.getThumbsFolderPath(MediaGalleryActivity.this), item.getMediaThumb()).delete();
                        }
                        // The row goes after the files, then the list entry, so the pager rebuild
                        // below sees the shortened list.
                        SqliteUtils.deleteMediaItem(item.getId());
                        GAhelper.sendDeleteMediaItemEvent(getAppTracker());
                        mMediaItems.remove(position);
                        mPagerAdapter.notifyDataSetChanged();
                        // Rebuilds at the same index, which now holds the next item, or the
                        // previous one when the last item was deleted.
                        setupPager(position);
                    }
                }, getString(R.string.button_cancel), null, 0, UIUtils.UIFlags.DEFAULT);
    }

    @Override
    public void onBackPressed() {
        // The return transition goes to the grid cell of the initial page; from another page
        // there is nothing to animate back.
        boolean transitionNamed = mAnimatedThumbTransitionName != null || mAnimatedPlayBtnTransitionName != null;
        if (transitionNamed && mViewPager.getCurrentItem() != mInitialPosition) {
            GalleryFragment initial = mPagerAdapter.getRegisteredFragment(mInitialPosition);
            if (initial != null) {
                initial.resetFragmentTransionNames();
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Drops any pending hide, so it cannot run after the activity is destroyed.
        mToolBarHandler.removeCallbacksAndMessages(null);
        if (mSwipes > 0) {
            // Sent only when the user actually changed page.
            GAhelper.sendMediaGalleryTotalSwipes(getAppTracker(), mSwipes);
        }
        super.onDestroy();
    }

    public Tracker getAppTracker() {
        return GAhelper.getInstance(getApplication()).getTracker(GAhelper.TrackerName.APP_TRACKER);
    }

    /**
     * Null for a purchased copy.
     */
    public InterstitialAd getInterstitialAd() {
        return mInterstitialAd;
    }

    public int getInitialPosition() {
        return mInitialPosition;
    }

    public boolean isStartedFromGrid() {
        return mStartedFromGrid;
    }

    /**
     * The listener removes itself on the first pre-draw of the shared element, so the postponed
     * transition starts exactly once, just before that view is drawn with its final layout.
     * Returning true lets that frame draw.
     */
    public void scheduleStartPostponedTransition(final View sharedElement) {
        sharedElement.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                sharedElement.getViewTreeObserver().removeOnPreDrawListener(this);
                startPostponedEnterTransition();
                return true;
            }
        });
    }

    public void setAnimatedThumbTransitionName(String transitionName) {
        mAnimatedThumbTransitionName = transitionName;
    }

    public void setAnimatedPlayBtnTransionName(String transitionName) {
        mAnimatedPlayBtnTransitionName = transitionName;
    }

    public void setGalleryExitAnimatedViewsTransitionNames(int position) {
        // Name plus position, the same scheme MediaGridActivity.openItem uses for the grid
        // thumbnail; position 3 gives each prefix followed by 3.
        setAnimatedThumbTransitionName(getString(R.string.gallery_imageview_transition_name) + position);
        setAnimatedPlayBtnTransionName(getString(R.string.gallery_playbutton_transition_name) + position);
    }

    public boolean isInVisibilityMode() {
        return mVisibilityMode;
    }

    public void setVisibilityMode(boolean visibilityMode) {
        mVisibilityMode = visibilityMode;
    }

    public boolean isToolBarVisible() {
        return getActionBar().isShowing();
    }

    public void showToolBar() {
        // Cancels any pending hide, so the toolbar stays until it is hidden again.
        mToolBarHandler.removeCallbacks(mHideToolBarRunnable);
        getActionBar().show();
    }

    public void hideToolBar() {
        mToolBarHandler.removeCallbacks(mHideToolBarRunnable);
        getActionBar().hide();
    }

    public void showToolBarForSortTime() {
        // showToolBar has already cancelled any earlier hide, so only this one is pending.
        showToolBar();
        mToolBarHandler.postDelayed(mHideToolBarRunnable, TOOLBAR_SORT_TIME);
    }

    public void showToolBarForVerySortTime() {
        showToolBar();
        mToolBarHandler.postDelayed(mHideToolBarRunnable, TOOLBAR_VERY_SORT_TIME);
    }

    public void hideToolBarWithVerySortDelay() {
        // Replaces any pending hide with one half a second from now.
        mToolBarHandler.removeCallbacks(mHideToolBarRunnable);
        mToolBarHandler.postDelayed(mHideToolBarRunnable, TOOLBAR_VERY_SORT_TIME);
    }
}
