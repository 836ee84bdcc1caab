package com.lanvelor.fnsdk.platform;

/**
 * The channel-neutral FN configuration that the host framework reads. FNAdapterKorea fills it
 * from FNConfigKorea when it is created.
 */
public class FNConfig {
    public static String fn_gameId = "";
    public static String fn_platformId = "";
    public static String fn_platformTag = "";
}
