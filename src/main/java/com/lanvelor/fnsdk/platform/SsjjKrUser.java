package com.lanvelor.fnsdk.platform;

/**
 * The account logged in through the Korea SDK, shared by the adapter and the special adapter.
 */
public class SsjjKrUser {
    public static String uid = "";
    public static String username = "";
}
