package com.welvaren.open.callback;

import com.welvaren.open.entry.SsjjHaiWaiParam;

/**
 * Reports initialisation success or failure, each with a message and an SsjjHaiWaiParam.
 */
public interface WelvarenInitCallBack {

    /**
     * 初始化成功
     */
    void initSuccess(String msg, SsjjHaiWaiParam param);

    /**
     * 初始化失败
     */
    void initFailed(String msg, SsjjHaiWaiParam param);

}
