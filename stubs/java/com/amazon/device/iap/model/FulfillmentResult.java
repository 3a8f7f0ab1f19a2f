/*
 * Stand-in for the Amazon In-App Purchasing library, written for this project; not the real
 * library. It does only what the SDK calls.
 */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED
}
