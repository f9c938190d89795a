/*
 * Turns the three billing callbacks (purchase finished, inventory query finished, consume
 * finished) into one purchaseCompleted call that carries a success flag, the raw response code, a
 * TransactionType and the callback's own result object. Every callback first calls
 * BillingHelper.my().listenerWasCalled(), which clears the helper's in-flight flag and starts the
 * next queued operation. BillingHelper must therefore be registered before any callback arrives.
 * When a result grants the full version, setPurchased runs before purchaseCompleted, so the stored
 * flag and the bus event come before the subclass's handler. Subclasses override
 * purchaseCompleted, whose default does nothing.
 */
package com.garmevel.horizon.helpers;

import android.util.Log;

import b.a.a.a.b.f;
import b.a.a.a.b.h;
import b.a.a.a.b.j;
import b.a.a.a.b.k;
import b.a.a.a.b.l;
import b.a.a.a.b.m;

public abstract class BillingCompletedListener implements f, h, j
{
    public static final String     TAG     = "BillingCompletedListener";

    /**
     * Outcome kinds passed to purchaseCompleted; FAILED covers every failing branch, including a
     * payload mismatch and a consumed item with a different SKU.
     */
    public enum TransactionType
    {
        PURCHASE_SUCCESSSFUL,
        PURCHASE_RESTORED,
        CONSUMPTION_SUCCESSFUL,
        FAILED
    }

    public String userTAG = "";

    /** Called when we have received response about purchase transaction. */
    @Override
    public void onIabPurchaseFinished(k result, m info)
    {
        BillingHelper.my().listenerWasCalled();

        // Read before branching so that every outcome, failures included, forwards the same code
        // the callback received.
        int responseCode = result.a();

        if (result.d())
        {
            Log.d("BillingActivity", "Error purchasing: " + result + " \n" + info);

            // behave as item was already bought
            if (responseCode == 7)
            {
                // On the code 7 branch the error is treated as success: the item is marked
                // purchased and reported as PURCHASE_RESTORED rather than FAILED.
                Log.i(TAG, "Already owned, restoring...");

                BillingHelper.my().setPurchased();
                this.purchaseCompleted(true, responseCode, TransactionType.PURCHASE_RESTORED, info);
            }
            else
                this.purchaseCompleted(false, responseCode, TransactionType.FAILED, info);
        }
        else

            // check purchase ID
            if (info.d().equals(BillingHelper.FULL_VERSION_SKU))
            {
                // google play transactions must carry the expected developer payload,
                // transactions from other stores are accepted as they are
                String identifier  = info.h();
                // When info.d() differs from FULL_VERSION_SKU, neither branch below runs and
                // purchaseCompleted is not called. Example: identifier "com.google.play" with a
                // payload equal to FULL_VERSION_DEV_PAYLOAD gives true, and the same identifier
                // with any other payload gives false. Any other identifier gives true without
                // reading the payload.
                boolean validated  = !identifier.equals("com.google.play") || info.e().equals(BillingHelper.FULL_VERSION_DEV_PAYLOAD);

                if (validated)
                {
                    Log.i(TAG, "Purchase successful, restoring...");

                    // setPurchased stores the flag and posts the event before the listener hears
                    // of success.
                    BillingHelper.my().setPurchased();
                    this.purchaseCompleted(true, responseCode, TransactionType.PURCHASE_SUCCESSSFUL, info);
                }
                else
                {
                    Log.d("BillingActivity", "Purchase failed validation " + result + " \n" + info);
                    this.purchaseCompleted(false, responseCode, TransactionType.FAILED, info);
                }
            }
    }

    /**
     * Callback when inventory query is completed
     * @param result The result of inventory check
     * @param inventory  Inventory information about user's current purchases
     */
    @Override
    public void onQueryInventoryFinished(k result, l inventory)
    {
        BillingHelper.my().listenerWasCalled();

        int responseCode = result.a();

        if (result.d())
        {
            Log.d("BillingActivity", "Error checking full purchase: " + result);
            this.purchaseCompleted(false, responseCode, TransactionType.FAILED, inventory);
        }
        // does the user have the premium upgrade?
        else
            if (inventory.c(BillingHelper.FULL_VERSION_SKU))
            {
                Log.i(TAG, "Purchase found, restoring...");

                BillingHelper.my().setPurchased();
                this.purchaseCompleted(true, responseCode, TransactionType.PURCHASE_RESTORED, inventory);
            }
            else
            {
                // A missing SKU is reported as FAILED with the query's own response code, so
                // callers must look at responseCode or the inventory to tell it apart from a query
                // error.
                Log.i(TAG, "Purchase not found in inventory");
                this.purchaseCompleted(false, responseCode, TransactionType.FAILED, inventory);
            }

    }

    /**
     * Callback when consumption is completed
     * @param purchase Item type that has been consumed
     * @param result The result of the consumption
     */
    @Override
    public void onConsumeFinished(m purchase, k result)
    {
        BillingHelper.my().listenerWasCalled();

        int responseCode = result.a();

        if (result.d())
        {
            Log.d("BillingActivity", "Error consuming purchase: " + purchase + "\n result:" + result);
            this.purchaseCompleted(false, responseCode, TransactionType.FAILED, purchase);
        }
        else if (BillingHelper.FULL_VERSION_SKU.equals(purchase.d()))
        {
            // The constant is on the left of equals, so a null purchase.d() falls to the failure
            // branch instead of throwing.
            Log.i(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            this.purchaseCompleted(true, responseCode, TransactionType.CONSUMPTION_SUCCESSFUL, purchase);
        }
        else
        {
            Log.d(TAG, "Consumption failed. Different SKUs. Purchase: " + purchase + ", result: " + result);
            this.purchaseCompleted(false, responseCode, TransactionType.FAILED, purchase);
        }
    }

    /**
     * Overrides receive info as an m for purchase and consume results and as an l for inventory
     * results. A FAILED type can carry either, so handlers must check the runtime type before
     * casting.
     */
    public void purchaseCompleted(boolean sucessful, int responseCode, TransactionType transactionType, Object info) {}
}
