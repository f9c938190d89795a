/*
 * Parses the price amount and currency code out of a store item's JSON once, in the constructor.
 * The values are kept in package-visible fields, which the getters return unchanged.
 */
package com.garmevel.horizon.helpers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The price fields of a store item's JSON details.
 */
public class SkuDetailsEnchanced {

    long mPriceAmountMicros;
    String mPriceCurrencyCode;

    /**
     * Malformed JSON throws JSONException; absent keys give 0 and an empty code.
     */
    public SkuDetailsEnchanced(final String json) throws JSONException {
        JSONObject jo = new JSONObject(json);
        mPriceAmountMicros = jo.optLong("price_amount_micros");
        mPriceCurrencyCode = jo.optString("price_currency_code");
    }

    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }
}
