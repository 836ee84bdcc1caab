package com.lanvelor.fnsdk.platform;

/**
 * The Korea channel's build configuration. Empty values are not set for this build; a host or a
 * test sets the ones it needs before the adapter is created and initialised.
 */
public class FNConfigKorea {
    public static String fn_gameId = "";
    public static String fn_platformId = "";
    public static String fn_platformTag = "";

    /** true: the SDK runs in debug mode against the demo hosts. */
    public static boolean isTest = false;
    /** "korea" sets the SDK's area to Korea. */
    public static String region = "korea";
    /** "google", "oneStore" or "samsung"; never null. */
    public static String payType = "google";

    public static String clientId = "demo_client_id";
    public static String clientKey = "demo_client_key";
    /** Passed to the SDK as the sale (platform) id. */
    public static String platformId = "";
    public static String googlepublicKey = "";
    /** Base domain of the SDK's servers; empty keeps the SDK's default. */
    public static String domainName = "";

    /** true: ask the FN host for an order id before each purchase. */
    public static boolean needAccessFNServer = false;

    public static String oneStoreAppId = "";
    public static boolean isUseNewSdk = false;
    public static String oneStorePubliKey = "";

    public static String gameStrategyUrl = "";
    public static String cafeForumUrl = "";
    public static String appPageOfOneStore = "";

    public static String fb_invite_postTitle = "";
    public static String fb_invite_content = "";
    public static String fb_invite_likeLink = "";
    public static String fb_invite_pageId = "";
    public static String fb_invite_appLink = "";
    public static String fb_invite_imgUrl = "";
}
