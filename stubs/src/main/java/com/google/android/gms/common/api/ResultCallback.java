// Stand-in for the Play services interface com.google.android.gms.common.api.ResultCallback, written
// for this project: hears the result of a stand-in PendingResult.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
