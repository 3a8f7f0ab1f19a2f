// Stand-in for Google Sign-In (Play services auth), written for this project; not the real
// library. It does only what the SDK calls.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

public final class Auth {
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();
}
