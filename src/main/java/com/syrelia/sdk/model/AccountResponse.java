package com.syrelia.sdk.model;

/**
 * The account the server returns for a token.
 */
public class AccountResponse {
    public String uuid;
    public String username;
    public String account;
    public String email;
    public String signature;
}
