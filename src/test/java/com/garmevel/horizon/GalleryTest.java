/*
 * Runs the gallery end to end under Robolectric with native graphics. Fake video files in the
 * public DCIM/Horizon folder get their metadata and a frame from ShadowMediaMetadataRetriever. The
 * intent from openGallery starts MediaGridActivity, and tapping a cell starts MediaGalleryActivity
 * with its pager. Checks read back the app's SQLite table, its thumbs folder, the VideoView
 * shadows, the action bar and the started intents. AsyncTasks run inline through the replaced
 * executor, and the main looper is idled by hand wherever work is posted. Controllers for the
 * latest grid and gallery are kept in fields so that tests can drive their lifecycle.
 */
package com.garmevel.horizon;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.garmevel.horizon.sqlite.MediaItem;
import com.garmevel.horizon.sqlite.SqliteUtils;
import com.garmevel.horizon.utils.UIUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVideoView;

/** The gallery as the camera screen opens it: import, grid, pager, play, delete, share, ads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GalleryTest.ShadowInterstitial.class, instrumentedPackages = "com.google.android.gms.ads")
public class GalleryTest {

    /** The ad library's interstitial: counts how often the app asks whether an ad is loaded. */
    @Implements(com.google.android.gms.ads.InterstitialAd.class)
    public static class ShadowInterstitial {
        /**
         * Static, so that every instance counts into the same total; setUp resets it before each
         * test.
         */
        static int asked;

        @Implementation
        protected boolean isLoaded() {
            asked++;
            // Always answers false, so no ad is ever shown and only the question is counted.
            return false;
        }
    }

    private final File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Horizon");

    @Before
    public void setUp() {
        // Running AsyncTask bodies on the calling thread makes import and thumbnail work finish
        // within the call that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowInterstitial.asked = 0;
        dir.mkdirs();
    }

    @After
    public void tearDown() {
        b.a.a.j.clearTestState();
    }

    /** A video file the host can read: 320x240, 4 s. */
    private void video(String name, long modified) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bytes give the file a known, non-zero length, which the share test compares
            // against.
            out.write(new byte[16]);
        }
        // The modification time decides the order: the grid lists later times first.
        file.setLastModified(modified);
        String path = file.getAbsolutePath();
        // Metadata is keyed by absolute path, so lookups have to use the same path string.
        ShadowMediaMetadataRetriever.addMetadata(path, 18, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, 19, "240");
        ShadowMediaMetadataRetriever.addMetadata(path, 9, "4000");
        ShadowMediaMetadataRetriever.addFrame(path, 2000000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
    }

    private ActivityController<MediaGridActivity> grid;

    /** Taps Gallery on the camera screen. */
    private MediaGridActivity openGrid() {
        Activity camera = Robolectric.buildActivity(Activity.class).setup().get();
        // openGallery only starts an activity; after idling, the intent it started is taken from
        // the camera's shadow and used to build the grid activity.
        UIUtils.openGallery(camera, false, 0);
        shadowOf(getMainLooper()).idle();
        Intent next = shadowOf(camera).getNextStartedActivity();
        // setup runs create, start, resume and visible, so the grid is laid out before cells reads
        // it.
        grid = Robolectric.buildActivity(MediaGridActivity.class, next).setup();
        return grid.get();
    }

    /** Paths of the grid's cells (header cells left out), in the order shown. */
    private static List<String> cells(MediaGridActivity grid) {
        GridView view = grid.findViewById(R.id.grid_view);
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            // Header cells have no grid_view_item_image, so this check skips them.
            if (view.getChildAt(i).findViewById(R.id.grid_view_item_image) != null) {
                // Child indexes count from the first visible position, so that position is added
                // to get back to adapter positions.
                paths.add(((MediaItem) view.getItemAtPosition(view.getFirstVisiblePosition() + i)).getMediaStoragePath());
            }
        }
        return paths;
    }

    private ActivityController<MediaGalleryActivity> gallery;

    private MediaGalleryActivity tap(MediaGridActivity grid, int item) {
        GridView view = grid.findViewById(R.id.grid_view);
        // Items are shifted by one header row, so item 0 sits at position getNumColumns(); the
        // child index matches only while the grid is scrolled to its top.
        int position = item + view.getNumColumns();
        view.performItemClick(view.getChildAt(position), position, 0);
        Intent next = shadowOf(grid).getNextStartedActivity();
        gallery = Robolectric.buildActivity(MediaGalleryActivity.class, next).setup();
        return gallery.get();
    }

    /** The page the pager shows. */
    private static View page(MediaGalleryActivity gallery) {
        ViewPager pager = gallery.findViewById(R.id.gallery_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page on screen is the child whose left edge equals the pager's scroll offset;
            // the other pages sit a pager width away to either side.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shown");
    }

    private static ShadowVideoView videoOf(View page) {
        // The cast narrows the view to VideoView so that shadowOf returns a ShadowVideoView.
        return shadowOf((android.widget.VideoView) page.findViewById(R.id.gallery_videoView));
    }

    private static String[] rows() {
        File db = RuntimeEnvironment.getApplication().getDatabasePath("Horizon-db.sqlite");
        // Reads the database file directly and read-only; ordering by path gives a stable order to
        // compare against.
        try (SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = sql.rawQuery("SELECT MediaStoragePath, MediaDuration, MediaAspectRatio FROM MediaItem ORDER BY MediaStoragePath", null)) {
            String[] rows = new String[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) {
                // Each row becomes name, duration and aspect: a 320x240 video of 4 s reads "a.mp4
                // 4000 1.3333333333333333", since 320 / 240 = 1.333….
                rows[i] = new File(c.getString(0)).getName() + " " + c.getLong(1) + " " + c.getDouble(2);
            }
            return rows;
        }
    }

    private static int thumbs() {
        String[] names = new File(RuntimeEnvironment.getApplication().getFilesDir(), "thumbs").list();
        // list returns null when the folder does not exist, which counts as 0 thumbnails.
        return names == null ? 0 : names.length;
    }

    private static void touch(View view, int action, float x, long downTime) {
        // Every event in one gesture shares a downTime so the view treats them as one gesture; y
        // stays at 100.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, 100, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void tapOn(View view) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, 100, down);
        touch(view, MotionEvent.ACTION_UP, 100, down);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400)); // no double tap

    }

    @Test
    public void importAddsTheFolderVideosOnceAndGoneFilesDropOut() throws Exception {
        video("a.mp4", 1000000000000L);
        video("b.3gp", 2000000000000L);
        new FileOutputStream(new File(dir, "notes.txt")).close();

        // Newest first: b.3gp, with the later time, comes before a.mp4, and notes.txt gets no
        // cell.
        assertEquals(List.of(dir + "/b.3gp", dir + "/a.mp4"), cells(openGrid()));
        // Rows are sorted by path; the 4000 and 320 / 240 come from the metadata that video()
        // registers.
        assertEquals("a.mp4 4000 1.3333333333333333,b.3gp 4000 1.3333333333333333", String.join(",", rows()));
        // Each imported video has exactly one thumbnail.
        assertEquals(2, thumbs());

        // With the import switched on again only the new file is added, and the row of the file
        // gone drops out.
        video("c.mp4", 3000000000000L);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_import_videos_to_db", true).commit();
        new File(dir, "a.mp4").delete();
        assertEquals(List.of(dir + "/c.mp4", dir + "/b.3gp"), cells(openGrid()));
        // Still two rows: c.mp4 was added and a.mp4 dropped out.
        assertEquals(2, rows().length);
    }

    @Test
    public void aVideoWithoutADurationHasNone() {
        // the import reads it after the thumbnail, which older systems take without a duration
        assertNull(SqliteUtils.getVideoDuration(new File(dir, "a.mp4").getPath()));
    }

    @Test
    public void tapOpensThePagerAtThatVideoWhichPlaysAndTapsToggleTheToolbar() throws Exception {
        video("a.mp4", 1000000000000L);
        video("b.mp4", 2000000000000L);
        // In newest-first order, item 1 is a.mp4, the older file.
        MediaGalleryActivity gallery = tap(openGrid(), 1);

        View page = page(gallery);
        assertEquals(new File(dir, "a.mp4").getPath(), videoOf(page).getVideoPath());
        assertTrue(gallery.getActionBar().isShowing());

        page.findViewById(R.id.gallery_video_play_btn).performClick();
        assertEquals(ShadowVideoView.START, videoOf(page).getCurrentVideoState());
        // About 600 ms after playback starts, the action bar hides and the thumbnail over the
        // video is gone.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(gallery.getActionBar().isShowing());
        assertEquals(View.GONE, page.findViewById(R.id.gallery_video_thumb).getVisibility());

        View root = page.findViewById(R.id.video_fragment_layout);
        // Each single tap on the page root toggles the action bar.
        tapOn(root);
        assertTrue(gallery.getActionBar().isShowing());
        tapOn(root);
        assertFalse(gallery.getActionBar().isShowing());
    }

    @Test
    public void aPagerRecreatedFromItsSavedStateShowsTheSamePage() throws Exception {
        video("a.mp4", 1000000000000L);
        video("b.mp4", 2000000000000L);
        MediaGalleryActivity first = tap(openGrid(), 1);
        Bundle saved = new Bundle();
        // The state is saved before the old activity is torn down; the same intent together with
        // that bundle then builds the new one.
        gallery.saveInstanceState(saved).pause().stop().destroy();
        MediaGalleryActivity again = Robolectric.buildActivity(MediaGalleryActivity.class, first.getIntent()).setup(saved).get();
        assertEquals(new File(dir, "a.mp4").getPath(), videoOf(page(again)).getVideoPath());
    }

    @Test
    public void onRotationTheVideoPageRefitsTheVideo() throws Exception {
        video("a.mp4", 1000000000000L);
        View page = page(tap(openGrid(), 0));
        // The +land qualifier switches the orientation, configurationChange applies it to the
        // running gallery, and idling lets layout run.
        RuntimeEnvironment.setQualifiers("+land");
        gallery.configurationChange();
        shadowOf(getMainLooper()).idle();

        View thumb = page.findViewById(R.id.gallery_video_thumb);
        View root = page.findViewById(R.id.video_fragment_layout);
        assertTrue(root.getWidth() > root.getHeight());
        // In landscape, the thumbnail fills the height and keeps 4:3, so a height of 480 gives a
        // width of 640, within 1 pixel for rounding.
        assertEquals(root.getHeight(), thumb.getHeight());
        assertEquals(root.getHeight() * 4 / 3, thumb.getWidth(), 1);
    }

    /** Drags the pager leftwards from x 300 to toX and lets go. */
    private static void drag(ViewPager pager, int toX, Runnable whileDragging) {
        long down = SystemClock.uptimeMillis();
        touch(pager, MotionEvent.ACTION_DOWN, 300, down);
        // Moves run from 290 down to toX in steps of 10: toX 220 gives 8 moves, and toX 20 gives
        // 28.
        for (int x = 290; x >= toX; x -= 10) {
            touch(pager, MotionEvent.ACTION_MOVE, x, down);
        }
        // whileDragging runs before ACTION_UP, so its checks see the state while the finger is
        // still down.
        whileDragging.run();
        touch(pager, MotionEvent.ACTION_UP, toX, down);
        // The host draws frames, which run the pager's settling scroll.
        View screen = pager.getRootView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 frames of 16 ms give the settling scroll about 960 ms to finish.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
            screen.draw(canvas);
        }
    }

    @Test
    public void aDragPausesThePageWhichResumesIfItStaysAndStopsIfSwipedAway() throws Exception {
        video("a.mp4", 1000000000000L);
        video("b.mp4", 2000000000000L);
        MediaGalleryActivity gallery = tap(openGrid(), 0);
        View first = page(gallery);
        ShadowVideoView video = videoOf(first);
        first.findViewById(R.id.gallery_video_play_btn).performClick();
        ViewPager pager = gallery.findViewById(R.id.gallery_pager);

        // During an 80-pixel drag, the video is paused and its thumbnail shown; the drag is too
        // short to change the page.
        drag(pager, 220, () -> {
            assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
            assertEquals(View.VISIBLE, first.findViewById(R.id.gallery_video_thumb).getVisibility());
        });
        assertEquals(0, pager.getCurrentItem());
        // After the pager settles back on page 0, the video plays again.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // A 280-pixel drag leaves page 0, whose video stays paused and hidden while its play
        // button comes back.
        drag(pager, 20, () -> { });
        assertEquals(1, pager.getCurrentItem());
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        assertEquals(View.GONE, first.findViewById(R.id.gallery_videoView).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.gallery_video_play_btn).getVisibility());
    }

    @Test
    public void deleteRemovesFileRowThumbnailAndPageAndShareSendsTheFile() throws Exception {
        video("a.mp4", 1000000000000L);
        video("b.mp4", 2000000000000L);
        // Item 0 is b.mp4, the newest file, so share and delete act on b.mp4.
        MediaGalleryActivity gallery = tap(openGrid(), 0);

        // a phone refuses file:// Uris leaving an app that targets Android 7 or later
        StrictMode.enableDeathOnFileUriExposure();
        // The finally block turns the policy off again even if the click fails, so no other test
        // inherits it.
        try {
            shadowOf(gallery).clickMenuItem(R.id.action_share);
        } finally {
            StrictMode.disableDeathOnFileUriExposure();
        }
        // The started intent is a chooser that carries the ACTION_SEND intent in EXTRA_INTENT.
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // Reading the content Uri back must give as many bytes as b.mp4 has, the 16 that video()
        // wrote.
        try (InputStream in = gallery.getContentResolver().openInputStream(stream)) {
            assertEquals(new File(dir, "b.mp4").length(), in.readAllBytes().length);
        }

        shadowOf(gallery).clickMenuItem(R.id.action_delete);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Confirms the delete dialog; idling then lets the deletion and the pager update run.
        dialog.findViewById(R.id.button_positive_light).performClick();
        shadowOf(getMainLooper()).idle();

        assertFalse(new File(dir, "b.mp4").exists());
        assertEquals("a.mp4 4000 1.3333333333333333", String.join(",", rows()));
        assertEquals(1, thumbs());
        assertEquals(1, ((ViewPager) gallery.findViewById(R.id.gallery_pager)).getAdapter().getCount());
        // The pager falls back to the one remaining video, a.mp4.
        assertEquals(new File(dir, "a.mp4").getPath(), videoOf(page(gallery)).getVideoPath());

        gallery.finish();
        // Pausing and resuming the kept grid controller must leave only a.mp4 in the grid.
        grid.pause().resume();
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of(dir + "/a.mp4"), cells(grid.get()));
    }

    @Test
    public void deletingTheLastVideoClosesThePager() throws Exception {
        video("a.mp4", 1000000000000L);
        MediaGalleryActivity gallery = tap(openGrid(), 0);
        shadowOf(gallery).clickMenuItem(R.id.action_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_positive_light).performClick();
        // the pager lays out once more before the window goes
        gallery.findViewById(R.id.gallery_pager).requestLayout();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(gallery.isFinishing());
    }

    private int adsAskedAfterTwoPlayedVideos() throws Exception {
        video("a.mp4", 1000000000000L);
        MediaGalleryActivity gallery = tap(openGrid(), 0);
        ShadowVideoView video = videoOf(page(gallery));
        // Each pass taps play and then fires the completion listener by hand, as if the video had
        // played to its end.
        for (int i = 0; i < 2; i++) {
            page(gallery).findViewById(R.id.gallery_video_play_btn).performClick();
            video.getOnCompletionListener().onCompletion(null);
        }
        return ShadowInterstitial.asked;
    }

    @Test
    public void interstitialIsAskedAfterEverySecondPlayedVideo() throws Exception {
        // Two played videos must lead to exactly one isLoaded query.
        assertEquals(1, adsAskedAfterTwoPlayedVideos());
    }

    @Test
    public void interstitialIsNeverAskedForAPurchasedCopy() throws Exception {
        // the store owns the full version when the app's billing check runs
        b.a.a.j.setTestOwned("full_version", true);
        shadowOf(getMainLooper()).idle();
        // With the purchase set up above, two played videos lead to no query at all.
        assertEquals(0, adsAskedAfterTwoPlayedVideos());
    }
}
