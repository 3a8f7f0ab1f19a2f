/*
 * Hands each raw response body straight to ResponseHandler.onSuccess(String), with no envelope
 * parsing and no progress dialog. The signature check therefore runs over the body's top-level
 * fields.
 */
package com.syrelia.sdk.response;

import lib.http.client.rest.OnResponseListener;
import lib.http.client.rest.Response;

public class SilentResponseListener implements OnResponseListener<String> {

    private ResponseHandler listener;

    public SilentResponseListener(ResponseHandler handler) {
        listener = handler;
    }

    // request started
    @Override
    public void onStart(int what) {

    }

    // request finished
    @Override
    public void onFinish(int what) {

    }

    // request succeeded
    @Override
    public void onSucceed(int what, Response<String> response) {
        listener.onSuccess(response.get());
    }

    // request failed
    @Override
    public void onFailed(int what, Response<String> response) {
        // Passes the request id and the raw body to the handler.
        listener.onFailed(what, response.get());
    }

}
