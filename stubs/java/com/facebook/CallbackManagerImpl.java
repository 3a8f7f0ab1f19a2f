// Stand-in for the Facebook SDK, written for this project; not the real library. It does only
// what the SDK calls.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/** The CallbackManager that Factory.create gives: one callback per request code. */
public class CallbackManagerImpl implements CallbackManager {

    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    private final Map<Integer, Callback> callbacks = new HashMap<>();

    public void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = callbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        return callback.onActivityResult(resultCode, data);
    }
}
