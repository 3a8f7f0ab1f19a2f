/*
 * Stand-in for the Google Play Billing library, written for this project; not the real library.
 * It does only what the SDK calls.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One store shared by every client, as on a device. It answers unpaid: setup connects, no product
 * is known, nothing is owned and a billing flow ends with USER_CANCELED (1). The static hooks at
 * the bottom let a test make products known, pay the next flow, own a purchase or break the
 * product lookup. Every listener is called before the method returns.
 */
public class BillingClient {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_NOT_OWNED = 8;

    private static final Map<String, String> products = new HashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean nextFlowPaid;
    private static int skuQueryResponse = OK;
    private static int counter;

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(new BillingResult(OK, ""));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (nextFlowPaid) {
            nextFlowPaid = false;
            Purchase purchase = newPurchase(params.getSkuDetails().getSku());
            owned.add(purchase);
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase);
            listener.onPurchasesUpdated(new BillingResult(OK, ""), purchases);
        } else {
            listener.onPurchasesUpdated(new BillingResult(USER_CANCELED, "User canceled"), null);
        }
        return new BillingResult(OK, "");
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        if (SkuType.INAPP.equals(skuType)) {
            list.addAll(owned);
        }
        return new Purchase.PurchasesResult(new BillingResult(OK, ""), list);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> list = new ArrayList<>();
        if (skuQueryResponse != OK) {
            responseListener.onSkuDetailsResponse(new BillingResult(skuQueryResponse, "Billing service unavailable"), list);
            return;
        }
        // Products added by a test are in-app products.
        if (SkuType.INAPP.equals(params.getSkuType())) {
            for (String sku : params.getSkusList()) {
                if (products.containsKey(sku)) {
                    list.add(new SkuDetails(sku, products.get(sku), SkuType.INAPP));
                }
            }
        }
        responseListener.onSkuDetailsResponse(new BillingResult(OK, ""), list);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                owned.remove(purchase);
                responseListener.onConsumeResponse(new BillingResult(OK, ""), params.getPurchaseToken());
                return;
            }
        }
        responseListener.onConsumeResponse(new BillingResult(ITEM_NOT_OWNED, "Item not owned"), params.getPurchaseToken());
    }

    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(OK, "");
    }

    private static Purchase newPurchase(String sku) {
        counter++;
        return new Purchase(sku, "token-" + counter, "GPA.0000-" + counter, System.currentTimeMillis(), "signature-" + counter);
    }

    // Test hooks

    /** Makes the in-app product known to querySkuDetailsAsync, with its formatted price. */
    public static void addProduct(String sku, String price) {
        products.put(sku, price);
    }

    /** The next launched flow pays (true) or is cancelled (false, the default). */
    public static void setNextFlowPaid(boolean paid) {
        nextFlowPaid = paid;
    }

    /** A non-zero code makes every querySkuDetailsAsync fail with it; 0 restores the lookup. */
    public static void setSkuQueryResponse(int responseCode) {
        skuQueryResponse = responseCode;
    }

    /** Adds an owned, unconsumed purchase of the sku, as one left over from an earlier run. */
    public static Purchase addOwnedPurchase(String sku) {
        Purchase purchase = newPurchase(sku);
        owned.add(purchase);
        return purchase;
    }

    /** The owned purchases not yet consumed. */
    public static List<Purchase> getOwnedPurchases() {
        return new ArrayList<>(owned);
    }

    public static void reset() {
        products.clear();
        owned.clear();
        nextFlowPaid = false;
        skuQueryResponse = OK;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }
}
