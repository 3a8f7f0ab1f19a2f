package com.syrelia.sdk.amazon;

import android.content.Context;

import com.amazon.device.iap.PurchasingService;
import com.syrelia.sdk.utils.Logger;

/**
 * Starts the Amazon purchase of AmazonOrderState.productId for a server order. The result reaches
 * the listener registered in MFInit.
 */
public class AmazonPurchaseStarter {

    public void start(Context context, String orderId) {
        AmazonOrderState.orderId = orderId;
        String requestId = PurchasingService.purchase(AmazonOrderState.productId);
        Logger.debug("Amazon", "purchase " + AmazonOrderState.productId + " for order " + orderId + ": requestId (" + requestId + ")");
    }
}
