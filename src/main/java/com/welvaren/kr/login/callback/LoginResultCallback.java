package com.welvaren.kr.login.callback;

import com.welvaren.kr.login.params.ParamStore;

public interface LoginResultCallback {
	/**
	 * result holds a LoginCode value. WelvarenDialogManager treats 0 and 1 as success.
	 */
	public void onLoginResult(int result, String msg, ParamStore extras);
}
