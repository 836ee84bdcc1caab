/*
 * Reads the device's primary locale, from LocaleList on API 24 and later and from
 * Locale.getDefault before that. It returns that locale's language or country code.
 */
package com.welvaren.util;

import android.content.Context;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

/**
 * 系统语言相关工具类
 */

public class LocaleUtils {

    public static String getLanguage(Context context) {
        Locale locale = getLocale(context);
        return locale != null ? locale.getLanguage() : null; // 获取语言
    }

    public static String getCountry(Context context) {
        Locale locale = getLocale(context);
        return locale != null ? locale.getCountry() : null;  // 获取国家/地区识别码
    }

    private static Locale getLocale(Context context) {
        Locale locale;
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            locale = Locale.getDefault();
        }
        else {
            LocaleList localeList = LocaleList.getDefault();
            // Index 0 is the user's top-priority locale.
            locale = localeList.get(0);
        }
        return locale;
    }
}
