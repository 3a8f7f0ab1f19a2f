/*
 * Stand-in for the Amazon In-App Purchasing library, written for this project; not the real
 * library. It does only what the SDK calls.
 */
package com.amazon.device.iap;

import com.amazon.device.iap.model.PurchaseResponse;

public interface PurchasingListener {
    void onPurchaseResponse(PurchaseResponse purchaseResponse);
}
