package com.garmevel.horizon.helpers;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import b.a.a.a.b.j;
import b.a.a.a.b.k;
import b.a.a.a.b.l;
import b.a.a.a.b.o;

import com.google.android.gms.analytics.a.a_2;
import com.google.android.gms.analytics.a.b_2;
import com.google.android.gms.analytics.c;
import com.google.android.gms.analytics.g;
import com.google.android.gms.analytics.m;
import com.garmevel.horizon.R;

import org.json.JSONException;

import java.util.HashMap;

/**
 * Helper class to handle GA integration
 *
 */
public class GAhelper {
    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER
    }

    public static final String TAG = "GAhelper";
    /**
     * volatile is needed for the double-checked locking in getInstance to publish a fully built
     * object.
     */
    private static volatile GAhelper instance = null;

    private HashMap<TrackerName, m> mTrackers;
    private Application mApplication;
    private c mAnalytics;

    private GAhelper(Application app) {
        mTrackers = new HashMap<TrackerName, m>();
        mApplication = null;
        mAnalytics = null;

        mApplication = app;
        mAnalytics = c.a((Context) mApplication);
        mAnalytics.a(mApplication);
    }

    /**
     * app is used only on the first call; later calls return the existing instance whatever is
     * passed.
     */
    public static GAhelper getInstance(Application app) {
        if (instance == null) {
            synchronized (GAhelper.class) {
                if (instance == null) {
                    instance = new GAhelper(app);
                }
            }
        }
        return instance;
    }

    /**
     * Gets a {@link m} instance for this application.
     *
     * @param trackerId {@link TrackerName} used to track this application.
     */
    public synchronized m getTracker(TrackerName trackerId) {
        // Each tracker is built once per name and cached. The method is synchronized so concurrent
        // callers share one tracker.
        if (!mTrackers.containsKey(trackerId)) {

            m t;
            if (trackerId == TrackerName.APP_TRACKER) {
                t = mAnalytics.a(R.xml.app_tracker_config);
            } else if (trackerId == TrackerName.GLOBAL_TRACKER) {
                t = mAnalytics.a((String) null);
            } else {
                // ECOMMERCE_TRACKER is built the same way as GLOBAL_TRACKER but is still cached as
                // a separate instance.
                t = mAnalytics.a((String) null);
            }
            t.c(true);
            mTrackers.put(trackerId, t);

        }
        return mTrackers.get(trackerId);
    }

    /**
     * Opt out from GoogleAnalytics tracking
     * @param optOut - whether to opt-out of tracking
     */
    public void setOptOut(final boolean optOut) {
        mAnalytics.b(optOut);
    }

    public boolean getOptOut() {
        return mAnalytics.c();
    }

    public static void sendCurrentStorageLocationEvent(m tracker,
            StorageHelper.StorageLocation storageLocation) {
        tracker.a(new g()
                .a("Preference")
                .b("Storage location")
                .c(storageLocation.toString()).a());
    }

    public static void sendPlayVideoEvent(m tracker) {
        tracker.a(new g()
                .a("MediaGallery")
                .b("Play Video").a());

    }

    public static void sendDeleteMediaItemEvent(m tracker) {
        tracker.a(new g()
                .a("MediaGallery")
                .b("Delete Video").a());
    }

    public static void sendMediaItemShareApp(m tracker, String appName) {
        tracker.a(new g()
                .a("MediaGallery")
                .b("Share Video")
                .c(appName).a());
    }

    public static void sendMediaGalleryTotalSwipes(m tracker, int swipes) {

        tracker.a(new g().a("MediaGallery").b("Total Swipes").a(swipes).a());
    }

    public static void sendCalibrationStartedEvent(m tracker) {
        tracker.a(new g().a("Interface").b("Started Calibration").a());
    }

    public static void sendCalibrationFinishedEvent(m tracker) {
        tracker.a(new g().a("Interface").b("Finished Calibration").a());
    }

    public static void sendDurationEvent(m tracker, long videoDuration) {

        String label;

        // Each label names the exclusive upper bound in seconds: 7 gives "8 seconds", 8 gives "15
        // seconds", 599 gives "10 minutes", and 1200 or more gives "long duration". The raw value
        // is attached as well.
        if (videoDuration < 8)      { label = "8 seconds";  }
        else if (videoDuration < 15) { label = "15 seconds"; }
        else if (videoDuration < 30) { label = "30 seconds"; }
        else if (videoDuration < 60) { label = "1 minute";   }
        else if (videoDuration < 600) { label = "10 minutes"; }
        else if (videoDuration < 1200) { label = "20 minutes"; }
        else {                       label = "long duration"; }

        tracker.a(new g()
                .a("Interface")
                .b("Video recording")
                .c(label)
                .a(videoDuration).a());

    }

    /**
     * Displayed PRO prompt
     * @param tracker ga tracker
     * @param action name of the action that invoked IAP
     */
    public static void sendDisplayedIAP(final m tracker, final String action) {
        // This event hit is sent without waiting for the inventory query below.
        tracker.a(new g()
                .a("IAP")
                .b("Displayed PRO prompt")
                .c(action).a());

        // Also gather information about IAP item (specifically - price)

        BillingHelper.my().checkItemInventory(new j() {

            @Override
            public void onQueryInventoryFinished(k result, l inv) {

                String currencyName;
                double  currencyValue;

                // 0.99 USD is kept when the query branch fails, the full_version item is missing,
                // or its JSON cannot be parsed.
                currencyName = "USD";
                currencyValue = 0.99;

                // getting real item price
                if (!result.d()) {

                    final o skuDetails = inv.a("full_version");
                    if (skuDetails != null && skuDetails.c() != null) {

                        SkuDetailsEnchanced newSkuDetails;
                        newSkuDetails = null;
                        try {
                            newSkuDetails = new SkuDetailsEnchanced(skuDetails.c());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.d(TAG, "JSON exception:" + e);
                        }

                        if (newSkuDetails != null) {

                            long microCurrency = newSkuDetails.getPriceAmountMicros();
                            currencyName = newSkuDetails.getPriceCurrencyCode();
                            currencyValue = 0.99; // USD
                            // Integer division comes first, so digits below a thousandth are
                            // dropped: 990,000 gives 0.99 and 1,234,567 gives 1.234. Zero micros
                            // keep 0.99 even when the currency code is not USD.
                            if (microCurrency != 0) {
                                // micro-price is "your price * 10^6"
                                currencyValue = (double) (microCurrency / 1000) / 1000;
                            }
                            // A missing or empty currency code falls back to USD while keeping the
                            // parsed amount.
                            if (currencyName == null || currencyName.isEmpty()) {
                                currencyName = "USD";
                            }
                        }
                    }
                }
                // &cu is the Measurement Protocol currency code field.
                tracker.a("&cu", currencyName);

                a_2 product = new a_2()
                        .a("full_version")
                        .b("Horizon Pro")
                        .a(currencyValue);

                com.google.android.gms.analytics.j hitBuilder =
                        new com.google.android.gms.analytics.j().a(product, action);

                tracker.a(hitBuilder.a());

            }
        });
    }

    /**
     * Purchased PRO
     * @param tracker ga tracker
     * @param action name of the action that invoked IAP
     */
    public static void sendPurchasedIAP(final m tracker, final String action,
                                        final b.a.a.a.b.m purchase) {
        tracker.a(new g()
                .a("IAP")
                .b("Purchased PRO")
                .c(action).a());

        // Also gather information about IAP item (specifically - price)

        BillingHelper.my().checkItemInventory(new j() {

            @Override
            public void onQueryInventoryFinished(k result, l inv) {

                String currencyName;
                double  currencyValue;

                // Same price lookup and fallbacks as in sendDisplayedIAP.
                currencyName = "USD";
                currencyValue = 0.99;

                // getting real item price
                if (!result.d()) {

                    final o skuDetails = inv.a("full_version");
                    if (skuDetails != null && skuDetails.c() != null) {

                        SkuDetailsEnchanced newSkuDetails;
                        newSkuDetails = null;
                        try {
                            newSkuDetails = new SkuDetailsEnchanced(skuDetails.c());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.d(TAG, "JSON exception:" + e);
                        }

                        if (newSkuDetails != null) {

                            long microCurrency = newSkuDetails.getPriceAmountMicros();
                            currencyName = newSkuDetails.getPriceCurrencyCode();
                            currencyValue = 0.99; // USD
                            if (microCurrency != 0) {
                                // micro-price is "your price * 10^6"
                                currencyValue = (double) (microCurrency / 1000) / 1000;
                            }
                            if (currencyName == null || currencyName.isEmpty()) {
                                currencyName = "USD";
                            }
                        }
                    }
                }
                tracker.a("&cu", currencyName);

                // With a null purchase, only the event hit above is sent.
                if (purchase != null) {

                    String orderId;
                    orderId = purchase.b();
                    if (orderId == null || orderId.isEmpty()) {
                        // if can't find orderId in Purchase object, try to parse it
                        // from the purchase data

                        PurchaseDetails purchaseDetails;
                        purchaseDetails = null;

                        // PurchaseDetails reads "orderId" from this JSON; a missing key yields an
                        // empty string.
                        if (purchase.g() != null) {
                            try {
                                purchaseDetails = new PurchaseDetails(purchase.g());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.d(TAG, "JSON exception:" + e);
                            }
                        }
                        if (purchaseDetails != null) {
                            orderId = purchaseDetails.getOrderId();
                        }
                    }
                    // The purchase hit is sent only when a non-empty order id was found by either
                    // route.
                    if (orderId != null && !orderId.isEmpty()) {

                        a_2 product = new a_2()
                                .a("full_version")
                                .b("Horizon Pro")
                                .a(currencyValue)
                                .a(1);

                        b_2 productAction = new b_2("purchase")
                                .a(currencyValue)
                                .a(orderId)
                                .b(BillingHelper.my().getConnectedAppstoreName());

                        com.google.android.gms.analytics.j hitBuilder =
                                new com.google.android.gms.analytics.j()
                                .a(product)
                                .a(productAction);

                        tracker.a(hitBuilder.a());

                    }
                }

            }
        });
    }
}
