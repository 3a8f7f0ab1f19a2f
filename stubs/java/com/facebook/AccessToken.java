// Stand-in for the Facebook SDK, written for this project; not the real library. It does only
// what the SDK calls.
package com.facebook;

/** A signed-in account's token. The stand-in keeps the account's name and email with it. */
public final class AccessToken {

    private final String token;
    private final String userId;
    private final String name;
    private final String email;

    public AccessToken(String token, String userId, String name, String email) {
        this.token = token;
        this.userId = userId;
        this.name = name;
        this.email = email;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    String getName() {
        return name;
    }

    String getEmail() {
        return email;
    }
}
