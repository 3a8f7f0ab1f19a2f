// Stand-in for the HTTP client library the SDK calls, written for this project; not the real
// library. It does only what the SDK calls.
package lib.http.client;

import android.content.Context;

import lib.http.client.cache.CacheStore;
import lib.http.client.cookie.CookieStore;

import java.util.LinkedHashMap;
import java.util.Map;

public class NetworkConfig {

    private int connectTimeout = 10000;
    private int readTimeout = 10000;
    private int retryCount = 0;
    private Map<String, String> headers = new LinkedHashMap<String, String>();
    private CookieStore cookieStore;
    private CacheStore cacheStore;

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public static class Builder {

        private NetworkConfig config = new NetworkConfig();

        public Builder connectTimeout(int ms) {
            config.connectTimeout = ms;
            return this;
        }

        public Builder readTimeout(int ms) {
            config.readTimeout = ms;
            return this;
        }

        public Builder cookieStore(CookieStore store) {
            config.cookieStore = store;
            return this;
        }

        public Builder cacheStore(CacheStore store) {
            config.cacheStore = store;
            return this;
        }

        public Builder addHeader(String name, String value) {
            config.headers.put(name, value);
            return this;
        }

        public Builder retryCount(int count) {
            config.retryCount = count;
            return this;
        }

        public NetworkConfig build() {
            return config;
        }
    }
}
