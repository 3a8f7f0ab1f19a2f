// Stand-in for the HTTP client library the SDK calls, written for this project; not the real
// library. It does only what the SDK calls.
package lib.http.client.cache;

import android.content.Context;

/** A plain holder: nothing is cached. */
public class CacheStore {

    private boolean enabled = true;

    public CacheStore(Context context) {
    }

    public CacheStore setEnabled(boolean enable) {
        enabled = enable;
        return this;
    }
}
