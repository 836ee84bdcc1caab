/*
 * Chain link for Google game sign-in, which can report both directly from start and through
 * onActivityResult. Both paths use wrapListener, so success, cancel and failure are handled the
 * same way whichever path delivers them. If game login is not usable, the link fails at once and
 * the chain moves on.
 */
package com.welvaren.kr.login.core.chain.task;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.welvaren.tstore.DialogError;
import com.welvaren.tstore.SdkLog;
import com.welvaren.kr.login.WelvarenDialogManager;
import com.welvaren.kr.login.WelvarenLoginWrapper;
import com.welvaren.kr.login.core.chain.LoginTask;
import com.welvaren.open.WelvarenException;
import com.welvaren.open.callback.WelvarenDialogListener;
import com.welvaren.open.wrapper.GooglePlayWrapper;

public class GpGameLoginTask extends LoginTask {
    public GpGameLoginTask(Activity act, WelvarenDialogListener listener) {
        super(act, listener);
    }

    /**
     * The listener argument is captured, so the start path reports to the task's own listener
     * while the activity-result path reports to the listener passed with that result.
     */
    private WelvarenDialogListener wrapListener(final WelvarenDialogListener listener){
        return new WelvarenDialogListener() {
            @Override
            public void onComplete(Bundle values) {
                if(listener != null){
                    listener.onComplete(values);
                }
                WelvarenDialogManager.getInstance().dismissLoginDialog();
                // finish runs after the caller is notified, because it nulls the task's listener
                // field.
                finish();
            }

            @Override
            public void onCancel() {
                if(listener != null){
                    listener.onCancel();
                }
                finish();
            }

            @Override
            public void onError(DialogError error) {
                onTaskError(error);
            }

            @Override
            public void onWelvarenException(WelvarenException e) {
                onException(e);
            }
        };
    }

    @Override
    public void start() {
        super.start();
        if(GooglePlayWrapper.getInstance().isUseGpGameLogin()){
            SdkLog.logInfo("google game 登录");
            // wrapListener is given the field listener here, before any finish could null it.
            WelvarenLoginWrapper.gpGameLogin(activity, wrapListener(listener));
        }else{
            onException(new WelvarenException("无法使用Google Game登录"));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, final WelvarenDialogListener listener) {
        GooglePlayWrapper.getInstance().gpOnActivityResult(
                activity, requestCode, resultCode, data, wrapListener(listener));
    }

    @Override
    public String getTaskName() {
        return "GpGameLoginTaskImpl";
    }
}
