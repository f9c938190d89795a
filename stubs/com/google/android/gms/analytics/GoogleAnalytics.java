// Stand-in for Google Analytics v4's GoogleAnalytics (the library needs
// play-services-analytics-impl, which no registry serves): makes trackers that record hits and send
// nothing; honours the app-level opt-out; with automatic activity reports on, records a screen view
// on each activity start for the trackers whose configuration enables auto activity tracking.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleAnalytics {
    private static GoogleAnalytics instance = null;

    private final Context mContext;
    private final List<Tracker> mAutoActivityTrackers = new CopyOnWriteArrayList<Tracker>();
    private volatile boolean mAppOptOut = false;

    private GoogleAnalytics(Context context) {
        mContext = context.getApplicationContext();
    }

    /** @return the single instance */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics(context);
        }
        return instance;
    }

    /** Automatic activity reports: each activity start of the application is a screen view. */
    public void enableAutoActivityReports(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                Map<String, String> hit = new HashMap<String, String>();
                hit.put("&t", "screenview");
                // The screen name is the activity's class name; screenName mappings in the tracker
                // configuration are not read here, unlike the library.
                hit.put("&cd", activity.getClass().getName());
                for (Tracker tracker : mAutoActivityTrackers) {
                    tracker.send(hit);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /** @return a new tracker configured from the XML resource configResId */
    public Tracker newTracker(int configResId) {
        Tracker tracker = new Tracker(this);
        if (isAutoActivityTracking(configResId)) {
            mAutoActivityTrackers.add(tracker);
        }
        return tracker;
    }

    /** @return a new tracker for the tracking id (which may be null) */
    public Tracker newTracker(String trackingId) {
        // A tracker made this way never reports activity starts, since this Tracker has no
        // enableAutoActivityTracking to switch that on, unlike the library's Tracker.
        return new Tracker(this);
    }

    /** While opted out, trackers record no hit. */
    public void setAppOptOut(boolean optOut) {
        mAppOptOut = optOut;
    }

    /** @return whether the app is opted out */
    public boolean getAppOptOut() {
        return mAppOptOut;
    }

    /** The configuration's bool ga_autoActivityTracking; false where it has none. */
    private boolean isAutoActivityTracking(int configResId) {
        // Only ga_autoActivityTracking is read; the configuration's tracking id, sample rate and
        // other settings have no effect here.
        XmlResourceParser parser = mContext.getResources().getXml(configResId);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "bool".equals(parser.getName())
                        && "ga_autoActivityTracking".equals(parser.getAttributeValue(null, "name"))) {
                    return Boolean.parseBoolean(parser.nextText().trim());
                }
            }
        } catch (XmlPullParserException e) {
            throw new IllegalArgumentException("Unreadable tracker configuration", e);
        } catch (IOException e) {
            throw new IllegalArgumentException("Unreadable tracker configuration", e);
        } finally {
            parser.close();
        }
        return false;
    }
}
