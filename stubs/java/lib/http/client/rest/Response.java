// Stand-in for the HTTP client library the SDK calls, written for this project; not the real
// library. It does only what the SDK calls.
package lib.http.client.rest;

public class Response<T> {

    private final T body;

    Response(T body) {
        this.body = body;
    }

    /** The body of a 2xx reply; null for a failed request. */
    public T get() {
        return body;
    }
}
