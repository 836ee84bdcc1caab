package com.welvaren.util;

import android.content.Context;
import android.os.Environment;

import java.util.Date;

/**
 * 常用工具类
 */

public class CommonUtils {

    /**
     * 在Android中获取当前的时间戳毫秒数
     * @return 当前时间戳，毫秒为单位
     */
    public static long currentTimeMillis(){
        // Same value as System.currentTimeMillis(), read through a Date.
        return new Date().getTime();
    }

    /**
     * 判断空指针
     * @param obj Object to check
     * @param <T> Object Type
     * @return object as input
     */
    public static <T> T requireNonNull(T obj) {
        if (obj == null) {
            // Thrown without a message.
            throw new NullPointerException();
        }
        return obj;
    }

    /**
     * 获取Android手机的外存根目录地址
     * @param context
     * @return 外存根目录的绝对路径
     */
    public static String getExternalStoragePath(Context context) {
        // The context argument is not used; the path is the shared external storage root.
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
