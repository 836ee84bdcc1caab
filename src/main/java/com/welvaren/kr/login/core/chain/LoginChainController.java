/*
 * Builds a fallback sequence of login attempts from a list of task names and routes activity
 * results to whichever attempt is currently running. One shared controller owns one TaskChain.
 * runLoginChain rebuilds that chain on each call and starts its first task. The host's
 * onActivityResult calls must be forwarded here so that Google Play sign-in results reach the task
 * waiting for them.
 */
package com.welvaren.kr.login.core.chain;

import android.app.Activity;
import android.content.Intent;

import com.welvaren.kr.login.account.TaskNames;
import com.welvaren.kr.login.core.chain.task.GpAccountBindTask;
import com.welvaren.kr.login.core.chain.task.GpAccountLoginTask;
import com.welvaren.kr.login.core.chain.task.GpGameBindTask;
import com.welvaren.kr.login.core.chain.task.GpGameLoginTask;
import com.welvaren.kr.login.core.chain.task.GuestLoginTask;
import com.welvaren.kr.login.core.chain.task.GuestLoginWithDialogTask;
import com.welvaren.open.callback.WelvarenDialogListener;

public class LoginChainController {

    /**
     * One chain per controller, reused across calls: runLoginChain clears and refills it rather
     * than creating a new one.
     */
    private TaskChain chain = new TaskChain();

    public static LoginChainController getInstance(){
        return Singleton.INSTANCE.getInstance();
    }

    /**
     * Nothing is forwarded before the first runLoginChain call, because the chain is still empty.
     * Google Play tasks report results from this path to the listener passed here, not to the one
     * given to runLoginChain.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data, WelvarenDialogListener listener){
        if(!chain.isEmpty()){
            chain.onActivityResult(requestCode, resultCode, data, listener);
        }
    }

    /**
     * @param taskName 按照任务的优先级顺序输入
     */
    public void runLoginChain(final Activity act, final WelvarenDialogListener listener, String... taskName){
        // A null or empty name list, or a null activity, returns before clear, so any previous
        // chain stays in place.
        if(taskName == null || taskName.length == 0 || act == null){return;}
        chain.clear();
        for(String name : taskName){
            // A name that matches none of the six known tasks leaves task null, and TaskChain.add
            // ignores null, so unknown names are skipped; for example, names {gpGameLogin,
            // unknown, guest} build a two-task chain.
            LoginTask task = null;
            if(TaskNames.gpGameLoginTask().equals(name)){
                task = new GpGameLoginTask(act, listener);
            }else if(TaskNames.gpGameBindTask().equals(name)){
                task = new GpGameBindTask(act, listener);
            }else if(TaskNames.gpAccountLoginTask().equals(name)){
                task = new GpAccountLoginTask(act, listener);
            }else if(TaskNames.gpAccountBindTask().equals(name)){
                task = new GpAccountBindTask(act, listener);
            }else if(TaskNames.gpGuestLoginTask().equals(name)){
                task = new GuestLoginTask(act, listener);
            }else if(TaskNames.gpGuestWithDialogLoginTask().equals(name)){
                task = new GuestLoginWithDialogTask(act, listener);
            }
            chain.add(task);
        }

        chain.start();
    }

    /**
     * The JVM creates INSTANCE, and with it the controller, once, when the enum is first used.
     */
    enum Singleton{
        INSTANCE,
        ;
        private LoginChainController singleton = null;
        Singleton(){
            singleton = new LoginChainController();
        }
        public LoginChainController getInstance(){
            return singleton;
        }
    }
}
