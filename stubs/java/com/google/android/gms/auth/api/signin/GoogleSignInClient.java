// Stand-in for Google Sign-In (Play services auth), written for this project; not the real
// library. It does only what the SDK calls.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(GoogleSignIn.ACTION_SIGN_IN);
        intent.putExtra("request_email", options.isEmailRequested());
        intent.putExtra("server_client_id", options.getServerClientId());
        return intent;
    }
}
