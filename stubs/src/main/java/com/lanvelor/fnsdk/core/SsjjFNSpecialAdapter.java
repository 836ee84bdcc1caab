package com.lanvelor.fnsdk.core;

import android.app.Activity;

/**
 * Stand-in for the FN host framework class SsjjFNSpecialAdapter, written for this project.
 * The base of a channel's extra APIs. init keeps the Activity and the channel adapter it is handed.
 */
public class SsjjFNSpecialAdapter {
    protected Activity mActivity;
    protected SsjjFNAdapter mAdapter;

    public boolean isSurportApi(String apiName) {
        return false;
    }

    public void init(Activity activity, SsjjFNAdapter adapter) {
        mActivity = activity;
        mAdapter = adapter;
    }

    public void invoke(Activity activity, String funcName, SsjjFNParams params, SsjjFNListener listener) {
    }

    /**
     * True when s equals one of the entries of arr.
     */
    protected boolean isIn(String s, String[] arr) {
        if (s == null || arr == null) {
            return false;
        }
        for (String item : arr) {
            if (s.equals(item)) {
                return true;
            }
        }
        return false;
    }
}
