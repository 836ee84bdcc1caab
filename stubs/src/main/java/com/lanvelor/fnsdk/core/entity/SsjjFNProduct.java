package com.lanvelor.fnsdk.core.entity;

/**
 * Stand-in for the FN host framework class SsjjFNProduct, written for this project.
 */
public class SsjjFNProduct {
    public String uid;
    public String serverId;
    public String roleId;
    public String productId;
    public String price;
    public String callbackInfo;
}
