/*
 * Holds the single order_id field of an order reply.
 */
package com.syrelia.sdk.model;

public class OrderCreateResponse {
    public String order_id;
}
