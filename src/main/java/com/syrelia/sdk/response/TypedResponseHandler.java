/*
 * Generic subclass of the raw ResponseHandler that adds no members.
 */
package com.syrelia.sdk.response;

public class TypedResponseHandler<T> extends ResponseHandler {

}
