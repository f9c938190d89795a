/*
 * Parses a purchase JSON string once, in the constructor, and exposes four of its fields, keeping
 * the raw text for toString. A malformed string throws JSONException from the constructor. Because
 * optString is used, a missing key yields an empty string, not null.
 */
package com.garmevel.horizon.helpers;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseDetails {

    String mOrderId;
    String mPurchaseToken;
    String mUserId;
    String mProductId;
    String mJson;

    public PurchaseDetails(final String json) throws JSONException {

        mJson = json;
        JSONObject jo;

        jo = new JSONObject(mJson);
        mPurchaseToken = jo.optString("purchaseToken");
        mOrderId = jo.optString("orderId");
        mUserId = jo.optString("userId");
        mProductId = jo.optString("productId");

    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getProductId() {
        return mProductId;
    }

    @Override
    public String toString() {
        return "PurchaseDetails:" + mJson;

    }

}
