// Stand-in for the Play services class com.google.android.gms.games.GamesClient, written for this
// project: there are no Play Games popups to show, so setting their view completes at once.
package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.tasks.Task;

public class GamesClient {
    GamesClient() {
    }

    public Task<Void> setViewForPopups(View view) {
        return Task.forResult(null);
    }
}
