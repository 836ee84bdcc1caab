// Stand-in for the Facebook SDK class com.facebook.login.LoginResult, written for this project: what
// the stand-in LoginManager hands to onSuccess, the access token the login screen returned.
package com.facebook.login;

import com.facebook.AccessToken;

public final class LoginResult {
    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
