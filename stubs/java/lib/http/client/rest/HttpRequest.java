// Stand-in for the HTTP client library the SDK calls, written for this project; not the real
// library. It does only what the SDK calls.
package lib.http.client.rest;

import lib.http.client.HttpMethod;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpRequest<T> {

    final String url;
    final HttpMethod method;
    final Map<String, Object> params = new LinkedHashMap<String, Object>();

    public HttpRequest(String url, HttpMethod method) {
        this.url = url;
        this.method = method;
    }

    /** Adds form fields, sent as the body of a POST. */
    public void add(Map<String, Object> map) {
        params.putAll(map);
    }
}
