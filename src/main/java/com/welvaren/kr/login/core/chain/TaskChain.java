/*
 * Holds the ordered login tasks as a linked list through LoginTask.next, with first and last
 * marking its ends, plus a set used to find the task that is running.
 */
package com.welvaren.kr.login.core.chain;

import android.content.Intent;

import com.welvaren.open.callback.WelvarenDialogListener;

import java.util.HashSet;

class TaskChain {
    private HashSet<LoginTask> tasks = new HashSet<LoginTask>();
    private LoginTask first;
    private LoginTask last;

    private LoginTask findRunningTask(){
        for(LoginTask task : tasks){
            if(task.isRunning()){
                return task;
            }
        }
        return null;
    }

    void start(){
        if(first != null){
            first.start();
        }
    }

    void onActivityResult(int requestCode, int resultCode, Intent data, WelvarenDialogListener listener){
        // Scans the set for a task whose running flag is set. Results that arrive when no task is
        // running, such as after the last one finished, are dropped.
        if(findRunningTask() != null){
            findRunningTask().onActivityResult(requestCode, resultCode, data, listener);
        }
    }

    void add(LoginTask task){
        if(task != null){
            if(first == null){
                first = task;
            }
            if(last != null){
                last.next = task;
            }
            last = task;
            tasks.add(task);
        }
    }

    void clear(){
        first = null;
        last = null;
        tasks.clear();
    }

    boolean isEmpty(){
        return tasks.isEmpty();
    }

}
