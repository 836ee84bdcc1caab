package com.lanvelor.fnsdk.core;

/**
 * Stand-in for the FN host framework class SsjjFNException, written for this project.
 * Always carries a message, since callers log getMessage() directly.
 */
public class SsjjFNException extends Exception {

    public SsjjFNException(String message) {
        super(message != null ? message : "FN error");
    }
}
