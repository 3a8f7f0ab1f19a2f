// Stand-in for Google Sign-In (Play services auth), written for this project; not the real
// library. It does only what the SDK calls.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInApi {

    /** Reads the account from the sign-in answer; no account there is a failed sign-in. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra(GoogleSignIn.EXTRA_ID) == null) {
            return new GoogleSignInResult(null);
        }
        return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra(GoogleSignIn.EXTRA_ID),
                data.getStringExtra(GoogleSignIn.EXTRA_EMAIL), data.getStringExtra(GoogleSignIn.EXTRA_DISPLAY_NAME)));
    }
}
