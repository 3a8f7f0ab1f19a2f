package com.syrelia.sdk.amazon;

/**
 * The Amazon purchase under way: productId is set by OpenPayCenter, orderId is the server order it
 * pays, sent with the receipt for verification.
 */
public class AmazonOrderState {
    public static String orderId;
    public static String productId;
}
