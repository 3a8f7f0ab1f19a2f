/*
 * Stand-in for the Google Play Billing library, written for this project; not the real library.
 * It does only what the SDK calls.
 */
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.List;

/**
 * A paid in-app purchase. Every purchase the stand-in makes is in the PURCHASED state (1) and not
 * acknowledged.
 */
public class Purchase {
    private final String sku;
    private final String purchaseToken;
    private final long purchaseTime;
    private final String originalJson;
    private final String signature;

    Purchase(String sku, String purchaseToken, String orderId, long purchaseTime, String signature) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
        this.signature = signature;
        this.originalJson = "{\"productId\":" + JSONObject.quote(sku)
                + ",\"purchaseToken\":" + JSONObject.quote(purchaseToken)
                + ",\"orderId\":" + JSONObject.quote(orderId)
                + ",\"purchaseTime\":" + purchaseTime + "}";
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return 1;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return false;
    }

    // The SDK keeps purchases in a list and checks it with contains().
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Purchase)) {
            return false;
        }
        Purchase other = (Purchase) o;
        return originalJson.equals(other.originalJson) && signature.equals(other.signature);
    }

    @Override
    public int hashCode() {
        return originalJson.hashCode();
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        public PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }
    }
}
