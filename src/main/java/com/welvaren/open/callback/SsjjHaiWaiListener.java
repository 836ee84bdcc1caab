/*
 * Reports an outcome as a code and message, where SUCCESS_CODE is 0 and FAIL_CODE is -1.
 */
package com.welvaren.open.callback;

/**
 * 海外sdk回调
 * 
 * 
 */
public interface SsjjHaiWaiListener {

    public static final int SUCCESS_CODE = 0;
    public static final int FAIL_CODE = -1;

    public void onCallback(int code, String msg);
}
