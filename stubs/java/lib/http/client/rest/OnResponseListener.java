// Stand-in for the HTTP client library the SDK calls, written for this project; not the real
// library. It does only what the SDK calls.
package lib.http.client.rest;

/** Each call comes on the main looper with the what given to RequestQueue.add. */
public interface OnResponseListener<T> {

    void onStart(int what);

    void onFinish(int what);

    void onSucceed(int what, Response<T> response);

    void onFailed(int what, Response<T> response);
}
