/*
 * Registers HockeyApp crash reporting unconditionally, but runs update checks only when the
 * enable_analytics boolean resource is true; both use the Hockeyapp_APP_ID string.
 */
package com.garmevel.horizon.helpers;

import android.app.Activity;

import com.garmevel.horizon.R;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

public class HockeyAppHelper {
    public static void checkForCrashes(final Activity activity) {
        CrashManager.register(activity, activity.getString(R.string.Hockeyapp_APP_ID));
    }

    public static void checkForUpdates(final Activity activity) {

        if (!activity.getResources().getBoolean(R.bool.enable_analytics)) {
            return;
        }

        UpdateManager.register(activity, activity.getString(R.string.Hockeyapp_APP_ID));
    }
}
