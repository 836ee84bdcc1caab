package com.lanvelor.fnsdk.platform;

import com.lanvelor.fnsdk.lang.SsjjFNLang;

/**
 * The Korean texts of the host's strings, under the names SsjjFNLang gives them.
 */
public class SsjjFNLangKR extends SsjjFNLang {
    public static String ok = "확인";
    public static String cancel = "취소";
    public static String loading = "로딩 중...";
}
