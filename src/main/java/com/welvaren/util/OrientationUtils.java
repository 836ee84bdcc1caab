package com.welvaren.util;

import android.content.Context;
import android.content.res.Configuration;

/**
 * 设备屏幕方向相关的工具类
 */

public class OrientationUtils {

    /** 获取当前设备方向是否是横屏 */
    public static boolean isLandscape(Context con) {
        // 避免传入null的情况，此时默认为横屏
        return con == null || con.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
