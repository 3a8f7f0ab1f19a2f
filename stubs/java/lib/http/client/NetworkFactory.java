// Stand-in for the HTTP client library the SDK calls, written for this project; not the real
// library. It does only what the SDK calls.
package lib.http.client;

import lib.http.client.rest.HttpRequest;
import lib.http.client.rest.RequestQueue;

public class NetworkFactory {

    private static NetworkConfig config;

    public static void initialize(NetworkConfig networkConfig) {
        config = networkConfig;
    }

    /** The config given to initialize, or the defaults (10 s timeouts, no retry). */
    public static NetworkConfig getConfig() {
        if (config == null) {
            config = NetworkConfig.newBuilder(null).build();
        }
        return config;
    }

    public static HttpRequest<String> createStringRequest(String url, HttpMethod method) {
        return new HttpRequest<String>(url, method);
    }

    public static RequestQueue newRequestQueue(int threadPoolSize) {
        return new RequestQueue(threadPoolSize);
    }
}
