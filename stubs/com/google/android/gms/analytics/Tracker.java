// Stand-in for Google Analytics v4's Tracker (the library needs play-services-analytics-impl, which
// no registry serves): records the hits it is given in a list and sends nothing; records none while
// the app is opted out.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics mAnalytics;
    private final Map<String, String> mFields = new HashMap<String, String>();
    private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();

    Tracker(GoogleAnalytics analytics) {
        mAnalytics = analytics;
    }

    /** Records a hit: the fields set on this tracker, then the hit's own parameters. */
    public synchronized void send(Map<String, String> hit) {
        if (mAnalytics.getAppOptOut()) {
            return;
        }
        Map<String, String> recorded = new HashMap<String, String>(mFields);
        recorded.putAll(hit);
        // Recorded hits build up with no limit for the tracker's lifetime, whereas the library's
        // Tracker hands each hit off for dispatch.
        mHits.add(Collections.unmodifiableMap(recorded));
    }

    /** Sets a field sent with every later hit, e.g. "&cu" the currency. */
    public synchronized void set(String key, String value) {
        mFields.put(key, value);
    }

    /** Advertising id collection: there is nothing to collect or send here. */
    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    /** For tests: the hits recorded so far, oldest first. */
    public synchronized List<Map<String, String>> getRecordedHits() {
        return new ArrayList<Map<String, String>>(mHits);
    }
}
