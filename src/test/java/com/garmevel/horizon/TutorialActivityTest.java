/*
 * Builds TutorialActivity under Robolectric, steps it through its pager one frame at a time and
 * checks the button outcomes, recreation after a configuration change and the two animations.
 * showPage sets up the activity, advances the pager page by page and asserts the background
 * resource TutorialPageFragm gives for the page reached; most tests start from it. State set
 * through b.a.a.j before showPage is cleared after every test, so one test's price or ownership
 * does not carry into the next. The controller field is created per test instance, so every test
 * builds a fresh activity.
 */
package com.garmevel.horizon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.garmevel.horizon.view.shimmer.ShimmerTextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

/** The four tutorial pages, paged through and clicked as a user does; the store is the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    private final ActivityController<TutorialActivity> controller = Robolectric.buildActivity(TutorialActivity.class);

    @After
    public void clearStore() {
        b.a.a.j.clearTestState();
    }

    private static void idle(long ms) {
        // Steps the clock in 16 ms slices, about one frame at 60 Hz, so animators see every frame;
        // idle(500) runs 32 slices, 512 ms, since a remainder below 16 still gets a slice.
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); // a frame each
        }
    }

    private TutorialActivity showPage(int page) {
        TutorialActivity activity = controller.setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.tutorial_pager);
        idle(100);
        // Pages are selected one at a time from 1 up to page with 500 ms between, as a user
        // swipes; page 0 needs no move.
        for (int i = 1; i <= page; i++) {
            pager.setCurrentItem(i);
            idle(500);
        }
        // The resource the pager's background was created from confirms the pager ended on the
        // requested page.
        assertEquals(TutorialPageFragm.getGradientBackgroundId(page), shadowOf(pager.getBackground()).getCreatedFromResId());
        return activity;
    }

    private static void assertMovedOnToCameraScreen(TutorialActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // isFinishing shows the tutorial closed itself instead of staying beneath the camera
        // screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pagingThroughAndDontEndsOnTheCameraScreen() {
        TutorialActivity activity = showPage(3);
        activity.findViewById(R.id.btn_tutorial_dont).performClick();
        assertMovedOnToCameraScreen(activity);
    }

    @Test
    public void buyWhileUnpaidIsRefusedLeavesOkHiddenAndStays() {
        TutorialActivity activity = showPage(3);
        Button buy = (Button) activity.findViewById(R.id.btn_tutorial_buy);
        assertEquals("Buy", buy.getText().toString()); // the store gives no price
        buy.performClick();
        idle(500);
        // OK stays GONE, and with no started activity and no finish the user remains on the
        // tutorial.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_tutorial_ok).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void buyShowsThePriceTheStoreGives() {
        // Set before the activity is built, so the price is in place when the last page fills in
        // the buy button.
        b.a.a.j.setTestPrice("full_version", "$0.99", 990000, "USD");
        TutorialActivity activity = showPage(3);
        assertEquals("Buy ($0.99)", ((Button) activity.findViewById(R.id.btn_tutorial_buy)).getText().toString());
    }

    @Test
    public void buyWhenTheStoreSaysOwnedShowsOkAndMovesOn() {
        // Ownership is set before the activity is built, so the buy click on the last page meets
        // it.
        b.a.a.j.setTestOwned("full_version", true);
        TutorialActivity activity = showPage(3);
        activity.findViewById(R.id.btn_tutorial_buy).performClick();
        idle(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_tutorial_ok).getVisibility());
        assertMovedOnToCameraScreen(activity);
    }

    @Test
    public void recreateAfterConfigurationChangeKeepsThePages() {
        showPage(3);
        // recreate runs the activity through a configuration change with saved state; the buy
        // button being shown afterwards proves the pager came back on the last page.
        controller.recreate();
        idle(500);
        assertTrue(controller.get().findViewById(R.id.btn_tutorial_buy).isShown());
    }

    @Test
    public void titleShimmers() {
        ShadowChoreographer.setPaused(true); // animations advance with the clock only
        ShimmerTextView title = (ShimmerTextView) showPage(0).findViewById(R.id.shimmer_tv);
        assertTrue(title.isShimmering());
        // Drawing is what updates the shader's local matrix, so the title is drawn before each
        // read; two draws 300 ms apart must give different matrices if the sweep moves.
        Canvas canvas = new Canvas(Bitmap.createBitmap(title.getWidth(), title.getHeight(), Bitmap.Config.ARGB_8888));
        Matrix before = new Matrix();
        Matrix after = new Matrix();
        title.draw(canvas);
        title.getPaint().getShader().getLocalMatrix(before);
        idle(300);
        title.draw(canvas);
        title.getPaint().getShader().getLocalMatrix(after);
        assertNotEquals(before, after);
    }

    @Test
    public void phoneAnimationLoopsUntilPaused() {
        ShadowChoreographer.setPaused(true);
        View phone = showPage(1).findViewById(R.id.imgDeviceForTut);
        // one run: to landscape in 1 s, back after 0.5 s more in 1 s; the next run 1 s after
        idle(3000);
        // At 3 s the first run ended at 2.5 s and the next has not started, so the phone is level
        // within 1 degree.
        assertEquals(0f, phone.getRotation(), 1f);
        idle(1000);
        // At 4 s the next run is turning toward landscape, so the rotation is well below zero.
        assertTrue(phone.getRotation() < -10f);
        controller.pause();
        // After pause no new run starts, and 3.5 s outlasts any run already under way, so the
        // phone ends level.
        idle(3500);
        assertEquals(0f, phone.getRotation(), 1f);
    }
}
