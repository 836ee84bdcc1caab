// Stand-in for the Play services interface com.google.android.gms.tasks.OnFailureListener, written
// for this project: hears the exception of a stand-in Task that failed.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
