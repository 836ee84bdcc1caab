// Stand-in for the Play services class com.google.android.gms.auth.api.signin.GoogleSignInAccount,
// written for this project: the account that the sign-in screen's result Intent carried (id token,
// e-mail) with the scopes the sign-in asked for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class GoogleSignInAccount {
    private final String idToken;
    private final String email;
    private final Set<Scope> grantedScopes;

    GoogleSignInAccount(String idToken, String email, Scope[] grantedScopes) {
        this.idToken = idToken;
        this.email = email;
        this.grantedScopes = Collections.unmodifiableSet(new LinkedHashSet<Scope>(Arrays.asList(grantedScopes)));
    }

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }

    boolean grants(Scope... scopes) {
        return grantedScopes.containsAll(Arrays.asList(scopes));
    }
}
