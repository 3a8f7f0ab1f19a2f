// Stand-in for Google Sign-In (Play services auth), written for this project; not the real
// library. It does only what the SDK calls.
// A test answers the sign-in intent with resultIntent(id, email, displayName).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

public final class GoogleSignIn {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.STAND_IN_SIGN_IN";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_DISPLAY_NAME = "name";

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /** The answer of a signed-in account, for a test to hand back. */
    public static Intent resultIntent(String id, String email, String displayName) {
        Intent data = new Intent();
        data.putExtra(EXTRA_ID, id);
        data.putExtra(EXTRA_EMAIL, email);
        data.putExtra(EXTRA_DISPLAY_NAME, displayName);
        return data;
    }
}
