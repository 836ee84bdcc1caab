package com.welvaren.kr.adv;

import android.app.Activity;

import java.util.Map;

/**
 * 广告管理类，统一对广告进行操作。
 */
public interface AbstractAdvSDK {

    /**
     * Shared callback type for availability, show and event notifications.
     */
    interface AdvListener {

        int CODE_SUCCEED = 0;

        /**
         * AdvWrapper reports failures with this code and null eventParams, so listeners must
         * handle null params.
         */
        int CODE_FAILED = 1;

        /**
         *
         * @param resultCode code
         * @param resultMessage msg
         * @param eventParams nullable, event params
         */
        void onCallback(int resultCode, String resultMessage, Map<String, String> eventParams);
    }

    void setUid(String uid);


    /**
     * 开始预加载广告
     * @param context activity
     */
    void startLoad(Activity context);

    void startLoad(Activity context, String extra);

    /**
     * 开始预加载广告
     * @param context activity
     * @param placementId 广告id
     */
    void startLoad(Activity context, String placementId, String extra);

    /**
     * set AvailableListener
     * @param listener 回调函数。
     *
     * 这个回调函数将在广告可用与不可用时得到调用
     */
    void setAvailableListener(AdvListener listener);

    /**
     * set ShowListener
     * @param listener 回调函数。
     *
     * 这个回调函数将在广告展示或关闭时得到调用
     */
    void setShowListener(AdvListener listener);

    /**
     * set EventListener
     * @param listener 回调函数。
     *
     * 这个回调函数将在广告有事件被触发时得到调用
     */
    void setEventListener(AdvListener listener);

    void setListener(AdvListener listener);

    /**
     * 判断当前的广告状态
     * @param listener 回调函数
     */
    void isRewardedVideoAvailable(AdvListener listener);


    /**
     * 广告展示
     */
    void show();

    void release();

    void onResume();

    void onPause();

}
