package com.lanvelor.fnsdk.core.share;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stand-in for the FN host framework class ShareUtil, written for this project.
 * This stand-in ships no share icons, so getShareIcon answers null.
 */
public class ShareUtil {

    public static Bitmap getShareIcon(Context context, String shareTo) {
        return null;
    }
}
