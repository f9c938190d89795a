/*
 * A media controller whose hiding can be switched off. With mAutoHide false, show keeps it up
 * without a timeout, hide does nothing, and the back key goes to the attached fragment's activity.
 * setAttachedFragment has to be called first, because that back-key branch reads the fragment.
 */
package com.garmevel.horizon.view;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.MediaController;

/**
 * MediaController that a page can keep on screen: with auto-hide off it stays until the page
 * turns auto-hide back on and hides it (GalleryFragment.hideMediaController).
 */
public class CustomMediaController extends MediaController {

    private GalleryFragment mAttachedFragment;
    private boolean mAutoHide = true;

    public CustomMediaController(Context context) {
        super(context);
    }

    public void setAttachedFragment(GalleryFragment fragment) {
        mAttachedFragment = fragment;
    }

    public void setAutoHide(boolean autoHide) {
        mAutoHide = autoHide;
    }

    /**
     * MediaController treats a timeout of 0 as no timeout, so with auto-hide off every show lasts
     * until hide runs with auto-hide back on.
     */
    @Override
    public void show(int timeout) {
        // The controller's own buttons and touches show it again with the default timeout.
        super.show(mAutoHide ? timeout : 0);
    }

    @Override
    public void hide() {
        if (mAutoHide) {
            super.hide();
        }
    }

    /**
     * The controller's window takes the back key while it shows; it goes on to the page's
     * activity so back still leaves the gallery when the controller cannot hide.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both the down and the up event are consumed, so the controller does not handle back
        // itself; onBackPressed fires once, on the up event.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && !mAutoHide && mAttachedFragment.getActivity() != null) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                mAttachedFragment.getActivity().onBackPressed();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
