/*
 * Holds permission name strings as constants so code can refer to them instead of literals.
 */
package com.welvaren.sdk.kr.demo;

public final class Manifest {
    public static final class permission {
        public static final String demo = "getui.permission.GetuiService.com.welvaren.sdk.kr.demo";
        public static final String C2D_MESSAGE = "com.welvaren.sdk.kr.demo.permission.C2D_MESSAGE";
    }
}
