// Stand-in for the Facebook SDK class com.facebook.FacebookException, written for this project:
// the unchecked error the stand-in dialogs and login hand to FacebookCallback.onError.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
