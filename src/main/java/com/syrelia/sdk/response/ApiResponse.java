/*
 * Envelope that fastjson fills from each JSON reply; status "success" marks success and data holds
 * the payload.
 */
package com.syrelia.sdk.response;

import java.io.Serializable;

public class ApiResponse<T> implements Serializable {

    public String status;

    public int messageCode;

    public long serverTime;

    public String serverVersion;

    public String message;

    public T data;
}
