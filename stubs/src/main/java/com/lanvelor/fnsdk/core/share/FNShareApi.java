package com.lanvelor.fnsdk.core.share;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.List;

/**
 * Stand-in for the FN host framework class FNShareApi, written for this project.
 * What a share plug-in offers the host.
 */
public interface FNShareApi {
    boolean isSurport(String shareTo);

    List<String> getSurportList();

    Bitmap getIcon(String shareTo);

    String getName(String shareTo);

    void init(Activity activity);

    void release(Activity activity);

    void share(Activity activity, String shareTo, FNShareItem item, FNShareListener listener);

    boolean checkShare(String shareTo);
}
