/*
 * Parses each reply body as an ApiResponse envelope with a String payload and passes it on to a
 * ResponseHandler, showing the SDK progress dialog while the request runs. A success status goes
 * to the handler's onSuccess(String), which parses the payload and checks its signature; any other
 * status goes to onFailure.
 */
package com.syrelia.sdk.response;

import lib.http.client.rest.OnResponseListener;
import lib.http.client.rest.Response;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.syrelia.sdk.MSSdk;
import com.syrelia.sdk.utils.Logger;

public class JsonResponseListener implements OnResponseListener<String> {

    private ResponseHandler listener;

    public JsonResponseListener(ResponseHandler handler) {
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
        ApiResponse<String> r;

        Logger.debug("Response", response.get());

        try {

            r = JSON.parseObject(response.get(), new TypeReference<ApiResponse<String>>() {
            });

        } catch (Exception ex) {
            // A body that cannot be parsed reports code -99 with an empty message.
            listener.onFailed(-99, "");
            return;
        }
        // An empty body parses to null and is reported the same way.
        if (r == null) {
            listener.onFailed(-99, "");
            return;
        }

        // A missing status counts as failure. what, the request id, is passed as the code that
        // ResponseHandler.onFailure compares with 6.
        if (r.status == null || r.status.equals("success") == false) {

            listener.onFailure(what, r.messageCode, r.data, r.message);

        } else {
            // listener is a raw ResponseHandler, so this String argument selects
            // onSuccess(String), not onSuccess(T).
            listener.onSuccess(r.data);
        }

    }

    // request failed
    @Override
    public void onFailed(int what, Response<String> response) {
        if (MSSdk.mProgressDialog != null) {
            MSSdk.mProgressDialog.dismiss();
        }
        // A transport failure passes the request id and the raw body as the message.
        listener.onFailed(what, response.get());
    }

}
