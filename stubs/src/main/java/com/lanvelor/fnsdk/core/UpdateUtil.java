package com.lanvelor.fnsdk.core;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Stand-in for the FN host framework class UpdateUtil, written for this project.
 */
public class UpdateUtil {

    public static AlertDialog.Builder getAlertDialogBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }
}
