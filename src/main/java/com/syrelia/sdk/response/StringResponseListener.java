package com.syrelia.sdk.response;

import a.a.a.z.c;
import a.a.a.z.h;

import com.syrelia.sdk.MSSdk;
import com.syrelia.sdk.network.NetworkClient;

/**
 * Passes the raw body without unwrapping the envelope. onSuccess(String) then parses it and checks
 * its signature.
 */
public class StringResponseListener implements c<String> {

    private ResponseHandler listener;

    public StringResponseListener(ResponseHandler handler) {
        listener = handler;
    }

    // request started
    @Override
    public void b(int what) {
        if (MSSdk.mProgressDialog != null && !MSSdk.mProgressDialog.isShowing()) {
            MSSdk.mProgressDialog.show();
        }
    }

    // request finished
    @Override
    public void a(int what) {
        if (MSSdk.mProgressDialog != null && NetworkClient.getInstance().isConnected()) {
            MSSdk.mProgressDialog.dismiss();
        }
    }

    // request succeeded
    @Override
    public void b(int what, h<String> response) {
        listener.onSuccess(response.a());
    }

    // request failed
    @Override
    public void a(int what, h<String> response) {
        // Unlike JsonResponseListener, this leaves the progress dialog to the finish callback.
        listener.onFailed(what, response.a());
    }

}
