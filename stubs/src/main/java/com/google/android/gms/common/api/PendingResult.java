// Stand-in for the Play services class com.google.android.gms.common.api.PendingResult, written for
// this project: the stand-ins answer at once, so it holds its result and hands it to the callback
// as soon as one is set.
package com.google.android.gms.common.api;

public final class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
