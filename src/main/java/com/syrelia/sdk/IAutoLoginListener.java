package com.syrelia.sdk;

/**
 * Told when auto login cannot go on: no stored token, or the server refused it.
 */
public interface IAutoLoginListener {

    void onError();
}
