package com.syrelia.sdk.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syrelia.sdk.MSSdk;

import lib.http.client.NetworkFactory;
import lib.http.client.rest.HttpRequest;
import lib.http.client.rest.OnResponseListener;
import lib.http.client.rest.RequestQueue;

/**
 * Sends every SDK request through one shared request queue.
 */
public class NetworkClient {

    private static NetworkClient instance;

    private RequestQueue queue;

    private NetworkClient() {
        queue = NetworkFactory.newRequestQueue(3);
    }

    public static synchronized NetworkClient getInstance() {
        if (instance == null) {
            instance = new NetworkClient();
        }
        return instance;
    }

    public void request(int what, HttpRequest<String> request, OnResponseListener<String> listener) {
        queue.add(what, request, listener);
    }

    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) MSSdk.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
