/*
 * Chain link that binds through Google game sign-in. start proceeds only when GooglePlayWrapper
 * reports game login as usable and otherwise fails through onException, so the chain falls through
 * to the next task. The bind outcome arrives via onActivityResult and is reported to the listener
 * supplied with that result.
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

public class GpGameBindTask extends LoginTask {

    public GpGameBindTask(Activity act, WelvarenDialogListener listener){
        super(act, listener);
    }

    @Override
    public void start() {
        super.start();
        if (GooglePlayWrapper.getInstance().isUseGpGameLogin()) {
            SdkLog.logInfo("google game 绑定");
            WelvarenLoginWrapper.gpGameBind(activity);
        } else {
            // Thrown synchronously in start: with a chain [gameBind, accountBind], accountBind
            // starts immediately.
            onException(new WelvarenException("无法使用Google Game绑定"));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, final WelvarenDialogListener listener) {
        // Success notifies the listener, dismisses the login dialog and finishes. Cancel notifies
        // and finishes without trying later tasks.
        GooglePlayWrapper.getInstance().gpOnActivityResult(
                activity, requestCode, resultCode, data,
                new WelvarenDialogListener() {
                    @Override
                    public void onComplete(Bundle values) {
                        if(listener != null){
                            listener.onComplete(values);
                        }
                        WelvarenDialogManager.getInstance().dismissLoginDialog();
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
                        // Errors and exceptions hand off to the next task, or reach the caller if
                        // this is the last one.
                        onTaskError(error);
                    }

                    @Override
                    public void onWelvarenException(WelvarenException e) {
                        onException(e);
                    }
                });
    }

    @Override
    public String getTaskName() {
        return "GpGameBindTaskImpl";
    }
}
