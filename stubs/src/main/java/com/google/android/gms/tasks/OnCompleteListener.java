// Stand-in for the Play services interface com.google.android.gms.tasks.OnCompleteListener, written
// for this project: hears a stand-in Task once it is complete.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
