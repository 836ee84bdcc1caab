package com.welvaren.kr.pay;

public interface PayCallback {

	/**
	 * Called to notify a successful pay attempt.
	 * @param data result data
	 */
    public void onSuccess(Object data);
    /**
     * Called to notify a failure of the pay attempt.
     * @param msg failure message
     */
    public void onFailure(String msg);
    
}
