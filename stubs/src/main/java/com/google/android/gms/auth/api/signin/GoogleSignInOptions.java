// Stand-in for the Play services class com.google.android.gms.auth.api.signin.GoogleSignInOptions,
// written for this project: the scopes a sign-in asks for (the account signed in is granted them)
// and the server client id an id token is asked for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps only the scopes and the server client id; the Play services class also records an account,
 * a hosted domain, a server auth code request and whether an id token was asked for.
 */
public final class GoogleSignInOptions implements Api.ApiOptions.HasOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN =
            new GoogleSignInOptions(Collections.singleton(new Scope("profile")), null);
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN =
            new GoogleSignInOptions(Collections.singleton(new Scope("games_lite")), null);

    private final Set<Scope> scopes;
    private final String serverClientId;

    private GoogleSignInOptions(Set<Scope> scopes, String serverClientId) {
        this.scopes = Collections.unmodifiableSet(new LinkedHashSet<Scope>(scopes));
        this.serverClientId = serverClientId;
    }

    public Scope[] getScopeArray() {
        return scopes.toArray(new Scope[0]);
    }

    String getServerClientId() {
        return serverClientId;
    }

    public static final class Builder {
        private final Set<Scope> scopes;
        private String serverClientId;

        public Builder(GoogleSignInOptions options) {
            scopes = new LinkedHashSet<Scope>(options.scopes);
            serverClientId = options.serverClientId;
        }

        public Builder requestEmail() {
            scopes.add(new Scope("email"));
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            scopes.add(new Scope("openid"));
            this.serverClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopes, serverClientId);
        }
    }
}
