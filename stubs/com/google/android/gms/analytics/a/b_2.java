// Stand-in for Google Analytics v4's ecommerce ProductAction (not served by any registry).
package com.google.android.gms.analytics.a;

import java.util.HashMap;
import java.util.Map;

public class b_2 {
    private final Map<String, String> mParams = new HashMap<String, String>();

    /** @param action e.g. "purchase" */
    public b_2(String action) {
        mParams.put("&pa", action);
    }

    /** Sets the transaction revenue. */
    public b_2 a(double revenue) {
        mParams.put("&tr", Double.toString(revenue));
        return this;
    }

    /** Sets the transaction id. */
    public b_2 a(String transactionId) {
        mParams.put("&ti", transactionId);
        return this;
    }

    /** Sets the transaction affiliation (the store). */
    public b_2 b(String affiliation) {
        mParams.put("&ta", affiliation);
        return this;
    }

    /** Puts this action's parameters in params. */
    public void putParams(Map<String, String> params) {
        params.putAll(mParams);
    }
}
