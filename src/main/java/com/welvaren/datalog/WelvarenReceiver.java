/*
 * Receives the broadcasts it is registered for and ignores them, since onReceive is empty.
 */
package com.welvaren.datalog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 广播接收者
 */
public class WelvarenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

    }

}
