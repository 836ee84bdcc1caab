// Stand-in for the Play services API com.google.android.gms.auth.api.signin.GoogleSignInApi, written
// for this project: the GoogleApiClient side of sign-in, through GoogleSignIn's own Intent and
// result extras; sign-out and revoke forget the account last signed in and answer success at once.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    public Intent getSignInIntent(GoogleApiClient client) {
        GoogleSignInOptions options = (GoogleSignInOptions) client.getOptions(Auth.GOOGLE_SIGN_IN_API);
        return GoogleSignIn.signInIntent(options == null ? GoogleSignInOptions.DEFAULT_SIGN_IN : options);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        return GoogleSignIn.resultFromIntent(data);
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        GoogleSignIn.forget();
        return new PendingResult<Status>(Status.SUCCESS);
    }

    public PendingResult<Status> revokeAccess(GoogleApiClient client) {
        GoogleSignIn.forget();
        return new PendingResult<Status>(Status.SUCCESS);
    }
}
