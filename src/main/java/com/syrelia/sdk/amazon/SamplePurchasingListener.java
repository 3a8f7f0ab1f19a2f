package com.syrelia.sdk.amazon;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.Receipt;
import com.syrelia.sdk.ApiRequests;
import com.syrelia.sdk.IMSListener;
import com.syrelia.sdk.MSSdk;
import com.syrelia.sdk.response.ResponseHandler;
import com.syrelia.sdk.utils.Logger;

/**
 * A successful Amazon purchase is sent to the server with the order of AmazonOrderState. Only a
 * signed "success" reply fulfils the receipt and reports PAY success; an unpaid purchase, a "fail"
 * reply or a failed request reports PAY failed.
 */
public class SamplePurchasingListener implements PurchasingListener {
    // Failure code of a purchase that Amazon did not complete.
    private static final int PURCHASE_FAILED = 1;
    // Failure code of a receipt the server refused, as for Google purchases.
    private static final int VERIFY_FAILED = 9;

    private final SampleIapManager iapManager;

    public SamplePurchasingListener(SampleIapManager iapManager) {
        this.iapManager = iapManager;
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        if (!iapManager.isActive()) {
            Logger.warn("Amazon", "purchase response before activate, dropped");
            return;
        }
        if (response.getRequestStatus() != PurchaseResponse.RequestStatus.SUCCESSFUL) {
            Logger.info("Amazon", "purchase " + response.getRequestStatus());
            MSSdk.mfContext.callback.onFailed(IMSListener.PAY, PURCHASE_FAILED, "Purchase " + response.getRequestStatus());
            return;
        }
        final Receipt receipt = response.getReceipt();
        String userId = response.getUserData().getUserId();
        ApiRequests.submitReceipt(userId, receipt.getReceiptId(), AmazonOrderState.orderId, new ResponseHandler<ReceiptVerification>() {
            @Override
            public void onSuccess(ReceiptVerification result) {
                if ("success".equals(result.status)) {
                    PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                    MSSdk.mfContext.callback.onSuccess(IMSListener.PAY, "Success:" + receipt.getSku());
                } else {
                    MSSdk.mfContext.callback.onFailed(IMSListener.PAY, VERIFY_FAILED, "Notify order failure");
                }
            }

            @Override
            public void onFailed(int code, String message) {
                Logger.error("Amazon", "verify failed " + code + ": " + message);
                MSSdk.mfContext.callback.onFailed(IMSListener.PAY, code, message);
            }
        });
    }

    /**
     * The server's signed reply to a receipt.
     */
    public static class ReceiptVerification {
        public String orderId;
        public String receiptId;
        public String status;
        public String signature;
    }
}
