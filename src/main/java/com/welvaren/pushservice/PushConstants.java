/*
 * Holds the log tag, payload keys and notification id shared by the push service.
 */
package com.welvaren.pushservice;

public class PushConstants {
    static public String tag = "PushService";
    static public String titleKey = "title";
    static public String contentKey = "content";
    static public int notificationId = 100;
}
