/*
 * Stand-in for the Amazon In-App Purchasing library, written for this project; not the real
 * library. It does only what the SDK calls.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers unpaid: a purchase response is FAILED unless a test called payNextPurchase. The response
 * is posted to the main looper, so it reaches the registered listener after purchase() returns.
 */
public class PurchasingService {
    public static final boolean IS_SANDBOX_MODE = true;

    private static PurchasingListener listener;
    private static String nextPayingUser;
    private static final List<String> fulfilledReceiptIds = new ArrayList<>();
    private static int counter;

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static String purchase(String sku) {
        counter++;
        final PurchaseResponse response;
        if (nextPayingUser != null) {
            response = new PurchaseResponse("request-" + counter, PurchaseResponse.RequestStatus.SUCCESSFUL,
                    new Receipt("receipt-" + counter, sku), new UserData(nextPayingUser));
            nextPayingUser = null;
        } else {
            response = new PurchaseResponse("request-" + counter, PurchaseResponse.RequestStatus.FAILED, null, null);
        }
        final PurchasingListener target = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onPurchaseResponse(response);
                }
            }
        });
        return response.getRequestId();
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
        fulfilledReceiptIds.add(receiptId);
    }

    // Test hooks

    /** The next purchase succeeds, with a fresh receipt, for this Amazon user id. */
    public static void payNextPurchase(String userId) {
        nextPayingUser = userId;
    }

    /** The receipt ids passed to notifyFulfillment, in order. */
    public static List<String> getFulfilledReceiptIds() {
        return new ArrayList<>(fulfilledReceiptIds);
    }

    /** Clears the hooks and the fulfilments; the registered listener stays. */
    public static void reset() {
        nextPayingUser = null;
        fulfilledReceiptIds.clear();
    }
}
