// Stand-in for the HTTP client library the SDK calls, written for this project; not the real
// library. It does only what the SDK calls.
package lib.http.client;

public enum HttpMethod {
    GET, POST
}
