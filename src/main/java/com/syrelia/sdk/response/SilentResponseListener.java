package com.syrelia.sdk.response;

import a.a.a.z.c;
import a.a.a.z.h;

/**
 * Forwards like StringResponseListener but never shows or dismisses the progress dialog.
 */
public class SilentResponseListener implements c<String> {

    private ResponseHandler listener;

    public SilentResponseListener(ResponseHandler handler) {
        listener = handler;
    }

    // request started
    @Override
    public void b(int what) {

    }

    // request finished
    @Override
    public void a(int what) {

    }

    // request succeeded
    @Override
    public void b(int what, h<String> response) {
        listener.onSuccess(response.a());
    }

    // request failed
    @Override
    public void a(int what, h<String> response) {
        listener.onFailed(what, response.a());
    }

}
