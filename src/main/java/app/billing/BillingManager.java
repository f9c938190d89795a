/*
 * Sells one in-app item, "full_version", through the Play Billing client: it connects, looks up
 * the item's price, starts the purchase flow, and verifies, acknowledges and records completed
 * purchases. A single shared instance is made by init and read by getInstance, which throws if
 * init has not run first. The constructor builds the client and connects at once. A successful
 * setup queries the product details and the owned purchases, but only while PurchasePrefs does not
 * yet record the full version. Purchases from the update listener and from the purchase query all
 * go through acknowledgePurchase, which checks the signature and then grants premium by writing
 * PurchasePrefs and posting a PurchaseCompletedEvent.
 */
package app.billing;

import collect.ImmutableList;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import bus.EventDispatcher;
import events.PurchaseCompletedEvent;
import util.SignatureVerifier;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;

public class BillingManager {
    public static final String TAG = "a";
    /**
     * Set once by init; a later init call keeps the first instance and ignores the new context.
     */
    public static BillingManager instance;

    /**
     * Bound to the main looper, so the details, purchase-query and acknowledge callbacks can move
     * their work onto the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Context context;
    public EventDispatcher eventBus = null;

    public final BillingClient billingClient;
    public ProductDetails productDetails;
    /**
     * Stays null until the product-details callback finds a one-time offer; from then on
     * requestPrice answers at once.
     */
    public String price;
    /**
     * Set when setup returns a non-OK result; after that, requestPrice calls made while price is
     * still null neither run nor keep their callback.
     */
    public boolean connectionFailed;
    /**
     * Counts reconnect attempts made through scheduleRetry, which stops once this reaches 10.
     */
    public int retryCount;
    /**
     * Callers waiting for the price; each is called once and the list is cleared when the price
     * arrives.
     */
    public final ArrayList<PriceCallback> pendingPriceCallbacks = new ArrayList<>();
    /**
     * Held only after launchBillingFlow returns OK, then reported to and cleared by the
     * purchases-updated listener.
     */
    public PurchaseResultListener pendingPurchaseListener;

    /**
     * Must run before getInstance; building the manager also begins the billing connection.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new BillingManager(context);
        }
    }

    public static BillingManager getInstance() {
        if (instance == null) {
            throw new RuntimeException("BillingManager instance is null");
        }
        return instance;
    }

    public BillingManager(Context context) {
        this.context = context;

        // Initialize event bus

        eventBus = new EventDispatcher("IAB");

        // Handlers
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            public final String tag = PurchasesUpdatedListener.class.getSimpleName();

            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                // OK with a non-null list sends each purchase to acknowledgePurchase; the other
                // branches handle a lost service, an item already owned, and any other failure.
                if (billingResult.b() == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        acknowledgePurchase(purchase);
                    }
                } else if (billingResult.b() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                    Log.w(tag, "Service disconnected");
                    scheduleRetry();
                } else if (billingResult.b() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    // Re-reads owned purchases, so a purchase the store already holds is still
                    // acknowledged and granted here.
                    queryPurchases();
                } else {
                    Log.w(tag, "Error on purchase update, code: " + billingResult.b() +
                            " , message: " + billingResult.a());
                }
                // Runs after every branch, so a launched flow's listener hears the b() value
                // exactly once; clearing it keeps later updates from reaching it.
                if (pendingPurchaseListener != null) {
                    pendingPurchaseListener.onResult(billingResult.b());
                    pendingPurchaseListener = null;
                }
            }
        };
        billingClient = BillingClient.newBuilder(context)
                .setListener(purchasesUpdatedListener)
                .b()
                .a();
        // Connecting in the constructor means init alone starts the setup sequence.
        startConnection();
    }

    /**
     * Called from acknowledgePurchase when f() is true, so premium is granted without a new
     * acknowledge request.
     */
    public final void grantPremium() {
        PurchasePrefs.setFullVersion(context);

        // Post the purchase event
        if (eventBus != null) {
            eventBus.post(new PurchaseCompletedEvent());
        }
    }

    /**
     * Called on the main thread once an acknowledge request returns OK; it has the same effect as
     * grantPremium.
     */
    public final void grantPremiumFromPurchase() {
        PurchasePrefs.setFullVersion(context);

        if (eventBus != null) {
            eventBus.post(new PurchaseCompletedEvent());
        }
    }

    /**
     * Returns silently when the client is not ready; a non-OK query result is ignored, and on OK
     * each purchase is passed to acknowledgePurchase on the main thread.
     */
    public void queryPurchases() {
        if (!isReady()) {
            return;
        }
        final QueryPurchasesParams.Builder params = QueryPurchasesParams.a()
                .setProductType(BillingClient.ProductType.INAPP);
        billingClient.queryPurchasesAsync(params.a(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.b() == BillingClient.BillingResponseCode.OK) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (Purchase purchase : purchases) {
                                acknowledgePurchase(purchase);
                            }
                        }
                    });
                }
            }
        });
    }

    public final void startConnection() {
        // An already ready client is not connected again, so repeated retries or calls are
        // harmless no-ops.
        if (isReady()) {
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.b() == BillingClient.BillingResponseCode.OK) {
                    // Once the full version is stored, neither the price nor the owned purchases
                    // are queried on later setups.
                    if (!PurchasePrefs.isFullVersion(context)) {
                        queryProductDetailsAsync();

                        queryPurchases();
                    }
                } else {
                    Log.w(TAG, "Error establishing connection to Play store, code: " + billingResult.b() +
                            " , message: " + billingResult.a());
                    connectionFailed = true;
                }
            }

            // This override logs and goes through scheduleRetry, which calls startConnection again
            // until the cap is reached.
            @Override
            public void b() {
                Log.w(TAG, "Could not establish connection.");
                scheduleRetry();
            }
        });
    }

    public EventDispatcher getEventBus() {
        return eventBus;
    }

    public final void scheduleRetry() {
        // Give up after 10 reconnection attempts
        if (retryCount == 10) {
            return;
        }

        retryCount += 1;
        startConnection();
    }

    /**
     * Answers at once when the price is known; otherwise queues the callback, unless setup has
     * already failed.
     */
    public void requestPrice(PriceCallback callback) {

        if (price != null)
            callback.onPrice(price);
        else {

            if (!connectionFailed)
                pendingPriceCallbacks.add(callback);
        }
    }

    public final void acknowledgePurchase(Purchase purchase) {

        if (!isReady())
            return;

        // Only a purchase whose b() contains "full_version" and whose c() equals PURCHASED is
        // handled; all others are ignored.
        if (purchase.b().contains("full_version") && purchase.c() == Purchase.PurchaseState.PURCHASED) {

            // Secure validation.
            if (!isSignatureValid(purchase)) {
                Log.w(TAG, "Could not validate signature of purchase: " + purchase);
                return;
            }

            // When f() is true, premium is granted directly; otherwise an acknowledge request is
            // sent with the d() value as its token, and premium is granted only after it succeeds.
            if (purchase.f()) {
                grantPremium();
            } else {

                final AcknowledgePurchaseParams params = AcknowledgePurchaseParams.b()
                        .setPurchaseToken(purchase.d()).a();

                billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        // A non-OK acknowledge result grants nothing and is not retried here.
                        if (billingResult.b() == BillingClient.BillingResponseCode.OK) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    grantPremiumFromPurchase();
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Gates every query, acknowledge and purchase launch; each of those returns early or reports
     * failure when this is false.
     */
    public final boolean isReady() {
        return billingClient != null && billingClient.b();
    }

    /**
     * Passes the purchase's a() and e() values to SignatureVerifier and returns its answer.
     */
    public final boolean isSignatureValid(Purchase purchase) {
        return SignatureVerifier.verify(purchase.a(), purchase.e());
    }

    public void launchPurchaseFlow(Activity activity, PurchaseResultListener listener) {

        // A client that is not ready and missing product details are both reported to the listener
        // as SERVICE_DISCONNECTED.
        if (!isReady()) {
            listener.onResult(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
            return;
        }

        if (productDetails == null) {
            listener.onResult(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
            return;
        }

        // The flow always offers the single stored item, so queryProductDetailsAsync must have
        // succeeded first.
        ImmutableList productDetailsParamsList = ImmutableList.of(
                BillingFlowParams.ProductDetailsParams.a()
                        .setProductDetails(productDetails)
                        .a()
        );

        BillingFlowParams billingFlowParams = BillingFlowParams.a()
                .setProductDetailsParamsList(productDetailsParamsList)
                .a();

        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);

        // On OK the listener is kept for the purchases-updated listener to answer later; every
        // other result is reported right away.
        if (billingResult.b() == BillingClient.BillingResponseCode.OK) {
            this.pendingPurchaseListener = listener;
        } else if (billingResult.b() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // The caller hears ITEM_ALREADY_OWNED, then the query re-reads owned purchases so
            // premium can still be granted.
            listener.onResult(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED);
            queryPurchases();
        } else {
            Log.w(TAG, "Error launching billing flow, code: " + billingResult.b() +
                    " , message: " + billingResult.a());
            listener.onResult(billingResult.b());
        }
    }

    public final void queryProductDetailsAsync() {

        if (!isReady()) {
            return;
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.a()
                        .setProductList(
                                ImmutableList.of(
                                        QueryProductDetailsParams.Product.a()
                                                .b("full_version")
                                                .c(BillingClient.ProductType.INAPP)
                                                .a()))
                        .a();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {

                        // On failure, productDetails and price stay as they were and queued price
                        // callbacks keep waiting.
                        if (billingResult.b() != BillingClient.BillingResponseCode.OK) {
                            Log.w(TAG, "Error getting product details, code: " + billingResult.b() + " , message: " + billingResult.a());
                            return;
                        }

                        for (final ProductDetails details : productDetailsList) {
                            // Only the entry whose b() equals "full_version" is used; its handling
                            // is posted so these fields change on the main thread.
                            if (details.b().equals("full_version")) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        productDetails = details;
                                        ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.a();
                                        // If a() is null, productDetails is still stored but price
                                        // stays null and the queued callbacks are kept.
                                        if (offerDetails != null) {
                                            price = offerDetails.a();
                                            for (PriceCallback callback : pendingPriceCallbacks) {
                                                callback.onPrice(price);
                                            }
                                            // Cleared after the loop, so each queued callback runs
                                            // exactly once.
                                            pendingPriceCallbacks.clear();
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
    }

    public interface PriceCallback {
        void onPrice(String price);
    }

    /**
     * Receives the response code, either from the billing flow or from the purchases-updated
     * listener.
     */
    public interface PurchaseResultListener {
        void onResult(int code);
    }
}
