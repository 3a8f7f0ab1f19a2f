/*
 * Routes the same way as SilentResponseListener, sending the raw body to onSuccess(String) and the
 * request id with the body to onFailed. It also shows the SDK progress dialog on start and
 * dismisses it on finish.
 */
package com.syrelia.sdk.response;

import lib.http.client.rest.OnResponseListener;
import lib.http.client.rest.Response;

import com.syrelia.sdk.MSSdk;

public class StringResponseListener implements OnResponseListener<String> {

    private ResponseHandler listener;

    public StringResponseListener(ResponseHandler handler) {
        listener = handler;
    }

    // request started
    @Override
    public void onStart(int what) {
        if (MSSdk.mProgressDialog != null && !MSSdk.mProgressDialog.isShowing()) {
            MSSdk.mProgressDialog.show();
        }
    }

    // request finished
    @Override
    public void onFinish(int what) {
        if (MSSdk.mProgressDialog != null) {
            MSSdk.mProgressDialog.dismiss();
        }
    }

    // request succeeded
    @Override
    public void onSucceed(int what, Response<String> response) {
        // Because the handler is raw, this String picks onSuccess(String), which parses and
        // verifies the body before calling onSuccess(T).
        listener.onSuccess(response.get());
    }

    // request failed
    @Override
    public void onFailed(int what, Response<String> response) {
        listener.onFailed(what, response.get());
    }

}
