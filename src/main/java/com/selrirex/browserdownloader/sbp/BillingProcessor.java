/*
 * Wraps the Play Billing client for one delegate: initialize builds the client, registers a
 * purchase listener and starts the connection, and every other method that touches the client
 * depends on that having run. Completed purchases come from the listener, or from a re-query when
 * the item is already owned, and pass through handlePurchases into handlePurchase, which reports
 * each product id to the delegate and acknowledges the purchase. Product detail queries turn
 * prices and subscription phases into MBSKUDetails for the delegate. Purchase requests look up
 * details before launching the billing flow. Whether queries use subscription or one-time products
 * is decided by PurchaseUtils.isSubscription.
 */
package com.selrirex.browserdownloader.sbp;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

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
import com.selrirex.browserdownloader.ads.PurchaseUtils;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class BillingProcessor
{
    private static final String TAG = BillingProcessor.class.getSimpleName();

    /**
     * Callbacks into the host. onPurchaseHistoryRestored and onBillingInitialized run on a new
     * background thread, while the rest come from billing client listeners. Both onInitSKUPrices
     * forms are called for each product detail, the string form first.
     */
    public interface IBillingHandler {
        void onProductPurchased(String productId);
        void onPurchaseHistoryRestored();
        void onBillingError(int errorCode, Throwable error);
        void onBillingInitialized();
        void onInitSKUPrices(String productId, String price);
        void onInitSKUPrices(BillingProcessor.MBSKUDetails mbskuDetails);
    }

    private final Context context;
    /**
     * May be null: most paths check it before calling, and handlePurchase relies on
     * handlePurchases having checked.
     */
    private final IBillingHandler delegate;
    /**
     * Null until initialize runs; purchase, subscribe, the query methods and finalize all
     * dereference it.
     */
    private BillingClient mBillingClient;

    public BillingProcessor(Context context, IBillingHandler delegate) {
        this.context = context;
        this.delegate = delegate;
    }

    /**
     * Acts only on the PURCHASED state, so pending purchases are ignored here. It reports each
     * product id at once. If the purchase is not yet acknowledged, it acknowledges it by token and
     * reports the ids again when that returns OK, so an unacknowledged purchase reaches
     * onProductPurchased twice. Needs a non-null delegate and an initialized client.
     */
    protected void handlePurchase(final Purchase purchase) {
        Log.d(TAG, "BillingProcessor handlePurchase");
        int purchaseState = purchase.getPurchaseState();
        if (purchaseState == Purchase.PurchaseState.PURCHASED) {
            for (String folderId: purchase.getProducts()) {
                delegate.onProductPurchased(folderId);
            }

            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                // A failed acknowledgement is not reported to the delegate; the ids were already
                // delivered above.
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                int responseCode = billingResult.getResponseCode();
                                if (responseCode == BillingClient.BillingResponseCode.OK) {
                                    for (String folderId: purchase.getProducts()) {
                                        delegate.onProductPurchased(folderId);
                                    }
                                }
                            }
                        });
            }
        }
    }

    /**
     * Skips everything when there is no delegate or the list is null; an empty list does nothing.
     */
    private void handlePurchases(List<Purchase> purchases) {
        if (delegate != null && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }
    }

    /**
     * Must run before any other method that uses the client; calling it again builds a new client
     * and replaces the stored reference.
     */
    public void initialize() {

        mBillingClient = BillingClient.newBuilder(context)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult,
                                                   List<Purchase> purchases) {

                        Log.d(TAG, "onPurchasesUpdated");

                        // Three outcomes: OK with a list processes the purchases;
                        // ITEM_ALREADY_OWNED re-queries owned purchases of the current product
                        // type so the delegate learns of the existing purchase; any other code,
                        // such as a user cancel, goes to onBillingError.
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode == BillingClient.BillingResponseCode.OK
                                && purchases != null) {
                            handlePurchases(purchases);
                        }
                        else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                            // The type is read at this moment, so it follows the current value of
                            // PurchaseUtils.isSubscription, not whether subscribe or purchase
                            // started the flow.
                            final String skuType = getSKUType();
                            QueryPurchasesParams quserParams =
                                    QueryPurchasesParams.newBuilder().setProductType(skuType).build();
                            mBillingClient.queryPurchasesAsync(
                                    quserParams,
                                    new PurchasesResponseListener() {
                                        @Override
                                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                                            // The query's result code is not checked;
                                            // handlePurchases tolerates a null list.
                                            handlePurchases(list);
                                        }
                                    }
                            );
                        } else if (delegate != null) {
                            delegate.onBillingError(responseCode, null);
                        }
                    }
                })
                .enablePendingPurchases()
                .build();


        // The connection is asynchronous. Until onBillingSetupFinished reports OK the client is
        // not ready, and subscribe and purchase do nothing during that time.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                Log.d(TAG, "onBillingSetupFinished");

                if (delegate != null) {
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        // Runs the two readiness callbacks on a fresh thread, not the listener's
                        // thread, so delegate code that touches UI must post back itself.
                        // History-restored always comes before initialized.
                        new Thread() {
                            public void run() {
                                delegate.onPurchaseHistoryRestored();
                                delegate.onBillingInitialized();
                            }
                        }.start();
                    } else if (delegate != null) {
                        delegate.onBillingError(responseCode, null);
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

                // Only logged; no reconnect is attempted here, so the client stays disconnected
                // until initialize runs again.
                Log.d(TAG, "onBillingServiceDisconnected");
            }
        });
    }

    /**
     * Ends the connection when the object is collected, but only if the client reports ready.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if(mBillingClient.isReady()) {
            mBillingClient.endConnection();
        }
    }

    /**
     * Returns SUBS when PurchaseUtils.isSubscription returns true, otherwise INAPP. Used by the
     * listing and owned-product queries and by the already-owned re-query.
     */
    private String getSKUType() {
        final String skuType = PurchaseUtils.isSubscription() ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
        return skuType;
    }

    /**
     * Queries one product of the current type and reports its price asynchronously through both
     * onInitSKUPrices overloads. A non-OK result ends silently with no delegate call.
     */
    public void getPurchaseListingDetails(String productId) {
        final String skuType = getSKUType();

        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(skuType)
                        .build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();


        mBillingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> productDetailsList) {

                        Log.d(TAG, "onProductDetailsResponse");

                        int responseCode = billingResult.getResponseCode();
                        if (responseCode != BillingClient.BillingResponseCode.OK) {
                            return;
                        }
                        for(ProductDetails skuDetails: productDetailsList) {
                            Log.d(TAG, "onProductDetailsResponse="+skuDetails);
                            String prod_id = skuDetails.getProductId();
                            // For one-time products this is the formatted one-time offer price.
                            // Subscriptions have no one-time offer, so price stays empty here and
                            // is filled from subsPrice below.
                            String price = "";
                            if (skuDetails.getOneTimePurchaseOfferDetails() != null) {
                                price = skuDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                            }
                            String title = skuDetails.getTitle();

                            String subsPrice = price;
                            String period = "";
                            String trialPeriod = "";
                            // Walks every pricing phase of every offer. A paid phase sets
                            // subsPrice and period, a zero-priced phase sets trialPeriod, and
                            // later phases overwrite earlier ones. For example, phases (0 micros,
                            // P1W) then (4990000 micros, P1M) give trialPeriod P1W, period P1M and
                            // subsPrice equal to the second phase's formatted price.
                            if (TextUtils.equals(skuType, BillingClient.SkuType.SUBS)) {
                                List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = skuDetails.getSubscriptionOfferDetails();
                                if (subscriptionOfferDetails != null) {
                                    for (ProductDetails.SubscriptionOfferDetails details: subscriptionOfferDetails) {
                                        ProductDetails.PricingPhases phases = details.getPricingPhases();
                                        for (ProductDetails.PricingPhase phase : phases.getPricingPhaseList()) {
                                            if (phase.getPriceAmountMicros() > 0) {
                                                subsPrice = phase.getFormattedPrice();
                                                period = phase.getBillingPeriod();
                                            } else {
                                                trialPeriod = phase.getBillingPeriod();
                                            }
                                        }
                                    }
                                }
                            }
                            // Only subscriptions reach this with an empty price, so the string
                            // overload receives the last paid phase price; for in-app products
                            // subsPrice already equals price.
                            if (TextUtils.isEmpty(price)) {
                                price = subsPrice;
                            }

                            // For in-app products, period and trialPeriod stay empty strings.
                            MBSKUDetails mbskuDetails = new MBSKUDetails(prod_id, title, subsPrice, period, trialPeriod);
                            if (delegate != null) {
                                delegate.onInitSKUPrices(prod_id, price);
                                delegate.onInitSKUPrices(mbskuDetails);
                            }
                        }
                    }
                }
        );
    }


    /**
     * Immutable summary of one product. The periods are the billing library's ISO 8601 period
     * strings, or empty for a non-subscription or when no matching phase exists.
     */
    public static class MBSKUDetails {
        private final String sku;
        private final String title;
        private final String price;
        private final String subscriptionPeriod;
        private final String freeTrialPeriod;

        public MBSKUDetails(String sku, String title, String price, String subscriptionPeriod, String freeTrialPeriod) {
            this.sku = sku;
            this.title = title;
            this.price = price;
            this.subscriptionPeriod = subscriptionPeriod;
            this.freeTrialPeriod = freeTrialPeriod;
        }

        public String getFreeTrialPeriod() {
            return freeTrialPeriod;
        }

        public String getPrice() {
            return price;
        }

        public String getSku() {
            return sku;
        }

        public String getSubscriptionPeriod() {
            return subscriptionPeriod;
        }

        public String getTitle() {
            return title;
        }
    }


    /**
     * Receives the product ids of PURCHASED purchases collected by listOwnedProducts.
     */
    public interface BillingOwnedProdListener {
        void onResult(List<String> prodIdList);
    }

    /**
     * Receives the purchase list from getSubscribes unfiltered, despite the parameter name.
     */
    public interface BillingSubsListener {
        void onResult(List<Purchase> prodIdList);
    }

    /**
     * Always queries subscription purchases, regardless of getSKUType. It hands the list to the
     * listener without checking the result code or the purchase state. A null listener makes it a
     * no-op.
     */
    public void getSubscribes(final BillingSubsListener delegate) {
        if (delegate == null) { return; }

        QueryPurchasesParams quserParams =
                QueryPurchasesParams.newBuilder().setProductType("subs").build();
        mBillingClient.queryPurchasesAsync(
                quserParams,
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        delegate.onResult(purchases);
                    }
                }
        );
    }

    /**
     * Pure check over a list such as the one from getSubscribes. It returns true as soon as any
     * purchase lists productId, whatever that purchase's state, and false for a null or empty
     * list. productId must be non-null.
     */
    public boolean isSubscribed(List<Purchase> purchases, String productId) {
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                for (String prodId: purchase.getProducts()) {
                    if (productId.equals(prodId)) {
                        purchase.getOriginalJson();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Collects the ids of PURCHASED purchases of the current type, skipping pending ones, and
     * delivers them in one list. The result code is not checked, and a purchase with several
     * products adds each of its ids.
     */
    public void listOwnedProducts(final BillingOwnedProdListener delegate) {
        if (delegate == null) {
            return;
        }

        final String skuType = getSKUType();
        final ArrayList<String> res = new ArrayList<>();
        QueryPurchasesParams quserParams =
                QueryPurchasesParams.newBuilder().setProductType(skuType).build();
        mBillingClient.queryPurchasesAsync(
                quserParams,
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        for (Purchase purchase : purchases) {
                            int purchaseState = purchase.getPurchaseState();
                            if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                                res.addAll(purchase.getProducts());
                            }
                        }
                        delegate.onResult(res);
                    }
                }
        );
    }

    /**
     * Does nothing, and calls no error callback, when the client is not ready.
     */
    public void subscribe(final Activity activity, String folderId) {
        if (mBillingClient.isReady()) {
            initiatePurchase(activity, folderId, BillingClient.SkuType.SUBS);
        }
    }

    /**
     * Same as subscribe, but for one-time products.
     */
    public void purchase(final Activity activity, String folderId) {
        if (mBillingClient.isReady()) {
            initiatePurchase(activity, folderId, BillingClient.SkuType.INAPP);
        }
    }

    /**
     * Looks up the product's details first because launching the flow needs a ProductDetails
     * object. Errors arrive through onBillingError, with -100 used when the query succeeds but
     * returns no product.
     */
    private void initiatePurchase(final Activity activity, String folderId, String purchaseType) {

        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(folderId)
                        .setProductType(purchaseType)
                        .build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();


        mBillingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> productDetailsList) {

                        Log.d(TAG, "initiatePurchase onProductDetailsResponse");

                        int responseCode = billingResult.getResponseCode();

                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            if (productDetailsList.size() > 0) {
                                ProductDetails productDetails = productDetailsList.get(0);

                                // Subscriptions use the first offer's token. One-time products
                                // have no offer details, so the token stays empty, and a missing
                                // first offer is caught and also falls back to empty.
                                String offerToken = "";
                                if (productDetails.getSubscriptionOfferDetails() != null) {
                                    try {
                                        offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
                                    } catch (Exception exc) {
                                        offerToken = "";
                                    }
                                }
                                ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                        ImmutableList.of(
                                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                                        // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                                        .setProductDetails(productDetails)
                                                        // to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
                                                        // for a list of offers that are available to the user
                                                        .setOfferToken(offerToken)
                                                        .build()
                                        );
                                // The outcome is not returned here; it arrives later in the
                                // PurchasesUpdatedListener set up in initialize.
                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(productDetailsParamsList)
                                        .build();
                                // Launch the billing flow
                                mBillingClient.launchBillingFlow(activity, billingFlowParams);
                            } else if (delegate != null) {
                                delegate.onBillingError(-100, null);
                            }
                        } else if (delegate != null) {
                            delegate.onBillingError(responseCode, null);
                        }
                    }
                }
        );
    }
}
