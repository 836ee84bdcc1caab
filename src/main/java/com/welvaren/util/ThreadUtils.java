/*
 * Runs a runnable on the main thread. It runs at once when already there, or is posted through the
 * Activity otherwise. A null argument, or a non-Activity context off the main thread, drops it.
 */
package com.welvaren.util;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

public class ThreadUtils {

    /**
     * 在UI线程中执行任务
     * 非主线程且context不是Activity时不执行
     * @param context
     * @param runnable 执行的任务
     */
    public static void runOnUiThread(Context context, Runnable runnable) {
        if (context == null || runnable == null) return;
        if (isMainThread()) {
            runnable.run();
        } else {
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(runnable);
            }
        }
    }

    /** 是否主线程 */
    public static boolean isMainThread() {
        // This checks the current thread against the main Looper's thread.
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }
}
