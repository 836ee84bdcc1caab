/*
 * Chain link that binds a Google account through Google Play. start checks that Play is available
 * and launches the bind flow, and the outcome arrives later through onActivityResult. If Play is
 * missing, the link fails at once through onException, so the chain moves to the next task or
 * reports the exception to the caller.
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

public class GpAccountBindTask extends LoginTask {

    public GpAccountBindTask(Activity act, WelvarenDialogListener listener){
        super(act, listener);
    }

    @Override
    public void start() {
        super.start();
        if(GooglePlayWrapper.getInstance().isGooglePlayAvailable()){
            SdkLog.logInfo("google account 绑定");
            WelvarenLoginWrapper.gpAccountBind(activity);
        }else{
            // This fires synchronously inside start, so a following task begins before start
            // returns.
            onException(new WelvarenException("未安装Google Play，无法使用Google绑定"));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, final WelvarenDialogListener listener) {
        // The outcome goes to the listener passed with this call, which shadows the one given at
        // construction. Success also dismisses the login dialog before the task finishes.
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
                        // Errors and exceptions go through the chain's fallback rather than
                        // straight to the caller.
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
        return "GpAccountBindTaskImpl";
    }
}
