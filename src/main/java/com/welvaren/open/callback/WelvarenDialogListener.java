package com.welvaren.open.callback;

import android.os.Bundle;

import com.welvaren.tstore.DialogError;
import com.welvaren.open.WelvarenException;

/**
 * 
 * 对话框请求的回调接口
 * 
 */
public interface WelvarenDialogListener {
    
    /**
     * 对话框请求完成的回调
     */
    public void onComplete(Bundle values);
    
    /**
     * 对话框请求返回错误的回调
     */
    public void onError(DialogError e);

    /**
     * 本地缓存或调用网络过程中出现异常
     */
    public void onWelvarenException(WelvarenException e);

    
    /**
     * 对话框被取消
     */
    public void onCancel();
}
