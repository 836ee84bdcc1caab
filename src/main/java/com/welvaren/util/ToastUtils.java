package com.welvaren.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast工具类
 */

public class ToastUtils {

    public static void showToast(final Context context, final String message) {
        if (context != null) {
            ThreadUtils.runOnUiThread(context, new Runnable() {
                @Override
                public void run() {
                    // Concatenating with "" shows the text "null" for a null message. Nothing
                    // appears if runOnUiThread drops the runnable.
                    Toast.makeText(context, "" + message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
