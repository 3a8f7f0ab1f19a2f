// Stand-in for the Facebook SDK, written for this project; not the real library. It does only
// what the SDK calls.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /** Hands an activity result to the callback registered for its request code. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
