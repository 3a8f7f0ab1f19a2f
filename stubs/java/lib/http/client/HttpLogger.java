// Stand-in for the HTTP client library the SDK calls, written for this project; not the real
// library. It does only what the SDK calls.
package lib.http.client;

import android.util.Log;

public class HttpLogger {

    private static boolean debug = false;
    private static String tag = "HttpClient";

    public static void setDebug(boolean enable) {
        debug = enable;
    }

    public static void setTag(String t) {
        tag = t;
    }

    /** Used by the request queue to log requests and responses. */
    public static void log(String message) {
        if (debug) {
            Log.d(tag, message);
        }
    }
}
