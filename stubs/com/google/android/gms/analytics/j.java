// Stand-in for Google Analytics v4's HitBuilders.HitBuilder (not served by any registry): builds
// an ecommerce hit (impressions, products, product action) as Measurement Protocol parameters.
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.a.a_2;
import com.google.android.gms.analytics.a.b_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class j {
    private final List<String> mImpressionLists = new ArrayList<String>();
    private final Map<String, List<a_2>> mImpressions = new HashMap<String, List<a_2>>();
    private final List<a_2> mProducts = new ArrayList<a_2>();
    private b_2 mProductAction = null;

    /** Adds an impression of product in the list named listName. */
    public j a(a_2 product, String listName) {
        if (!mImpressions.containsKey(listName)) {
            mImpressionLists.add(listName);
            mImpressions.put(listName, new ArrayList<a_2>());
        }
        mImpressions.get(listName).add(product);
        return this;
    }

    /** Adds a product. */
    public j a(a_2 product) {
        mProducts.add(product);
        return this;
    }

    /** Sets the product action. */
    public j a(b_2 productAction) {
        mProductAction = productAction;
        return this;
    }

    /** @return the hit */
    public Map<String, String> a() {
        Map<String, String> params = new HashMap<String, String>();
        for (int l = 0; l < mImpressionLists.size(); l++) {
            String listName = mImpressionLists.get(l);
            String listPrefix = "&il" + (l + 1);
            params.put(listPrefix + "nm", listName);
            List<a_2> products = mImpressions.get(listName);
            for (int p = 0; p < products.size(); p++) {
                products.get(p).putParams(params, listPrefix + "pi" + (p + 1));
            }
        }
        for (int p = 0; p < mProducts.size(); p++) {
            mProducts.get(p).putParams(params, "&pr" + (p + 1));
        }
        if (mProductAction != null) {
            mProductAction.putParams(params);
        }
        return params;
    }
}
