/*
 * Lazily creates one RequestQueue from NetworkFactory and adds every request to it, along with the
 * caller's what code and listener.
 */
package com.syrelia.sdk.network;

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

    /**
     * Synchronized, so concurrent first calls still create only one client and one queue.
     */
    public static synchronized NetworkClient getInstance() {
        if (instance == null) {
            instance = new NetworkClient();
        }
        return instance;
    }

    public void request(int what, HttpRequest<String> request, OnResponseListener<String> listener) {
        queue.add(what, request, listener);
    }
}
