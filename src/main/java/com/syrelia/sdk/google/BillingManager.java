/*
 * Drives Google Play purchases for the SDK through one shared instance: it looks up a product,
 * launches the purchase flow, has the SDK server verify a completed purchase, then consumes it and
 * reports to a single PurchaseCallback. Queries, purchase launches and consumes go through
 * runWhenConnected, which runs them at once when connected or first starts a connection and runs
 * them after a successful setup. querySku tries in-app products and then subscriptions before
 * launching the flow, and the client answers through onPurchasesUpdated. handlePurchase checks the
 * stored OrderInfo for the product, verifies with the server, and either consumes the purchase or
 * uploads a failure report.
 */
package com.syrelia.sdk.google;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.syrelia.sdk.ApiRequests;
import com.syrelia.sdk.SdkConfig;
import com.syrelia.sdk.response.ApiResponse;
import com.syrelia.sdk.response.ResponseHandler;
import com.syrelia.sdk.model.OrderInfo;
import com.syrelia.sdk.stats.NewUserHelper;
import com.syrelia.sdk.utils.LocalStore;
import com.syrelia.sdk.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Registered as the client's purchase listener in the constructor, so purchase-flow results arrive
 * at onPurchasesUpdated.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private final Activity activity;
    private BillingClient billingClient;
    /**
     * Set true on a successful setup and false when the service disconnects; while it is false,
     * runWhenConnected starts a new connection before each request.
     */
    private boolean connected;
    /**
     * Created on the first consumeWithCallback call; it holds tokens whose consume returned OK, so
     * repeat consumes of those tokens are skipped.
     */
    private Set<String> consumedTokens;
    private PurchaseCallback listener;
    private int lastResponseCode;
    /**
     * Set only by getOrCreate; a BillingManager built directly with the public constructor is not
     * stored here.
     */
    private static BillingManager instance = null;
    /**
     * Purchases handed to handlePurchase, without duplicates; emptied when a purchase query
     * succeeds.
     */
    private final List<Purchase> purchases = new ArrayList();

    public static BillingManager getInstance() {
        return instance;
    }

    /**
     * The first Activity passed in is kept for the life of the instance; later calls return the
     * same object and ignore their argument.
     */
    public static BillingManager getOrCreate(Activity activity) {
        if (instance == null) {
            instance = new BillingManager(activity);
        }
        return instance;
    }

    /**
     * Returns the shared instance rather than this, so chaining continues on the getOrCreate
     * object.
     */
    public BillingManager setPurchaseCallback(PurchaseCallback listener) {
        this.listener = listener;
        return instance;
    }

    /**
     * Only builds the client; no connection is opened until the first request passes through
     * runWhenConnected.
     */
    public BillingManager(Activity activity) {
        Logger.debug("BillingManager", "Creating Billing client.");
        this.activity = activity;
        this.billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        Logger.debug("BillingManager", "Starting setup.");
    }

    @Override // com.android.billingclient.api.PurchasesUpdatedListener
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Response codes follow BillingClient.BillingResponseCode: 0 is OK, 1 is USER_CANCELED and
        // 7 is ITEM_ALREADY_OWNED. An OK result with a null list falls through to the last branch
        // and is reported as an error with code 0.
        if (billingResult.getResponseCode() == 0 && purchases != null) {
            Logger.info("BillingManager", "onPurchasesUpdated() - chasesSize:" + purchases.size());
            if (this.listener != null) {
                this.listener.onPurchasesUpdated(purchases);
            }
        } else if (billingResult.getResponseCode() == 1) {
            if (this.listener != null) {
                this.listener.onError(billingResult.getResponseCode(), billingResult.getDebugMessage());
            }
            Logger.info("BillingManager", "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else if (billingResult.getResponseCode() == 7) {
            // An already-owned item is not an error here: owned purchases are queried again and
            // come back through handleQueryResult into this method with code 0.
            queryPurchases();
        } else {
            Logger.info("BillingManager", "onPurchasesUpdated() got unknown responseCode: " + billingResult.getResponseCode());
            if (this.listener != null) {
                this.listener.onError(billingResult.getResponseCode(), billingResult.getDebugMessage());
            }
        }
    }

    /**
     * Looks the sku up as an in-app product first. If that query fails or finds nothing, the same
     * list is queried as a subscription, and only when that query also fails or is empty is
     * onError called.
     */
    public void querySku(String sku) {
        final List skuList = new ArrayList();
        skuList.add(sku);
        querySkuDetails(BillingClient.SkuType.INAPP, skuList, new SkuDetailsResponseListener() {
            @Override // com.android.billingclient.api.SkuDetailsResponseListener
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() == 0 && !skuDetailsList.isEmpty()) {
                    for (SkuDetails details : skuDetailsList) {
                        // Each returned detail starts its own purchase flow, using the type the
                        // details report.
                        BillingManager.this.startPurchase(details, details.getType());
                    }
                    return;
                }
                // Not found as an in-app product, try subscriptions
                BillingManager.this.querySkuDetails(BillingClient.SkuType.SUBS, skuList, new SkuDetailsResponseListener() {
                    @Override // com.android.billingclient.api.SkuDetailsResponseListener
                    public void onSkuDetailsResponse(BillingResult billingResult1, List<SkuDetails> skuDetailsList1) {
                        if (billingResult1.getResponseCode() == 0 && !skuDetailsList1.isEmpty()) {
                            for (SkuDetails details1 : skuDetailsList1) {
                                BillingManager.this.startPurchase(details1, details1.getType());
                            }
                        } else if (BillingManager.this.listener != null) {
                            // The code passed is the subscription query's, so an OK query that
                            // found nothing reports code 0.
                            BillingManager.this.listener.onError(billingResult1.getResponseCode(), "SkuDetailList is empty");
                        }
                    }
                });
            }
        });
    }

    /**
     * Orders are stored per product under "Order" plus the id, so product "gem1" uses key
     * "Ordergem1", and a later save for it replaces the earlier order.
     */
    public void saveOrderInfo(String productId, OrderInfo orderInfo) {
        LocalStore.getInstance(this.activity).save("Order" + productId, orderInfo);
    }

    public OrderInfo getOrderInfo(String productId) {
        return (OrderInfo) LocalStore.getInstance(this.activity).getObject("Order" + productId);
    }

    /**
     * Does nothing when no order is stored or the stored order is locked; only an unlocked order
     * is removed.
     */
    public void clearOrder(String productId) {
        if (getOrderInfo(productId) == null || getOrderInfo(productId).getLock()) {
            return;
        }
        LocalStore.getInstance(this.activity).remove("Order" + productId);
    }

    public void startPurchase(SkuDetails skuDetails, String skuType) {
        launchPurchaseFlow(skuDetails, null, skuType);
    }

    /**
     * The flow's outcome does not come back from this call; the client reports it later through
     * onPurchasesUpdated.
     */
    public void launchPurchaseFlow(final SkuDetails skuDetails, final ArrayList<String> oldSkus, String skuType) {
        runWhenConnected(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                Logger.debug("BillingManager", "Launching in-app purchase flow. Replace old SKU? " + (oldSkus != null));
                BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                BillingManager.this.billingClient.launchBillingFlow(BillingManager.this.activity, purchaseParams);
            }
        });
    }

    /**
     * Collects owned in-app purchases and, when supported, owned subscriptions into one list, then
     * passes it to handleQueryResult; success is judged only by the in-app result's code.
     */
    public void queryPurchases() {
        runWhenConnected(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                Purchase.PurchasesResult subscriptionResult;
                long time = System.currentTimeMillis();
                Purchase.PurchasesResult purchasesResult = BillingManager.this.billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                Logger.info("BillingManager", "Querying purchases elapsed time: " + (System.currentTimeMillis() - time) + "ms");
                int inappPurchaseItemCount = (purchasesResult.getPurchasesList() == null ? 0 : purchasesResult.getPurchasesList().size());
                Logger.info("BillingManager", "Querying purchasesResult code: " + purchasesResult.getResponseCode() + " res: " + inappPurchaseItemCount);
                if (BillingManager.this.areSubscriptionsSupported()) {
                    subscriptionResult = BillingManager.this.billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    Logger.info("BillingManager", "Querying purchases and subscriptions elapsed time: " + (System.currentTimeMillis() - time) + "ms");
                    int subItemCount = subscriptionResult.getPurchasesList() == null ? 0 : subscriptionResult.getPurchasesList().size();
                    Logger.info("BillingManager", "Querying subscriptions result code: " + subscriptionResult.getResponseCode() + " res: " + subItemCount);
                    if (subscriptionResult.getResponseCode() == 0) {
                        // Subscriptions are appended to the in-app list, so 2 in-app purchases
                        // plus 1 subscription give a list of 3; a failed subscription query leaves
                        // just the in-app ones.
                        purchasesResult.getPurchasesList().addAll(subscriptionResult.getPurchasesList());
                    } else {
                        Logger.error("BillingManager", "Got an error response trying to query subscription purchases");
                    }
                } else if (purchasesResult.getResponseCode() == 0) {
                    Logger.info("BillingManager", "Skipped subscription purchases query since they are not supported");
                } else {
                    Logger.warn("BillingManager", "queryPurchases() got an error response code: " + purchasesResult.getResponseCode());
                }
                BillingManager.this.handleQueryResult(purchasesResult);
            }
        });
    }

    /**
     * The inner listener forwards the client's result and list to the caller's listener unchanged.
     */
    public void querySkuDetails(final String skuType, final List<String> skuList, final SkuDetailsResponseListener listener) {
        runWhenConnected(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(skuType);
                BillingManager.this.billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override // com.android.billingclient.api.SkuDetailsResponseListener
                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuList2) {
                        listener.onSkuDetailsResponse(result, skuList2);
                    }
                });
            }
        });
    }

    /**
     * Skips a token already in consumedTokens. A token is added only once its consume returns OK,
     * so a consume that failed can be retried with the same token.
     */
    public void consumeWithCallback(final ConsumeParams params, final String productId) {
        if (this.consumedTokens == null) {
            this.consumedTokens = new HashSet();
        } else if (this.consumedTokens.contains(params.getPurchaseToken())) {
            Logger.info("BillingManager", "ConsumeAsync : Token was already scheduled to be consumed - skipping...");
            return;
        }
        final ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override // com.android.billingclient.api.ConsumeResponseListener
            public void onConsumeResponse(BillingResult result, String purchaseToken) {
                // Non-OK consume results are dropped here, so onConsumeFinished is only called
                // with code 0.
                if (result.getResponseCode() == 0) {
                    BillingManager.this.consumedTokens.add(params.getPurchaseToken());
                    // A successful consume also removes the product's stored order, unless that
                    // order is locked.
                    BillingManager.this.clearOrder(productId);
                    if (BillingManager.this.listener != null) {
                        BillingManager.this.listener.onConsumeFinished(purchaseToken, result.getResponseCode(), productId);
                    }
                }
            }
        };
        runWhenConnected(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                BillingManager.this.billingClient.consumeAsync(params, listener);
            }
        });
    }

    /**
     * Each call made while disconnected starts its own connection and carries its own runnable. If
     * setup does not return OK, the runnable is dropped and not retried.
     */
    private void runWhenConnected(Runnable runnable) {
        if (this.connected) {
            runnable.run();
        } else {
            connectBilling(runnable);
        }
    }

    /**
     * Public entry for a purchase to verify: it is recorded once in purchases and then processed
     * with the given order id.
     */
    public void handlePurchase(Purchase purchase, String orderId) {
        Logger.debug("BillingManager", "HandlePurchase : Got a purchase: " + purchase);
        if (!this.purchases.contains(purchase)) {
            this.purchases.add(purchase);
        }
        processPurchase(purchase, orderId);
    }

    /**
     * The runnable runs only on an OK setup, and lastResponseCode records the result either way. A
     * later disconnect clears connected, so the next request reconnects.
     */
    public void connectBilling(final Runnable executeOnSuccess) {
        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override // com.android.billingclient.api.BillingClientStateListener
            public void onBillingSetupFinished(BillingResult billingResult) {
                Logger.debug("BillingManager", "Setup finished. Response code: " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == 0) {
                    BillingManager.this.connected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
                BillingManager.this.lastResponseCode = billingResult.getResponseCode();
            }

            @Override // com.android.billingclient.api.BillingClientStateListener
            public void onBillingServiceDisconnected() {
                BillingManager.this.connected = false;
            }
        });
    }

    private void processPurchase(Purchase purchase, String orderId) {
        // State 1 is Purchase.PurchaseState.PURCHASED; any other state, such as pending, looks the
        // sku up again and launches a new purchase flow for it.
        if (purchase.getPurchaseState() == 1) {
            Logger.info("BillingManager", "chaseTime: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(purchase.getPurchaseTime())));
            Logger.info("BillingManager", "Start deal pay success");
            payForPurchase(purchase, orderId);
            return;
        }
        querySku(purchase.getSku());
    }

    private void payForPurchase(final Purchase purchase, final String orderId) {
        OrderInfo savedOrder = getOrderInfo(purchase.getSku());
        // An order already marked notified skips server verification and goes straight to
        // consuming.
        if (savedOrder != null && savedOrder.isNotified()) {
            Logger.info("BillingManager", "Oder info was already to be notified...");
            consume(purchase);
            return;
        }
        // The server receives the purchase's original JSON, its signature and the caller's order
        // id; only the literal response "ok" counts as verified.
        ApiRequests.verifyGooglePurchase(purchase.getOriginalJson(), purchase.getSignature(), orderId, new ResponseHandler() {
            @Override // com.syrelia.sdk.response.ResponseHandler
            public void onFailed(int code, String message) {
                // A failed request uploads a failure report but, unlike a non-ok answer, sends no
                // onError to the callback.
                super.onFailed(code, message);
                Logger.info("BillingManager", "DealPayFailed code: " + code + " message: " + message);
                BillingManager.this.uploadPurchase(purchase, "Deal pay failed");
            }

            @Override // com.syrelia.sdk.response.ResponseHandler
            public void onSuccess(String response) {
                if (response.equals("ok")) {
                    ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                    BillingManager.this.consumeWithCallback(params, purchase.getSku());
                    // Reports the purchase for new-user stats with the order id and
                    // SdkConfig.accountType parsed as a double.
                    NewUserHelper.getInstance().reportPurchase(orderId, Double.parseDouble(SdkConfig.accountType));
                    Logger.info("BillingManager", "DealPaySuccess" + response);
                    return;
                }
                BillingManager.this.uploadPurchase(purchase, "Deal pay result fail");
                if (BillingManager.this.listener != null) {
                    // The error is reported with code 9 and the message shown, after the failure
                    // upload has been started.
                    BillingManager.this.listener.onError(9, "Notify order failure");
                }
            }

            @Override // com.syrelia.sdk.response.ResponseHandler
            public void onSuccess(Object src) {
            }
        });
    }

    /**
     * Needs the stored order for the product, and sends that order's id rather than the one given
     * to payForPurchase. With no stored order, nothing is uploaded.
     */
    private void uploadPurchase(final Purchase purchase, String reason) {
        OrderInfo orderInfo = getOrderInfo(purchase.getSku());
        if (orderInfo == null) {
            Logger.info("BillingManager", "Oder info was already to be removed...");
            return;
        }
        String orderId = orderInfo.getOrderId();
        ApiRequests.reportPurchaseError(purchase.getOriginalJson(), purchase.getSignature(), orderId, purchase.getPurchaseTime(), reason, new ResponseHandler() {
            @Override // com.syrelia.sdk.response.ResponseHandler
            public void onFailed(int code, String message) {
                Logger.error("BillingManager", message);
            }

            @Override // com.syrelia.sdk.response.ResponseHandler
            public void onSuccess(String response) {
                Logger.info("BillingManager", "Upload onSuccess : " + response);
                try {
                    // The response is parsed as an ApiResponse; any parse or field error is caught
                    // and only logged, so no consume happens in that case.
                    ApiResponse<String> r = JSON.parseObject(response, new TypeReference<ApiResponse<String>>() {
                    });
                    // Only messageCode 10770 leads to a consume, and only for a purchase not yet
                    // acknowledged.
                    if (r.messageCode == 10770) {
                        Logger.info("BillingManager", "Upload log success");
                        if (!purchase.isAcknowledged()) {
                            ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                            BillingManager.this.consumeWithCallback(params, purchase.getSku());
                        }
                    }
                } catch (Exception e) {
                    Logger.error("BillingManager", e.getMessage());
                }
            }

            @Override // com.syrelia.sdk.response.ResponseHandler
            public void onSuccess(Object src) {
            }
        });
    }

    private void consume(Purchase purchase) {
        consumeWithCallback(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), purchase.getSku());
    }

    /**
     * Clears the recorded purchases, then hands a successful query to onPurchasesUpdated as if it
     * came from a purchase flow, so the callback sees every owned item.
     */
    private void handleQueryResult(Purchase.PurchasesResult purchasesResult) {
        if (this.billingClient == null || purchasesResult.getResponseCode() != 0) {
            Logger.warn("BillingManager", "Billing client was null or result code (" + purchasesResult.getResponseCode() + ") was bad - quitting");
            return;
        }
        Logger.debug("BillingManager", "Query inventory was successful.");
        this.purchases.clear();
        onPurchasesUpdated(purchasesResult.getBillingResult(), purchasesResult.getPurchasesList());
    }

    /**
     * "subscriptions" is the value of BillingClient.FeatureType.SUBSCRIPTIONS; any code other than
     * 0 counts as unsupported.
     */
    public boolean areSubscriptionsSupported() {
        int responseCode = this.billingClient.isFeatureSupported("subscriptions").getResponseCode();
        if (responseCode != 0) {
            Logger.warn("BillingManager", "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == 0;
    }

    /**
     * Receives the results of every request made through the shared manager, whichever caller
     * started it.
     */
    public interface PurchaseCallback {
        void onConsumeFinished(String purchaseToken, int responseCode, String productID);

        void onError(int responseCode, String message);

        void onPurchasesUpdated(List<Purchase> purchases);
    }
}
