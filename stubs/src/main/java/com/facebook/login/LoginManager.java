// Stand-in for the Facebook SDK class com.facebook.login.LoginManager, written for this project.
// Instead of the Facebook login it starts, for result, an Intent of its own (ACTION_LOGIN, with the
// asked permissions); the Intent handed back to the host's onActivityResult (passed on through the
// CallbackManager) decides: RESULT_OK with EXTRA_USER_ID and EXTRA_TOKEN signs that user in (the
// current AccessToken) and answers onSuccess, RESULT_OK without them onError, CallbackManager's
// EXTRA_ERROR onError, anything else onCancel. logOut forgets the token. No network.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.stand_in.LOGIN";
    public static final String EXTRA_PERMISSIONS = "com.facebook.stand_in.PERMISSIONS";
    public static final String EXTRA_USER_ID = "com.facebook.stand_in.USER_ID";
    public static final String EXTRA_TOKEN = "com.facebook.stand_in.TOKEN";
    public static final int REQUEST_CODE = 0xface;

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        CallbackManager.Impl.register(callbackManager, REQUEST_CODE, callback,
                new CallbackManager.ResultReader<LoginResult>() {
                    @Override
                    public LoginResult read(Intent data) {
                        String userId = data == null ? null : data.getStringExtra(EXTRA_USER_ID);
                        String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
                        if (userId == null || token == null) {
                            throw new FacebookException("The login result carries no access token");
                        }
                        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), userId);
                        AccessToken.setCurrentAccessToken(accessToken);
                        return new LoginResult(accessToken);
                    }
                });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
