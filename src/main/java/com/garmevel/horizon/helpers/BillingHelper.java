/*
 * Process-wide singleton that owns the billing connection, runs billing operations one at a time
 * and records the full-version purchase. register(Context) creates the instance, whose constructor
 * builds b.a.a.j with the store key map and starts setup. The setup callback sets the flags,
 * checks for an existing purchase when the settings show none, and then drains or drops the queue.
 * Each public operation wraps its work in a Runnable for scheduleRunnable, which runs it at once
 * when setup succeeded and nothing is in flight, queues it while setup is pending or busy, and
 * discards it after setup failure. Only listenerWasCalled clears the in-flight flag, so each
 * billing callback must call it for queued work to continue.
 */
package com.garmevel.horizon.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import b.a.a.a.b.c;
import b.a.a.a.b.i;
import b.a.a.a.b.j;
import b.a.a.a.b.k;
import b.a.a.a.b.l;
import b.a.a.a.b.m;
import b.a.a.ap;
import b.a.a.aq;

import com.google.common.eventbus.EventBus;
import com.garmevel.horizon.events.purchaseCompletedSuccessfullyEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BillingHelper
{
    public static final String TAG = "BillingActivity";

    // REPLACE with your key
    private static final String ALK1 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnQrf895egxDKyOwqDqWmr";
    private static final String ALK2 = "cGlwYZd7Vo5eWkQCRLCQaEe2etZQuLxXuOK1LZDt4T4TLktMrARGROiIzHeohTQmdH";
    private static final String ALK3 = "DqG9VxL7/OG7Zy9NDLzWl9kkIpRA7MVuFBesgRF0rtteUsTG5uZU7csp4Ud5HQAkUH";
    private static final String ALK4 = "Pppvk5btYi44Lxr0HMlRAjrO/b/FzRG0J4LXdSAIl3QNBfcpH1IVJjMhXy9UYvQua0csgsHKd3mLW2";
    private static final String ALK5 = "3s/0wGKUjYO5skY7qBXxxThWttO3U1k7sqwOPVy55qp2t6fSsuzJjILWY+hUu/POKAoapXEeAisvPkJiwn3nEMy4khCQDCCguqb8SWN336IlaiwIDAQAB";

    // REPLACE with your expected product info
    public static final String FULL_VERSION_DEFAULT_CURRENCY  = "USD";
    public static final String FULL_VERSION_SKU               = "full_version";                                    // google store product identifier
    public static final String FULL_VERSION_AMAZON_SKU        = "full_version_amazon";                             // amazon store product identifier
    public static final double FULL_VERSION_DEFAULT_PRICE     = 0.99;
    /**
     * Sent with every purchase launch and compared by BillingCompletedListener against info.e()
     * for "com.google.play" purchases, so both uses must see the same value.
     */
    public static final String FULL_VERSION_DEV_PAYLOAD       = "324gdsdg24357udhehwradfscsdhrytADFasd";
    /**
     * Passed with the purchase launch in startFullPurchase; results under this code reach the
     * billing object only if the activity forwards them to handleActivityResult.
     */
    public static final int    FULL_VERSION_REQ_CODE          = 12043;

    // public keys of the stores whose purchases are verified
    public static final Map<String,String> STORE_KEYS_MAP     = new HashMap<>();

    static
    {
        // The five pieces are joined in this order into the value stored for "com.google.play", so
        // editing or reordering any piece changes what is passed to the billing object.
        STORE_KEYS_MAP.put("com.google.play", ALK1 + ALK2 + ALK3 + ALK4 + ALK5);   // google play
        // Runs once at class load, before any constructor, passing FULL_VERSION_SKU, the
        // "com.amazon.apps" store name and FULL_VERSION_AMAZON_SKU to aq.a().a(...).
        aq.a().a(FULL_VERSION_SKU, "com.amazon.apps", FULL_VERSION_AMAZON_SKU);        // amazon app store
    }

    private   EventBus bus = null;
    /**
     * mSetupComplete becomes true when the setup callback runs, whatever its outcome, and
     * mSetupFailed separates the outcomes. Before that callback both are false, which makes
     * scheduleRunnable queue work.
     */
    boolean                    mSetupComplete     = false;
    boolean                    mSetupFailed       = false;

    /**
     * mAsyncInProgress == true means an asynchronous operation is in progress.
     * <p>
     * While mAsyncInProgress == true, all further In-App Billing operations are
     * disallowed.
     */
    private boolean            mAsyncInProgress   = false;

    /**
     * Queue of enqueued runnables. List of operations that failed to complete
     * asynchronously because of In-App Billing service was not setup or
     * an asynchronous operation was in progress.
     */
    private ArrayList<Runnable> mRunnableQueue    = new ArrayList<Runnable>();

    /** The In-App Billing processor object for sending requests. */
    protected b.a.a.j mIAPHelper;

    /**
     * Context given to register; SettingsHelper reads and writes the purchase flag through it.
     */
    Context mContext;

    /**
     * Set by register and cleared by unregister; my() returns null outside that window.
     */
    private static BillingHelper currentInstance = null;

    /**
     * On success it posts an empty Runnable to the main thread; failures are ignored.
     */
    protected final BillingCompletedListener examplePurchaseFinishedListener = new BillingCompletedListener()
    {
        @Override
        public void purchaseCompleted(boolean sucessful, int responseCode, TransactionType transactionType, Object info)
        {
            if (sucessful)
            {
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {

                    }
                });
            }
        }
    };

    /**
     * Only logs when result.d() is true; unlike the BillingCompletedListener callbacks, it does
     * not call listenerWasCalled.
     */
    protected j ExampleQueryFinishedListener = new j()
    {
        @Override
        public void onQueryInventoryFinished(k result, l inventory)
        {
            if (result.d())
                Log.d(TAG, "Problem retrieving inventory: " + result);
        }
    };

    /** Indicates the In-App Billing service is setup and ready for use */
    public boolean didSetupSucceed()
    {
        // False both while setup is pending and after it failed.
        return this.mSetupComplete && !this.mSetupFailed;
    }

    /**
     * Indicates if Runnables can be executed at this moment
     *
     */
    final boolean canExecuteRunanble()
    {
        // Adds the in-flight check to didSetupSucceed's test, so at most one scheduled billing
        // request is outstanding at a time.
        return this.mSetupComplete && !this.mSetupFailed && !this.mAsyncInProgress;
    }

    /**
     * Perform a Runnable.
     *
     * Assumes a billing service exists and is ready for a request.
     */
    private void executeRunnable(Runnable runnable)
    {
        Log.d(TAG, "Executing runnable");

        // Set before run() so that any scheduleRunnable call made during or after this operation
        // is queued until listenerWasCalled clears the flag.
        this.mAsyncInProgress = true;
        runnable.run();
    }

    /**
     * Enqueue a Runnable.
     *
     * @param runnable
     *            The Runnable to execute
     */
    private void enqueueRunnable(Runnable runnable)
    {
        Log.d(TAG, "Enqueuing runnable");
        this.mRunnableQueue.add(runnable);
    }

    /**
     * Process the next Runnable in the queue.
     *
     * Assumes a billing service exists, ready for a request.
     */
    final void processQueue()
    {
        Log.d(TAG, "Queued runnables: " + this.mRunnableQueue.size());

        if (!this.mRunnableQueue.isEmpty())
        {
            // The oldest Runnable runs first; remove(Object) takes out the first matching element,
            // which is this same instance at index 0.
            Runnable nextRunnable = this.mRunnableQueue.get(0);

            this.mRunnableQueue.remove(nextRunnable);
            // Only one Runnable runs per call; the rest wait for the next listenerWasCalled.
            this.executeRunnable(nextRunnable);
        }
    }

    /**
     * Destroy the queue
     *
     * Assumes a billing service exists, ready for a request.
     */
    final void destroyQueue()
    {
        Log.d(TAG, "Destroyning queue having runnables: " + this.mRunnableQueue.size());
        // Dropped Runnables never run, so listeners they would have passed to the billing object
        // are never called.
        this.mRunnableQueue.clear();
    }

    /** Method should be called when a listener callback is invoked */
    public void listenerWasCalled()
    {
        // Cleared before processQueue: if something is queued, executeRunnable sets the flag again
        // for it. With an empty queue the flag stays false, so the next scheduleRunnable runs at
        // once.
        this.mAsyncInProgress = false;
        this.processQueue();
    }

    final void scheduleRunnable(Runnable r)
    {
        // Example: before setup finishes both flags are false, so canExecuteRunanble() is false
        // and mSetupFailed is false, and the Runnable is queued. After a failed setup it is logged
        // and dropped.
        if (this.canExecuteRunanble())
            this.executeRunnable(r);
        // Check for in-app mAsyncInProgress and enqueue
        else if (!this.mSetupFailed)
            this.enqueueRunnable(r);
            // if mSetup failed discard operation
        else
            Log.d(TAG, "Discarding runnable");
    }

    // --------------------------------------------------------------------------
    // Singleton method
    // --------------------------------------------------------------------------

    public static BillingHelper my()
    {
        if (currentInstance == null) {}
        // Returns null until register has been called and again after unregister.
        return currentInstance;
    }

    public static void register(Context context)
    {
        // Repeated calls keep the first instance and its context.
        if (currentInstance == null)
            currentInstance = new BillingHelper(context);
    }

    public static void unregister()
    {
        if (currentInstance != null)
        {
            // Calls mIAPHelper.c() before the references are dropped; the queue and flags go away
            // with the discarded instance.
            if (currentInstance.mIAPHelper != null)
                currentInstance.mIAPHelper.c();

            currentInstance.mIAPHelper = null;
            currentInstance            = null;
        }
    }

    public BillingHelper(Context context)
    {
        this.mContext  = context;
        this.bus = new EventBus("IAB");

        // STORE_KEYS_MAP is passed to the builder here; the static block has filled it during
        // class initialization, before any constructor runs.
        ap params = new ap().a(0).b(2).a(STORE_KEYS_MAP);
        this.mIAPHelper = new b.a.a.j(context, params.a());

        // start setup; the listener is notified when the billing service is ready
        this.mIAPHelper.a(new i()
        {
            @Override
            public void onIabSetupFinished(k result)
            {
                // Set on both outcomes so setup no longer counts as pending; failure is recorded
                // separately below.
                mSetupComplete = true;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                if (!result.c())
                {
                    Log.d(TAG, "Problem setting up In-app Billing: " + result);
                    // A failed setup makes every later scheduleRunnable call discard its Runnable.
                    mSetupFailed = true;
                }
                else
                {
                    Log.d(TAG, "In-app Billing setup finished successfully");

                    if (!SettingsHelper.isPurchased(mContext))
                    {
                        // Setup now counts as complete, so scheduleRunnable runs this check at
                        // once and sets the in-flight flag. The queue drain below is then skipped,
                        // and queued work starts when the inventory callback calls
                        // listenerWasCalled. The empty override still lets the base class call
                        // setPurchased when the item is found.
                        checkFullPurchase(new BillingCompletedListener()
                        {
                            @Override
                            public void purchaseCompleted(boolean sucessful, int responseCode, TransactionType transactionType, Object info)
                            {

                            }
                        });
                    }
                }

                // destroy queue if setup failed
                if (mSetupFailed)
                    destroyQueue();

                // execute all queued operations
                if (canExecuteRunanble())
                    processQueue();
            }
        });
    }

    public EventBus getEventBus()
    {
        return this.bus;
    }

    // --------------------------------------------------------------------------
    // activity life cycle
    // --------------------------------------------------------------------------

    /**
     * Handle the billing responses from connected store. You have to call this
     * method from your activity onActivityResult with the proper request code.
     *
     * @param requestCode
     *            Passed in to onActivityResult
     * @param resultCode
     *            Passed in to onActivityResult
     * @param data
     *            Passed in to onActivityResult
     * @return whether or not the activity result was handled
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returns whatever mIAPHelper.a(...) reports for these three values.
        return this.mIAPHelper.a(requestCode, resultCode, data);
    }

    // --------------------------------------------------------------------------
    // setup and shutdown methods
    // --------------------------------------------------------------------------

    /** @return the billing provider name */
    public String getConnectedAppstoreName()
    {
        return mIAPHelper.a();
    }

    // --------------------------------------------------------------------------
    // query methods
    // --------------------------------------------------------------------------

    /**
     * Checks if full version is available for purchase.
     *
     * @param queryFinishedListener Callback when this check is completed.
     */
    public void checkItemInventory(final j queryFinishedListener)
    {
        // Queued like the other operations. The wrapper callback calls listenerWasCalled before
        // handing the result on, so the caller's j does not need to.
        this.scheduleRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                final ArrayList<String> skuList = new ArrayList<String>();
                skuList.add(FULL_VERSION_SKU);

                mIAPHelper.a(true, skuList, new j()
                {
                    @Override
                    public void onQueryInventoryFinished(k result, l inventory)
                    {
                        BillingHelper.my().listenerWasCalled();
                        queryFinishedListener.onQueryInventoryFinished(result, inventory);
                    }
                });
            }
        });
    }

    /**
     * Checks if full version is available for purchase.
     */
    public l checkItemInventory()
    {
        // Synchronous variant: it bypasses the queue and the in-flight flag and calls
        // mIAPHelper.a(true, skuList) on the calling thread. It returns null when setup is pending
        // or failed, or when that call throws c.
        l toReturn = null;

        if (this.mSetupComplete && !this.mSetupFailed)
        {
            // retrieve information about items we can purchase
            final ArrayList<String> skuList = new ArrayList<String>();
            skuList.add(FULL_VERSION_SKU);

            try
            {
                toReturn = this.mIAPHelper.a(true, skuList);
            }
            catch (c e)
            {
                e.printStackTrace();
            }
        }

        return toReturn;
    }

    // --------------------------------------------------------------------------
    // purchase methods
    // --------------------------------------------------------------------------

    /**
     * Starts full purchase flow, provided an ok result from inventory check
     *
     * @param activity Activity to process the transaction
     * @param listener Callback when this action is completed
     */
    public void startFullPurchase(final Activity activity, final BillingCompletedListener listener)
    {
        // The listener gets the purchase result; as a BillingCompletedListener it calls
        // listenerWasCalled, which releases the queue.
        this.scheduleRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                // start purchase procedure
                try
                {
                    mIAPHelper.a(activity, BillingHelper.FULL_VERSION_SKU, BillingHelper.FULL_VERSION_REQ_CODE, listener, BillingHelper.FULL_VERSION_DEV_PAYLOAD);
                }
                catch (IllegalStateException e)
                {
                    // The exception is logged and not rethrown.
                    Log.e(BillingHelper.TAG, Log.getStackTraceString(e));
                }
            }
        });
    }

    /**
     * Checks full version purchase status.
     *
     * @param listener Callback when this check is completed.
     */
    public void checkFullPurchase(final BillingCompletedListener listener)
    {
        this.scheduleRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                Log.d(TAG, "Checking full purchase");
                // listener is a BillingCompletedListener, so its onQueryInventoryFinished calls
                // listenerWasCalled, and calls setPurchased when the SKU is owned.
                mIAPHelper.a(listener);
            }
        });
    }

    /**
     * Sets app as purchased and fires purchaseCompletedSuccessfullyEvent event
     */
    public void setPurchased()
    {
        Context appContext = this.mContext;
        // Stored before the bus post, so subscribers to purchaseCompletedSuccessfullyEvent already
        // see the flag through SettingsHelper.
        SettingsHelper.setPurchased(appContext);

        if (this.bus != null)
            this.bus.post(new purchaseCompletedSuccessfullyEvent());

    }

    // --------------------------------------------------------------------------
    // method to consume all purchases.
    // --------------------------------------------------------------------------

    /**
     * Consumes existing purchases if any
     *
     * @param listener Callback when this operation is completed
     */
    public void consumePurchase(final BillingCompletedListener listener)
    {
        this.scheduleRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                ArrayList<String> skuList = new ArrayList<String>();
                skuList.add(BillingHelper.FULL_VERSION_SKU);

                mIAPHelper.a(true, skuList, new j()
                {
                    @Override
                    public void onQueryInventoryFinished(k result, final l inventory)
                    {
                        // Called before the consume step is scheduled. If nothing else is queued,
                        // the consume Runnable then runs at once; otherwise it goes to the end of
                        // the queue. On a query error or a missing SKU, listener is never called.
                        BillingHelper.my().listenerWasCalled();

                        if (result.d())
                            Log.d(TAG, "Problem retrieving inventory: " + result);
                        else
                        {
                            // does the user have the full version?
                            if (inventory.c(BillingHelper.FULL_VERSION_SKU))
                            {
                                Log.i(TAG, "Purchase found, consuming...");

                                // Final so that the inner Runnable can capture it; this is the
                                // object handed to the consume call.
                                final m purchase = inventory.b(BillingHelper.FULL_VERSION_SKU);

                                Runnable consumeRunnable = new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // listener's onConsumeFinished then reports
                                        // CONSUMPTION_SUCCESSFUL or FAILED and calls
                                        // listenerWasCalled to release the slot.
                                        mIAPHelper.a(purchase, listener);
                                    }
                                };

                                scheduleRunnable(consumeRunnable);
                            }
                            else
                                Log.d(TAG, "Purchase not found, will not consume...");
                        }
                    }
                });
            }
        });
    }
}
