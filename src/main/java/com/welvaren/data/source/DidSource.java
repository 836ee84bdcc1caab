/*
 * Contract for one device-id source: prepare, then fetch, which reports through the callback,
 * after which getDid and getType give the value and its key.
 */
package com.welvaren.data.source;

import android.content.Context;

import com.welvaren.data.KrDataCenter;
import com.welvaren.open.entry.SsjjHaiWaiParam;

public abstract class DidSource {
    abstract public String getType();

    public abstract void prepare(Context context);

    abstract public void fetch(Context context, KrDataCenter.Callback callback);

    /**
     * Reports -1 with an empty param; a null callback is skipped.
     */
    public void fail(String errMgs, KrDataCenter.Callback callback){
        if(callback!=null){
            callback.onCallback(-1,errMgs,new SsjjHaiWaiParam());
        }
    }

    public abstract String getDid();
}
