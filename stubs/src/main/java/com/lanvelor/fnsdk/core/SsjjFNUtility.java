package com.lanvelor.fnsdk.core;

/**
 * Stand-in for the FN host framework class SsjjFNUtility, written for this project.
 * dd hands its argument back unchanged: this stand-in has no string decoder.
 */
public class SsjjFNUtility {

    public static String dd(String s) {
        return s;
    }
}
