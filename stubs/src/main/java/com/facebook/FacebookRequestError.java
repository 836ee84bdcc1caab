// Stand-in for the Facebook SDK class com.facebook.FacebookRequestError, written for this project:
// the error a stand-in GraphResponse carries when the local Graph request could not be answered.
package com.facebook;

public final class FacebookRequestError {
    private final String errorMessage;

    FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "FacebookRequestError{" + errorMessage + "}";
    }
}
