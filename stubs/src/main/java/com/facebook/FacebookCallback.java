// Stand-in for the Facebook SDK interface com.facebook.FacebookCallback, written for this project:
// how the stand-in dialogs and login report the result of the screen they started.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
