// Stand-in for the Play services class com.google.android.gms.auth.api.signin.GoogleSignInClient,
// written for this project: signs in through GoogleSignIn's own Intent; a silent sign-in succeeds
// with the account last signed in when it holds this client's scopes, and fails otherwise; sign-out
// forgets that account. Tasks are complete when returned.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return GoogleSignIn.signInIntent(options);
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(null);
        if (GoogleSignIn.hasPermissions(account, options.getScopeArray())) {
            return Task.forResult(account);
        }
        return Task.forException(new Exception("Sign-in required"));
    }

    public Task<Void> signOut() {
        GoogleSignIn.forget();
        return Task.forResult(null);
    }
}
