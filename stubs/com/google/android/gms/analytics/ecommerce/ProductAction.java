// Stand-in for Google Analytics v4's ecommerce ProductAction (the library needs
// play-services-analytics-impl, which no registry serves).
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

/**
 * The constructor and setters store values under keys starting with "&", and putParams copies them
 * unchanged into the given map.
 */
public class ProductAction {
    private final Map<String, String> mParams = new HashMap<String, String>();

    /** @param action e.g. "purchase" */
    public ProductAction(String action) {
        mParams.put("&pa", action);
    }

    /** Sets the transaction revenue. */
    public ProductAction setTransactionRevenue(double revenue) {
        mParams.put("&tr", Double.toString(revenue));
        return this;
    }

    /** Sets the transaction id. */
    public ProductAction setTransactionId(String transactionId) {
        mParams.put("&ti", transactionId);
        return this;
    }

    /** Sets the transaction affiliation (the store). */
    public ProductAction setTransactionAffiliation(String affiliation) {
        mParams.put("&ta", affiliation);
        return this;
    }

    /** Puts this action's parameters in params. */
    public void putParams(Map<String, String> params) {
        params.putAll(mParams);
    }
}
