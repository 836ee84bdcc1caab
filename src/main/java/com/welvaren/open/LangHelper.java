/*
 * Switches the app's resource locale between English and Korean and saves the choice in private
 * shared preferences. init stores the application context and its Resources, records the system
 * default locale and reapplies the saved choice. changeLanguage then updates the Resources
 * configuration and persists the resolved value. Before init, the public methods do nothing or
 * return LANGUAGE_DEFAULT or "".
 */
package com.welvaren.open;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

/**
 * 本地化扩展
 **/
public class LangHelper {

    // 英语
    public static final int LANGUAGE_ENGLISH = 1;
    // 韩语
    public static final int LANGUAGE_KOREAN = 2;
    // 默认跟随APP里面的
    public static final int LANGUAGE_DEFAULT = -1;

    // 上下文对象
    private static Context mContext;
    // 资源管理器
    private static Resources mResources;
    // 默认语言环境
    private static Locale mDefaultLocale;

    // 保存语言偏好
    private static final String SP_FILE = "sp_file_language";
    private static final String SP_KEY = "key_language";

    /**
     * 初始化
     */
    public static void init(Context context) {
        // 上下文
        mContext = context.getApplicationContext();
        mResources = mContext.getResources();
        // The default branch of changeLanguage compares against this captured locale.
        mDefaultLocale = Locale.getDefault();
        changeLanguage(getLanguage());
    }

    /**
     * 切换语言
     */
    public static void changeLanguage(int language) {
        if (mContext == null) {
            return;
        }
        Locale locale;
        switch (language) {
        case LANGUAGE_ENGLISH:
            locale = Locale.ENGLISH;
            break;
        case LANGUAGE_KOREAN:
            locale = Locale.KOREAN;
            break;
        // Any value other than 1 or 2, including -1, resolves to Korean if the captured locale's
        // language is Korean, otherwise English. The resolved 1 or 2 is saved, so later inits
        // reapply that fixed choice instead of following the system again.
        default: //跟随
            language = TextUtils.equals(mDefaultLocale.getLanguage(), Locale.KOREAN.getLanguage()) ? LANGUAGE_KOREAN : LANGUAGE_ENGLISH;
            locale = language == LANGUAGE_KOREAN ? Locale.KOREAN : Locale.ENGLISH;
            break;
        }
        updateLanguage(locale);
        saveLanguage(language);
    }

    /**
     * 获得语言
     */
    public static int getLanguage() {
        if (mContext != null) {
            return mContext.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE).getInt(SP_KEY, LANGUAGE_DEFAULT);
        }
        return LANGUAGE_DEFAULT;
    }

    /**
     * 获取对应的语言文字
     */
    public static String getString(String key) {
        if (mResources == null) {
            return "";
        }
        // A missing key gives id 0, which getString rejects with Resources.NotFoundException.
        int stringID = mResources.getIdentifier(key, "string", mContext.getPackageName());
        return mResources.getString(stringID);
    }

    private static void saveLanguage(int languageType) {
        if (mContext != null) {
            mContext.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE).
                    edit().putInt(SP_KEY, languageType).apply();
        }
    }

    /**
     * 更改语言*
     */
    private static void updateLanguage(Locale locale) {
        if (mContext != null) {
            Configuration configuration = mResources.getConfiguration();
            // API 17 and later use setLocale; older versions assign the public locale field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                configuration.setLocale(locale);
            } else {
                configuration.locale = locale;
            }
            mResources.updateConfiguration(configuration, mResources.getDisplayMetrics());
        }
    }
}
