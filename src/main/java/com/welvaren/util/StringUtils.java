/*
 * Treats null, empty or whitespace-only strings as blank.
 */
package com.welvaren.util;

public class StringUtils {
    public static boolean isBlank(String src) {
        return src == null || src.trim().length() == 0;
    }
}
