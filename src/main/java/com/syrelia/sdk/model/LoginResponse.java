/*
 * Holds a login reply's token, username and isNew value.
 */
package com.syrelia.sdk.model;

public class LoginResponse {
    public String token;
    public String username;
    public int isNew;
}
