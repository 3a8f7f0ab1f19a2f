/*
 * Stand-in for the Google Play Billing library, written for this project; not the real library.
 * It does only what the SDK calls.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
