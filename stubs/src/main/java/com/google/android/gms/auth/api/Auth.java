// Stand-in for the Play services class com.google.android.gms.auth.api.Auth, written for this
// project: the sign-in API a stand-in GoogleApiClient is built with, and the GoogleSignInApi that
// signs in through an Intent of the stand-in's own (see GoogleSignIn).
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;

public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<GoogleSignInOptions>("Auth.GOOGLE_SIGN_IN_API");
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();

    private Auth() {
    }
}
