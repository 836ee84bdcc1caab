/*
 * Tracks logins using static fields and a SharedPreferences file. The file stores the login count,
 * the last login date as yyyy-MM-dd, and a terms-agreed flag. recordLogin loads the count and
 * stored date and sets newDay, which isNewDay returns. incrementLoginCount and saveLoginDate read
 * loginCount and todayDate, so recordLogin must run first in each process.
 */
package com.welvaren.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.welvaren.tstore.SdkLog;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 登录分析类
 */
public class LoginStats {

    private static String todayDate = "";   // 当前登录日期
    private static int loginCount = 0;      // 登录次数
    private static boolean newDay = true;   // 是否为新的一天

    /**
     * 通过比较上一次登录的日期和本次登录日期，判断是否为新的一天
     * @param context
     */
    public static void recordLogin(Context context) {
        loginCount = getLoginCount(context);

        String lastDate = getLastLoginDate(context);
        SdkLog.logInfoWithTag("lastLoginTime", lastDate);

        // SimpleDateFormat uses the default time zone, so days change at local midnight.
        todayDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        SdkLog.logInfoWithTag("thisLoginTime", todayDate);

        // While the stored count is 0, newDay is false whatever the dates are. For example, with a
        // count of 1 and a stored date other than today, newDay is true.
        if (loginCount == 0) {
            newDay = false;
        } else {
            if (!lastDate.equals(todayDate)) {
                newDay = true;
            } else {
                newDay = false;
            }
        }
    }

    /**
     * 获取是否为新的一天
     * @return 是否为新的一天
     */
    public static boolean isNewDay() {
        return newDay;
    }

    /**
     * 保存本次登录日期，登录次数为0时不保存
     * @param context
     */
    public static void saveLoginDate(Context context) {
        todayDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // 第一次登录不存储
        if (loginCount == 0) return;
        SharedPreferences sp = context.getSharedPreferences("welvarenLogin", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("loginTime", todayDate);
        editor.apply();
    }

    /**
     * 记录用户已同意条款
     * @param context
     */
    public static void setTermsAgreed(Context context) {
        SharedPreferences sp = context.getSharedPreferences("welvarenLogin", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("isTermsAgreed", true);
        editor.apply();
    }

    /**
     * 是否已同意条款
     * @param context
     * @return true为同意，false为不同意
     */
    public static boolean isTermsAgreed(Context context) {
        SharedPreferences sp = context.getSharedPreferences("welvarenLogin", Context.MODE_PRIVATE);
        SdkLog.logInfoWithTag("isTermAgrees", sp.getBoolean("isTermsAgreed", false) + "");
        return sp.getBoolean("isTermsAgreed", false);
    }

    /**
     * 获取上次登录日期
     * @param context
     * @return 上次登录日期
     */
    public static String getLastLoginDate(Context context) {
        SharedPreferences sp = context.getSharedPreferences("welvarenLogin", Context.MODE_PRIVATE);
        // The default returned when no date has been saved never equals a current formatted date.
        return sp.getString("loginTime", "1234-12-12");
    }

    /**
     * 增加登录次数
     * @param context
     */
    public static void incrementLoginCount(Context context){
        // This acts only while loginCount is 0 and todayDate is set. A stored date other than
        // today raises the count to 1, and after that later calls do nothing.
        if(loginCount == 0 && !TextUtils.isEmpty(todayDate)) { // 第一次登录
            String lastLoginTime = getLastLoginDate(context);
            if(!lastLoginTime.equals(todayDate)) { // 与上次登录日期不同
                ++loginCount;
            }
            SdkLog.logInfoWithTag("loginTimes", loginCount + "");
            SharedPreferences sp = context.getSharedPreferences("welvarenLogin", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("loginTimes", loginCount);
            // commit writes synchronously, unlike the apply calls elsewhere in this class.
            editor.commit();
        }
    }

    /**
     * 获取登录次数
     * @param context
     * @return 登录次数
     */
    public static int getLoginCount(Context context) {
        SharedPreferences sp = context.getSharedPreferences("welvarenLogin", Context.MODE_PRIVATE);
        return sp.getInt("loginTimes", 0);
    }
}
