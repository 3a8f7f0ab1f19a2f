// Stand-in for the HTTP client library the SDK calls, written for this project; not the real
// library. It does only what the SDK calls.
package lib.http.client.cookie;

import android.content.Context;

/** A plain holder: no cookie is kept. */
public class CookieStore {

    private boolean enabled = true;

    public CookieStore(Context context) {
    }

    public CookieStore setEnabled(boolean enable) {
        enabled = enable;
        return this;
    }
}
