package com.lanvelor.fnsdk.core.entity;

/**
 * Stand-in for the FN host framework class SsjjFNUser, written for this project.
 */
public class SsjjFNUser {
    public String uid;
    public String name;
    public String ext;
}
