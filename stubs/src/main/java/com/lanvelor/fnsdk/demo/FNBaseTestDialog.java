package com.lanvelor.fnsdk.demo;

import android.app.Activity;
import android.app.Dialog;

/**
 * Stand-in for the FN host framework class FNBaseTestDialog, written for this project.
 * The base of a channel's debug dialog.
 */
public class FNBaseTestDialog extends Dialog {
    protected Activity mActivity;

    public FNBaseTestDialog(Activity activity) {
        super(activity);
        mActivity = activity;
    }
}
