// Stand-in for Google Analytics v4's HitBuilders (the library needs play-services-analytics-impl,
// which no registry serves): EventBuilder builds an event hit, ScreenViewBuilder an ecommerce hit
// (impressions, products, product action), each as Measurement Protocol parameters.
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HitBuilders {

    /**
     * Only event parameters can be set; the library's EventBuilder also takes products,
     * impressions and custom dimensions, which this one has no methods for.
     */
    public static class EventBuilder {
        private final Map<String, String> mParams = new HashMap<String, String>();

        public EventBuilder() {
            mParams.put("&t", "event");
        }

        /** Sets the category. */
        public EventBuilder setCategory(String category) {
            mParams.put("&ec", category);
            return this;
        }

        /** Sets the action. */
        public EventBuilder setAction(String action) {
            mParams.put("&ea", action);
            return this;
        }

        /** Sets the label. */
        public EventBuilder setLabel(String label) {
            mParams.put("&el", label);
            return this;
        }

        /** Sets the value. */
        public EventBuilder setValue(long value) {
            mParams.put("&ev", Long.toString(value));
            return this;
        }

        /** @return the hit */
        public Map<String, String> build() {
            return new HashMap<String, String>(mParams);
        }
    }

    /** Records the ecommerce parameters only, without a hit type. */
    public static class ScreenViewBuilder {
        private final List<String> mImpressionLists = new ArrayList<String>();
        private final Map<String, List<Product>> mImpressions = new HashMap<String, List<Product>>();
        private final List<Product> mProducts = new ArrayList<Product>();
        private ProductAction mProductAction = null;

        /** Adds an impression of product in the list named listName. */
        public ScreenViewBuilder addImpression(Product product, String listName) {
            if (!mImpressions.containsKey(listName)) {
                mImpressionLists.add(listName);
                mImpressions.put(listName, new ArrayList<Product>());
            }
            mImpressions.get(listName).add(product);
            return this;
        }

        /** Adds a product. */
        public ScreenViewBuilder addProduct(Product product) {
            mProducts.add(product);
            return this;
        }

        /** Sets the product action. */
        public ScreenViewBuilder setProductAction(ProductAction productAction) {
            mProductAction = productAction;
            return this;
        }

        /** @return the hit */
        public Map<String, String> build() {
            Map<String, String> params = new HashMap<String, String>();
            for (int l = 0; l < mImpressionLists.size(); l++) {
                String listName = mImpressionLists.get(l);
                String listPrefix = "&il" + (l + 1);
                params.put(listPrefix + "nm", listName);
                List<Product> products = mImpressions.get(listName);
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
}
