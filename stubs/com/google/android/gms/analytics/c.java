// Stand-in for Google Analytics v4's GoogleAnalytics (not served by any registry): makes
// trackers that record hits and send nothing; honours the app-level opt-out.
package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;

public class c {
    private static c instance = null;

    private volatile boolean mAppOptOut = false;

    private c() {
    }

    /** @return the single instance */
    public static synchronized c a(Context context) {
        if (instance == null) {
            instance = new c();
        }
        return instance;
    }

    /** Activity reports for the application: nothing to report to, so nothing is done. */
    public void a(Application application) {
    }

    /** @return a new tracker configured from the XML resource configResId (the file is not read) */
    public m a(int configResId) {
        return new m(this);
    }

    /** @return a new tracker for the tracking id (which may be null) */
    public m a(String trackingId) {
        return new m(this);
    }

    /** While opted out, trackers record no hit. */
    public void b(boolean optOut) {
        mAppOptOut = optOut;
    }

    /** @return whether the app is opted out */
    public boolean c() {
        return mAppOptOut;
    }
}
