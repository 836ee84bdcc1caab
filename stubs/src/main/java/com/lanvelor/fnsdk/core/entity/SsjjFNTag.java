package com.lanvelor.fnsdk.core.entity;

/**
 * Stand-in for the FN host framework class SsjjFNTag, written for this project.
 * Names of the optional functions a host asks an adapter about with isSurportFunc.
 */
public class SsjjFNTag {
    public static final String FUNC_showBBS = "showBBS";
    public static final String FUNC_switchUser = "switchUser";
    public static final String FUNC_showPlatformExitDialog = "showPlatformExitDialog";
}
