// Stand-in for Google Analytics v4's HitBuilders.EventBuilder (not served by any registry):
// builds an event hit as Measurement Protocol parameters.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class g {
    private final Map<String, String> mParams = new HashMap<String, String>();

    public g() {
        mParams.put("&t", "event");
    }

    /** Sets the category. */
    public g a(String category) {
        mParams.put("&ec", category);
        return this;
    }

    /** Sets the action. */
    public g b(String action) {
        mParams.put("&ea", action);
        return this;
    }

    /** Sets the label. */
    public g c(String label) {
        mParams.put("&el", label);
        return this;
    }

    /** Sets the value. */
    public g a(long value) {
        mParams.put("&ev", Long.toString(value));
        return this;
    }

    /** @return the hit */
    public Map<String, String> a() {
        return new HashMap<String, String>(mParams);
    }
}
