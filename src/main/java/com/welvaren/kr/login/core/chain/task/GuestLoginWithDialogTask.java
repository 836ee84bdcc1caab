/*
 * Chain link that shows a login warning dialog and treats that dialog's outcome as the login
 * result. Completion dismisses the login dialog, tells the caller and finishes. Cancel tells the
 * caller. Errors and exceptions fall back along the chain.
 */
package com.welvaren.kr.login.core.chain.task;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.welvaren.tstore.DialogError;
import com.welvaren.kr.login.WelvarenDialogManager;
import com.welvaren.kr.login.WelvarenLoginWrapper;
import com.welvaren.kr.login.core.chain.LoginTask;
import com.welvaren.open.WelvarenException;
import com.welvaren.open.callback.WelvarenDialogListener;

public class GuestLoginWithDialogTask extends LoginTask {

    public GuestLoginWithDialogTask(Activity act, WelvarenDialogListener listener) {
        super(act, listener);
    }

    @Override
    public void start() {
        super.start();
        WelvarenLoginWrapper.showLoginWarningDialog(activity, new WelvarenDialogListener() {
            @Override
            public void onComplete(Bundle values) {
                WelvarenDialogManager.getInstance().dismissLoginDialog();
                // listener is the task's field, read before finish nulls it.
                if(listener != null){
                    listener.onComplete(values);
                }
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
                // With no next task, this error reaches the caller through notifyError.
                onTaskError(error);
            }

            @Override
            public void onWelvarenException(WelvarenException e) {
                onException(e);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, WelvarenDialogListener listener) {

    }

    @Override
    public String getTaskName() {
        return "GuestLoginWithDialogTaskImpl";
    }

}
