package com.welvaren.kr.login.callback;

/**
 * 对应登录回调接口
 */
public interface LoginListener{
	
}
