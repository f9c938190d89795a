/*
 * Wraps a single GoogleAnalytics instance and sends the app's analytics hits through Trackers it
 * creates on demand. getInstance builds the singleton, which turns on automatic activity reports,
 * and getTracker lazily creates and caches one Tracker per TrackerName. The simple static send
 * methods take a Tracker from the caller and each send one event with a fixed category and action.
 * The two IAP methods also ask BillingHelper for inventory. In its callback they work out a price
 * and currency for the full_version item, then send an ecommerce impression or purchase hit.
 */
package com.garmevel.horizon.helpers;

import android.app.Application;
import android.util.Log;

import b.a.a.a.b.j;
import b.a.a.a.b.k;
import b.a.a.a.b.l;
import b.a.a.a.b.o;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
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
     * Volatile so that the double-checked locking in getInstance hands a fully built helper to
     * other threads.
     */
    private static volatile GAhelper instance = null;

    private HashMap<TrackerName, Tracker> mTrackers;
    private Application mApplication;
    private GoogleAnalytics mAnalytics;

    /**
     * Keeps the Application from the first getInstance call and switches on automatic activity
     * reporting for it on the shared GoogleAnalytics instance.
     */
    private GAhelper(Application app) {
        mTrackers = new HashMap<TrackerName, Tracker>();
        mApplication = null;
        mAnalytics = null;

        mApplication = app;
        mAnalytics = GoogleAnalytics.getInstance(mApplication);
        mAnalytics.enableAutoActivityReports(mApplication);
    }

    /**
     * Only the first call's Application is used; later arguments are ignored once the instance
     * exists.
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
     * Gets a {@link Tracker} instance for this application.
     *
     * @param trackerId {@link TrackerName} used to track this application.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        // Each TrackerName gets one Tracker, created on first request and cached, so repeated
        // calls return the same object. The method is synchronized so that two threads cannot
        // create duplicates for one name.
        if (!mTrackers.containsKey(trackerId)) {

            Tracker t;
            // APP_TRACKER takes its settings from the app_tracker_config XML resource.
            // GLOBAL_TRACKER and ECOMMERCE_TRACKER are both built with a null tracking id and are
            // otherwise set up identically.
            if (trackerId == TrackerName.APP_TRACKER) {
                t = mAnalytics.newTracker(R.xml.app_tracker_config);
            } else if (trackerId == TrackerName.GLOBAL_TRACKER) {
                t = mAnalytics.newTracker((String) null);
            } else {
                t = mAnalytics.newTracker((String) null);
            }
            // Advertising ID collection is enabled on every tracker this method creates.
            t.enableAdvertisingIdCollection(true);
            mTrackers.put(trackerId, t);

        }
        return mTrackers.get(trackerId);
    }

    /**
     * Opt out from GoogleAnalytics tracking
     * @param optOut - whether to opt-out of tracking
     */
    public void setOptOut(final boolean optOut) {
        // This is an app-level opt-out on the shared GoogleAnalytics instance, so it covers every
        // tracker, not only those cached here.
        mAnalytics.setAppOptOut(optOut);
    }

    public boolean getOptOut() {
        return mAnalytics.getAppOptOut();
    }

    public static void sendCurrentStorageLocationEvent(Tracker tracker,
            StorageHelper.StorageLocation storageLocation) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Preference")
                .setAction("Storage location")
                .setLabel(storageLocation.toString()).build());
    }

    public static void sendPlayVideoEvent(Tracker tracker) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("MediaGallery")
                .setAction("Play Video").build());

    }

    public static void sendDeleteMediaItemEvent(Tracker tracker) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("MediaGallery")
                .setAction("Delete Video").build());
    }

    public static void sendMediaItemShareApp(Tracker tracker, String appName) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("MediaGallery")
                .setAction("Share Video")
                .setLabel(appName).build());
    }

    public static void sendMediaGalleryTotalSwipes(Tracker tracker, int swipes) {

        tracker.send(new HitBuilders.EventBuilder().setCategory("MediaGallery").setAction("Total Swipes").setValue(swipes).build());
    }

    public static void sendCalibrationStartedEvent(Tracker tracker) {
        tracker.send(new HitBuilders.EventBuilder().setCategory("Interface").setAction("Started Calibration").build());
    }

    public static void sendCalibrationFinishedEvent(Tracker tracker) {
        tracker.send(new HitBuilders.EventBuilder().setCategory("Interface").setAction("Finished Calibration").build());
    }

    public static void sendDurationEvent(Tracker tracker, long videoDuration) {

        String label;

        // The label names the upper bound of the bucket the duration falls under, reading the
        // value as seconds as the labels imply. For example, 5 gives "8 seconds", 20 gives "30
        // seconds", 60 gives "10 minutes", and 1200 or more gives "long duration". The exact value
        // is still sent as the event value.
        if (videoDuration < 8)      { label = "8 seconds";  }
        else if (videoDuration < 15) { label = "15 seconds"; }
        else if (videoDuration < 30) { label = "30 seconds"; }
        else if (videoDuration < 60) { label = "1 minute";   }
        else if (videoDuration < 600) { label = "10 minutes"; }
        else if (videoDuration < 1200) { label = "20 minutes"; }
        else {                       label = "long duration"; }

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Interface")
                .setAction("Video recording")
                .setLabel(label)
                .setValue(videoDuration).build());

    }

    /**
     * Displayed PRO prompt
     * @param tracker ga tracker
     * @param action name of the action that invoked IAP
     */
    public static void sendDisplayedIAP(final Tracker tracker, final String action) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("IAP")
                .setAction("Displayed PRO prompt")
                .setLabel(action).build());

        // Also gather information about IAP item (specifically - price)

        BillingHelper.my().checkItemInventory(new j() {

            // The impression hit is sent only from this callback, so it depends on
            // checkItemInventory invoking it. The price falls back to 0.99 USD whenever the item's
            // details cannot be read.
            @Override
            public void onQueryInventoryFinished(k result, l inv) {

                String currencyName;
                double  currencyValue;

                currencyName = "USD";
                currencyValue = 0.99;

                // getting real item price
                if (!result.d()) {

                    // The real price is looked up only when result.d() is false and
                    // inv.a("full_version") gives an object whose c() string is non-null. That
                    // string is then parsed as JSON by SkuDetailsEnchanced.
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

                        // A parse failure above was only logged and left newSkuDetails null, so
                        // the defaults are kept and the hit is still sent.
                        if (newSkuDetails != null) {

                            long microCurrency = newSkuDetails.getPriceAmountMicros();
                            currencyName = newSkuDetails.getPriceCurrencyCode();
                            currencyValue = 0.99; // USD
                            // Micros are divided by 1000 as a long first, so only three decimals
                            // survive: 990000 gives 0.99 and 1234567 gives 1.234. Zero micros
                            // keeps the 0.99 default, while the currency code from the details is
                            // still used unless it is null or empty.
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
                // Sets the currency code field on the tracker itself, so it stays in effect for
                // later hits on this tracker, not only the one below.
                tracker.set("&cu", currencyName);

                Product product = new Product()
                        .setId("full_version")
                        .setName("Horizon Pro")
                        .setPrice(currencyValue);

                // The impression's list name is the caller's action string, which ties the
                // impression to whatever opened the prompt.
                HitBuilders.ScreenViewBuilder hitBuilder =
                        new HitBuilders.ScreenViewBuilder().addImpression(product, action);

                tracker.send(hitBuilder.build());

            }
        });
    }

    /**
     * Purchased PRO
     * @param tracker ga tracker
     * @param action name of the action that invoked IAP
     */
    public static void sendPurchasedIAP(final Tracker tracker, final String action,
                                        final b.a.a.a.b.m purchase) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("IAP")
                .setAction("Purchased PRO")
                .setLabel(action).build());

        // Also gather information about IAP item (specifically - price)

        BillingHelper.my().checkItemInventory(new j() {

            // Uses the same price lookup as sendDisplayedIAP. The purchase hit is built only
            // inside this callback, and only when an order id can be found.
            @Override
            public void onQueryInventoryFinished(k result, l inv) {

                String currencyName;
                double  currencyValue;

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
                tracker.set("&cu", currencyName);

                // A null purchase, or one with no order id from either source, produces no
                // ecommerce hit; the Purchased PRO event above has already been sent.
                if (purchase != null) {

                    String orderId;
                    orderId = purchase.b();
                    // Fallback: when purchase.b() is null or empty and purchase.g() is non-null,
                    // that string is parsed by PurchaseDetails and its orderId is used. A missing
                    // key there comes back as an empty string, which the check below still
                    // rejects.
                    if (orderId == null || orderId.isEmpty()) {
                        // if can't find orderId in Purchase object, try to parse it
                        // from the purchase data

                        PurchaseDetails purchaseDetails;
                        purchaseDetails = null;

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
                    if (orderId != null && !orderId.isEmpty()) {

                        Product product = new Product()
                                .setId("full_version")
                                .setName("Horizon Pro")
                                .setPrice(currencyValue)
                                .setQuantity(1);

                        // The revenue equals the single item's price, and the order id becomes the
                        // transaction id. The affiliation is the app store name that BillingHelper
                        // reports as connected.
                        ProductAction productAction = new ProductAction("purchase")
                                .setTransactionRevenue(currencyValue)
                                .setTransactionId(orderId)
                                .setTransactionAffiliation(BillingHelper.my().getConnectedAppstoreName());

                        HitBuilders.ScreenViewBuilder hitBuilder =
                                new HitBuilders.ScreenViewBuilder()
                                .addProduct(product)
                                .setProductAction(productAction);

                        tracker.send(hitBuilder.build());

                    }
                }

            }
        });
    }
}
