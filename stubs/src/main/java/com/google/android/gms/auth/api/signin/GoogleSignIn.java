// Stand-in for the Play services class com.google.android.gms.auth.api.signin.GoogleSignIn, written
// for this project. Instead of Google's account picker, a sign-in Intent is an Intent of the
// stand-in's own (ACTION_SIGN_IN) that the caller starts for result. The Intent handed back to its
// onActivityResult carries the account: EXTRA_ID_TOKEN (required) and EXTRA_EMAIL; with an id token
// the sign-in succeeds and the account is granted the scopes of the last sign-in Intent made,
// without one it fails with no account. The account last signed in is kept in memory for the
// process (getLastSignedInAccount, silent sign-in) until a sign-out or revoke forgets it.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.stand_in.SIGN_IN";
    /** Extra of the sign-in Intent: the server client id an id token is asked for. */
    public static final String EXTRA_SERVER_CLIENT_ID = "com.google.android.gms.stand_in.SERVER_CLIENT_ID";
    /** Extras of the Intent handed back: the signed-in account's id token and e-mail. */
    public static final String EXTRA_ID_TOKEN = "com.google.android.gms.stand_in.ID_TOKEN";
    public static final String EXTRA_EMAIL = "com.google.android.gms.stand_in.EMAIL";

    /** Sign-in failed or was cancelled: the Intent handed back carries no account. */
    static final int SIGN_IN_FAILED = 12501;

    private static GoogleSignInAccount lastAccount;
    private static Scope[] askedScopes = new Scope[0];

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null && account.grants(scopes);
    }

    static synchronized Intent signInIntent(GoogleSignInOptions options) {
        askedScopes = options.getScopeArray();
        return new Intent(ACTION_SIGN_IN).putExtra(EXTRA_SERVER_CLIENT_ID, options.getServerClientId());
    }

    static synchronized GoogleSignInResult resultFromIntent(Intent data) {
        String idToken = data == null ? null : data.getStringExtra(EXTRA_ID_TOKEN);
        if (idToken == null) {
            return new GoogleSignInResult(new Status(SIGN_IN_FAILED, "no account in the sign-in result"), null);
        }
        lastAccount = new GoogleSignInAccount(idToken, data.getStringExtra(EXTRA_EMAIL), askedScopes);
        return new GoogleSignInResult(Status.SUCCESS, lastAccount);
    }

    static synchronized void forget() {
        lastAccount = null;
    }
}
