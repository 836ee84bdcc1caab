/*
 * Base class for one link of the login fallback chain. Subclasses begin a login in start and
 * report through listeners that call finish on success or cancel, and onTaskError or onException
 * on failure. A failure hands control to next when there is one, so only the last link's failure
 * reaches the caller's listener. The running flag marks the link that TaskChain routes activity
 * results to.
 */
package com.welvaren.kr.login.core.chain;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.welvaren.tstore.DialogError;
import com.welvaren.open.WelvarenException;
import com.welvaren.open.callback.WelvarenDialogListener;

public abstract class LoginTask {

    protected WelvarenDialogListener listener;
    protected Activity activity;
    /**
     * Set by TaskChain.add; it is null for the last task and after finish.
     */
    public LoginTask next;

    private boolean running = false;

    public LoginTask(Activity act, WelvarenDialogListener listener) {
        this.activity = act;
        this.listener = listener;
    }

    private void notifyError(DialogError error){
        if(listener != null){
            listener.onError(error);
        }
        finish();
    }

    private void notifyException(WelvarenException exception){
        if(listener != null){
            listener.onWelvarenException(exception);
        }
        finish();
    }

    public void start(){
        Log.i("LoginChain", "执行Task:" + getTaskName());
        running = true;
    }
    public abstract void onActivityResult(int requestCode, int resultCode, Intent data, WelvarenDialogListener listener);
    // On failure the next task in the chain is started; only the last task reports the error
    public void onTaskError(DialogError error) {
        running = false;
        if(next != null){
            Log.i("LoginChain", "登录回调Error，执行下一个task");
            // next starts before finish because finish nulls next. running was cleared first, so
            // the chain's lookup finds the newly started task rather than this one.
            next.start();
            finish();
        }else{
            Log.i("LoginChain", "task为最后一个，回调Error");
            notifyError(error);
        }
    }
    public void onException(WelvarenException exception){
        running = false;
        if(next != null){
            Log.i("LoginChain", "登录回调Exception，执行下一个task");
            next.start();
            finish();
        }else{
            Log.i("LoginChain", "task为最后一个，回调Exception");
            notifyException(exception);
        }
    }
    public abstract String getTaskName();
    /**
     * Drops the activity, listener and next references, so later callbacks on this task reach no
     * listener.
     */
    public void finish(){
        Log.i("LoginChain", "task chain finish");
        activity = null;
        listener = null;
        next = null;
        running = false;
    }

    boolean isRunning(){
        return running;
    }
}
