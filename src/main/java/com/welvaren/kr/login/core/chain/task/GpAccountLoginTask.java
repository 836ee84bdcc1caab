/*
 * Chain link that signs in with a Google account through Google Play. start launches the sign-in
 * only when Play is available; otherwise it fails through onException, which starts the next task
 * or reports to the caller. The sign-in outcome comes back through onActivityResult and is
 * translated into caller callbacks or chain fallback.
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

public class GpAccountLoginTask extends LoginTask {

    public GpAccountLoginTask(Activity act, WelvarenDialogListener listener) {
        super(act, listener);
    }

    @Override
    public void start() {
        super.start();
        if(GooglePlayWrapper.getInstance().isGooglePlayAvailable()){
            SdkLog.logInfo("google account 登录");
            WelvarenLoginWrapper.gpAccountLogin(activity);
        }else{
            onException(new WelvarenException("未安装Google Play，无法使用Google登录"));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, final WelvarenDialogListener listener) {
        // Completion and cancel notify the listener passed with this call, not the constructor's,
        // and then finish the task. Completion also dismisses the login dialog.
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
                        // Failure here lets a later task, for example a guest login, take over.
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
        return "GpAccountLoginTaskImpl";
    }
}
