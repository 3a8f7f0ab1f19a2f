/*
 * Stand-in for the Amazon In-App Purchasing library, written for this project; not the real
 * library. It does only what the SDK calls.
 */
package com.amazon.device.iap.model;

/**
 * A failed response carries no receipt and no user data.
 */
public class PurchaseResponse {
    private final String requestId;
    private final RequestStatus requestStatus;
    private final Receipt receipt;
    private final UserData userData;

    public PurchaseResponse(String requestId, RequestStatus requestStatus, Receipt receipt, UserData userData) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
        this.receipt = receipt;
        this.userData = userData;
    }

    public String getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    public UserData getUserData() {
        return userData;
    }

    public enum RequestStatus {
        SUCCESSFUL,
        FAILED
    }
}
