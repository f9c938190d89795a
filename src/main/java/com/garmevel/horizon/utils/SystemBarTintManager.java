/*
 * Works out from an activity's resources whether the window has a navigation bar, where the bar
 * sits and how wide it is. This happens once, in the SystemBarConfig constructor, so a config has
 * to be rebuilt after a rotation. getPixelInsetRight then tells a layout how much space to leave
 * at the right edge.
 */
package com.garmevel.horizon.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.ViewConfiguration;

/**
 * System bar geometry of an activity's window.
 */
public class SystemBarTintManager {

    /**
     * Where the navigation bar is and how much of the window it covers.
     */
    public static class SystemBarConfig {

        private final boolean mTranslucentNavBar;
        private final boolean mHasNavigationBar;
        private final boolean mNavigationAtBottom;
        private final int mNavigationBarWidth;

        public SystemBarConfig(Activity activity, boolean translucentStatusBar, boolean translucentNavBar) {
            Resources res = activity.getResources();
            mTranslucentNavBar = translucentNavBar;

            // Platform resources are looked up by name, and an id of 0 means the name is absent.
            // In that case a device without a permanent menu key is taken to have an on-screen
            // bar.
            int showNavId = res.getIdentifier("config_showNavigationBar", "bool", "android");
            mHasNavigationBar = showNavId != 0 ? res.getBoolean(showNavId)
                    : !ViewConfiguration.get(activity).hasPermanentMenuKey();

            // phones put the bar at the right in landscape, tablets keep it at the bottom
            Configuration config = res.getConfiguration();
            // A device 600dp wide at its narrowest keeps the bar at the bottom even in landscape;
            // a 360dp device in landscape does not.
            mNavigationAtBottom = config.smallestScreenWidthDp >= 600
                    || config.orientation == Configuration.ORIENTATION_PORTRAIT;

            int widthId = res.getIdentifier("navigation_bar_width", "dimen", "android");
            // 0 when there is no bar or no width resource, so getPixelInsetRight then also yields
            // 0.
            mNavigationBarWidth = mHasNavigationBar && widthId != 0 ? res.getDimensionPixelSize(widthId) : 0;
        }

        public boolean hasNavigtionBar() {
            return mHasNavigationBar;
        }

        /**
         * The width the translucent navigation bar covers at the right of the window, else 0.
         */
        public int getPixelInsetRight() {
            // Example: landscape on a narrow device, with a translucent bar 48 pixels wide,
            // returns 48. In portrait, or with an opaque bar, it returns 0.
            return mTranslucentNavBar && !mNavigationAtBottom ? mNavigationBarWidth : 0;
        }
    }
}
