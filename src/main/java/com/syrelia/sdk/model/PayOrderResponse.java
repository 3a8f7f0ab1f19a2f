/*
 * Holds the single id field of a pay order reply.
 */
package com.syrelia.sdk.model;

public class PayOrderResponse {
    public String id;
}
