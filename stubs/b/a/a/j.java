// Stand-in for OpenIAB's OpenIabHelper (not served by any registry): answers unpaid.
//
// There is no store behind it: setup succeeds, inventories hold no purchase and no price, a
// purchase flow fails with BILLING_UNAVAILABLE and consuming fails with ITEM_NOT_OWNED. Only a
// test's own call to setTestOwned / setTestPrice makes it report an owned item or a price;
// nothing else (no setting, date, key or file) does, and no production code calls them.
//
// Every listener is called later on the main looper (Handler(Looper.getMainLooper())), never from
// inside the call that started the operation: BillingHelper starts setup from its constructor
// and its listeners call BillingHelper.my(), which is set only after the constructor returns.
// Under Robolectric the callbacks run when the main looper idles.
package b.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import b.a.a.a.b.c;
import b.a.a.a.b.f;
import b.a.a.a.b.h;
import b.a.a.a.b.i;
import b.a.a.a.b.k;
import b.a.a.a.b.l;
import b.a.a.a.b.m;
import b.a.a.a.b.o;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class j
{
    /** The name the stand-in store gives itself. */
    public static final String STORE_NAME = "stand-in";

    // Set by tests only, through the static methods below.
    private static final Set<String>    sTestOwnedSkus = new HashSet<String>();
    private static final Map<String, o> sTestPrices    = new HashMap<String, o>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean       mDisposed = false;

    /**
     * Ignores both arguments, so no store is searched for or connected, unlike OpenIAB's
     * OpenIabHelper, which uses them for setup.
     */
    public j(Context context, ap options)
    {
    }

    // --------------------------------------------------------------------------
    // test-facing: the only way to make the store report a purchase or a price
    // --------------------------------------------------------------------------

    /** For tests only: makes inventory queries report sku as owned (or no longer owned). */
    public static synchronized void setTestOwned(String sku, boolean owned)
    {
        if (owned)
            sTestOwnedSkus.add(sku);
        else
            sTestOwnedSkus.remove(sku);
    }

    /**
     * For tests only: makes inventory queries with details report a price for sku.
     *
     * @param price             the price as shown, e.g. "$0.99"
     * @param priceAmountMicros the price times 1,000,000, e.g. 990000
     * @param currencyCode      e.g. "USD"
     */
    public static synchronized void setTestPrice(String sku, String price, long priceAmountMicros, String currencyCode)
    {
        String json = "{\"productId\":" + JSONObject.quote(sku)
                + ",\"type\":\"inapp\""
                + ",\"price\":" + JSONObject.quote(price)
                + ",\"price_amount_micros\":" + priceAmountMicros
                + ",\"price_currency_code\":" + JSONObject.quote(currencyCode) + "}";
        sTestPrices.put(sku, new o(price, json));
    }

    /** For tests only: back to unpaid, with no prices. */
    public static synchronized void clearTestState()
    {
        sTestOwnedSkus.clear();
        sTestPrices.clear();
    }

    private static synchronized boolean isTestOwned(String sku)
    {
        return sTestOwnedSkus.contains(sku);
    }

    private static synchronized m testPurchase(String sku)
    {
        String orderId = STORE_NAME + "." + sku;
        String json = "{\"orderId\":" + JSONObject.quote(orderId)
                + ",\"productId\":" + JSONObject.quote(sku)
                + ",\"developerPayload\":\"\"}";
        return new m(orderId, sku, "", json, STORE_NAME);
    }

    private static synchronized l inventory(boolean querySkuDetails, List<String> moreSkus)
    {
        l inventory = new l();
        for (String sku : sTestOwnedSkus)
            inventory.addPurchase(testPurchase(sku));

        if (querySkuDetails)
        {
            Set<String> skus = new HashSet<String>(sTestOwnedSkus);
            if (moreSkus != null)
                skus.addAll(moreSkus);

            for (String sku : skus)
                if (sTestPrices.containsKey(sku))
                    inventory.addSkuDetails(sku, sTestPrices.get(sku));
        }
        return inventory;
    }

    // --------------------------------------------------------------------------
    // the members the program calls
    // --------------------------------------------------------------------------

    private void deliver(Runnable callback)
    {
        if (!this.mDisposed)
            this.mHandler.post(callback);
    }

    /** Starts setup; it always succeeds. */
    public void a(final i listener)
    {
        this.deliver(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onIabSetupFinished(new k(k.OK, "Setup successful (stand-in store)"));
            }
        });
    }

    /** Disposes the helper: callbacks not yet delivered are dropped, later calls answer nothing. */
    public void c()
    {
        this.mDisposed = true;
        this.mHandler.removeCallbacksAndMessages(null);
    }

    /** Handles an activity result: the stand-in never starts an activity, so it owns no request code. */
    public boolean a(int requestCode, int resultCode, Intent data)
    {
        return false;
    }

    /** @return the name of the connected store */
    public String a()
    {
        return STORE_NAME;
    }

    /** Queries the inventory, synchronously. */
    public l a(boolean querySkuDetails, List<String> moreSkus) throws c
    {
        if (this.mDisposed)
            throw new c("Billing helper is disposed");

        return inventory(querySkuDetails, moreSkus);
    }

    /** Queries the inventory; the listener is called on the main looper. */
    public void a(boolean querySkuDetails, List<String> moreSkus, final b.a.a.a.b.j listener)
    {
        // The inventory is built at the call, on the caller's thread, where OpenIAB queries on a
        // background thread; ownership that a test changes afterwards does not reach this
        // listener.
        final l inventory = inventory(querySkuDetails, moreSkus);

        this.deliver(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onQueryInventoryFinished(new k(k.OK, "Inventory refresh successful"), inventory);
            }
        });
    }

    /** Queries the inventory without item details; the listener is called on the main looper. */
    public void a(b.a.a.a.b.j listener)
    {
        this.a(false, null, listener);
    }

    /**
     * Purchase flow: there is no store to pay, so it fails with BILLING_UNAVAILABLE, or with
     * ITEM_ALREADY_OWNED when a test made sku owned. The listener is called on the main looper.
     */
    public void a(Activity activity, String sku, int requestCode, final f listener, String developerPayload)
    {
        // activity, requestCode and developerPayload are ignored; OpenIAB's helper starts the
        // store's purchase activity with them.
        final k result;
        if (isTestOwned(sku))
            result = new k(k.ITEM_ALREADY_OWNED, "Item already owned: " + sku);
        else
            result = new k(k.BILLING_UNAVAILABLE, "Billing unavailable: no store behind the stand-in");

        this.deliver(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onIabPurchaseFinished(result, null);
            }
        });
    }

    /**
     * Consumes a purchase: succeeds (and the item is no longer owned) only when a test made its
     * SKU owned, else fails with ITEM_NOT_OWNED. The listener is called on the main looper.
     */
    public void a(final m purchase, final h listener)
    {
        final k result;
        synchronized (j.class)
        {
            if (sTestOwnedSkus.remove(purchase.d()))
                result = new k(k.OK, "Successful consume of sku " + purchase.d());
            else
                result = new k(k.ITEM_NOT_OWNED, "Item not owned: " + purchase.d());
        }

        this.deliver(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onConsumeFinished(purchase, result);
            }
        });
    }
}
