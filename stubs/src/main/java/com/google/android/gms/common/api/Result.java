// Stand-in for the Play services interface com.google.android.gms.common.api.Result, written for this
// project: the bound of what a PendingResult hands to its ResultCallback.
package com.google.android.gms.common.api;

public interface Result {
}
