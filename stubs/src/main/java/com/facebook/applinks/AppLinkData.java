// Stand-in for the Facebook SDK class com.facebook.applinks.AppLinkData, written for this project.
// Instead of asking Facebook for a deferred app link it answers the handler at once with null:
// there is no deferred link here.
package com.facebook.applinks;

import android.content.Context;

public final class AppLinkData {
    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private AppLinkData() {
    }

    public static void fetchDeferredAppLinkData(Context context, CompletionHandler completionHandler) {
        completionHandler.onDeferredAppLinkDataFetched(null);
    }
}
