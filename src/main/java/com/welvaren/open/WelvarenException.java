/*
 * Exception handed to SDK callbacks, carrying an integer status code alongside the message and
 * cause. The status code starts at -1 and changes only through the constructors that take one or
 * through setStatusCode, so -1 means no code was given.
 */
package com.welvaren.open;

/**
 * 
 * SDK调用异常，用于在回调方法中传递异常尝试
 * 
 */
public class WelvarenException extends Exception {


	private static final long serialVersionUID = 475022994858770424L;
	private int statusCode = -1;
    
    public WelvarenException(){
        super();
    }
    
    public WelvarenException(int statusCode) {
        super();
        this.statusCode = statusCode;
    }

    public WelvarenException(Throwable cause) {
        super(cause);
    }

    public WelvarenException(String msg) {
        super(msg);
    }

    /**
     * An Exception argument selects this overload over the Throwable one, but both only pass the
     * cause to the superclass.
     */
    public WelvarenException(Exception cause) {
        super(cause);
    }

    
    public WelvarenException(String msg, Throwable cause) {
        super(msg, cause);
    }
    
    public WelvarenException(String msg, Exception cause, int statusCode){
        super(msg, cause);
        this.statusCode = statusCode;
    }
    
    public WelvarenException(String msg, int statusCode){
        super(msg);
        this.statusCode = statusCode;
    }

    public WelvarenException(String msg, Exception cause) {
        super(msg, cause);
    }
    
    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

}
