// Stand-in for Google Analytics v4's ecommerce Product (the library needs
// play-services-analytics-impl, which no registry serves).
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

/**
 * Setters store each field as a string under a short key, and putParams copies them out with the
 * prefix added to each key.
 */
public class Product {
    private final Map<String, String> mParams = new HashMap<String, String>();

    /** Sets the id. */
    public Product setId(String id) {
        mParams.put("id", id);
        return this;
    }

    /** Sets the name. */
    public Product setName(String name) {
        mParams.put("nm", name);
        return this;
    }

    /** Sets the price. */
    public Product setPrice(double price) {
        mParams.put("pr", Double.toString(price));
        return this;
    }

    /** Sets the quantity. */
    public Product setQuantity(int quantity) {
        mParams.put("qt", Integer.toString(quantity));
        return this;
    }

    /** Puts this product's parameters in params, each key starting with prefix (e.g. "&pr1"). */
    public void putParams(Map<String, String> params, String prefix) {
        for (Map.Entry<String, String> e : mParams.entrySet()) {
            params.put(prefix + e.getKey(), e.getValue());
        }
    }
}
