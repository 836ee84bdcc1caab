/*
 * Checked Throwable carrying a message plus an integer error code and the failing URL; both extra
 * values are readable only from this package.
 */
package com.welvaren.tstore;

/**
 * 自定义错误类型
 *
 */
public class DialogError extends Throwable {

    private static final long serialVersionUID = 1L;
	
    private int mErrorCode;

    private String mFailingUrl;
    
    public DialogError(String message, int errorCode, String failingUrl) {
        super(message);
        mErrorCode = errorCode;
        mFailingUrl = failingUrl;
    }
    
    int getErrorCode() {
        return mErrorCode;
    }

    String getFailingUrl() {
        return mFailingUrl;
    }
}
