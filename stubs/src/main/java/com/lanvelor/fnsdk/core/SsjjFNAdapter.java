/*
 * Gives a channel adapter's defaults: isSurportFunc and invoke answer false for any function id,
 * and the other hooks do nothing. isIn answers false, with no throw, when the string or the array
 * is null.
 */
package com.lanvelor.fnsdk.core;

import android.app.Activity;
import android.content.Intent;

import com.lanvelor.fnsdk.core.entity.SsjjFNProduct;
import com.lanvelor.fnsdk.core.listener.SsjjFNExitDialogListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNExitListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNInitListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNPayListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNUserListener;

/**
 * Stand-in for the FN host framework class SsjjFNAdapter, written for this project.
 * The base of a channel adapter: every method has a plain default body that a channel overrides.
 */
public class SsjjFNAdapter {

    public boolean isSurportFunc(String funcId) {
        return false;
    }

    public boolean invoke(Activity activity, String funcId, SsjjFNParams params, SsjjFNListener listener) {
        return false;
    }

    public void init(Activity activity, SsjjFNInitListener listener) {
    }

    public void setUserListener(SsjjFNUserListener listener) {
    }

    public void login(Activity activity) {
    }

    public void switchUser(Activity activity) {
    }

    public void logout(Activity activity) {
    }

    public void pay(Activity activity, SsjjFNProduct productInfo, SsjjFNPayListener listener) {
    }

    public void logLoginFinish(String uid) {
    }

    public void logSelectServer(String roleLevel, String roleName, String serverId) {
    }

    public void logCreateRole(String roleId, String roleName, String serverId, String serverName) {
    }

    public void logRoleLevel(String roleLevel, String serverId) {
    }

    public void logEnterGame(String roleId, String roleName, String roleLevel, String serverId, String serverName) {
    }

    public void exit(SsjjFNExitListener listener) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void showBBS(Activity activity) {
    }

    public void showPlatformExitDialog(SsjjFNExitDialogListener listener) {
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
