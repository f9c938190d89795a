/*
 * Reapplies full-screen window flags each time the activity gains focus. The auto-hide setting
 * decides whether the navigation bar is hidden too, and subclasses inherit this behavior.
 */
package com.garmevel.horizon;

import android.app.Activity;

import com.garmevel.horizon.helpers.SettingsHelper;
import com.garmevel.horizon.utils.UIUtils;

/**
 * Full-screen activity: the status bar stays hidden, and so does the navigation bar when the
 * auto-hide setting is on.
 */
public class ImmersiveActivity extends Activity {

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (SettingsHelper.isAutohideNavbarEnabled(this)) {
                UIUtils.setKitKatImmersiveSticky(getWindow());
            } else {
                UIUtils.setKitKatImmersiveStickyShowNavigation(getWindow());
            }
        }
    }
}
