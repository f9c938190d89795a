package com.garmevel.horizon.helpers;

import android.app.Activity;

import com.garmevel.horizon.R;

import net.hockeyapp.android.aj;
import net.hockeyapp.android.b_2;

public class HockeyAppHelper {
    public static void checkForCrashes(final Activity activity) {
        b_2.a(activity, activity.getString(R.string.Hockeyapp_APP_ID));
    }

    public static void checkForUpdates(final Activity activity) {

        // The update check is skipped when enable_analytics is false; the crash check above is
        // never gated by it.
        if (!activity.getResources().getBoolean(R.bool.enable_analytics)) {
            return;
        }

        aj.a(activity, activity.getString(R.string.Hockeyapp_APP_ID));
    }
}
