// Stand-in for the Facebook SDK, written for this project; not the real library. It does only
// what the SDK calls.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
