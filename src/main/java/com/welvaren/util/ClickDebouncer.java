/*
 * Debounces a view by consuming ACTION_DOWN events that arrive within an interval of that view's
 * last accepted press. Press times are kept per view id in a static SparseArray shared by all
 * guarded views.
 */
package com.welvaren.util;

import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

public class ClickDebouncer {

    private static SparseArray<Long> lastClickTimes = new SparseArray<>();
    private static long lastTime = 0;
    private static long debounceMs = 2000L;

    /**
     * 为控件添加防抖
     * @param view
     * @param intervalMs 防抖时间间隔（毫秒）
     */
    public static void guardClicks(View view, final long intervalMs) {
        final int viewId = view.getId();
        // 初始化为0
        lastClickTimes.put(viewId, lastTime);

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the down event, so no click follows it; false passes the
                // event on.
                if (MotionEvent.ACTION_DOWN == event.getAction() && isTooFrequent(viewId, intervalMs)){
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * 判断点击事件是否过于频繁
     * @param viewId 控件id
     * @param intervalMs 间隔时间ms
     * @return true-间隔内的重复点击，false-正常的
     */
    private static boolean isTooFrequent(int viewId, long intervalMs) {
        long curTime = System.currentTimeMillis();
        long lastTime = lastClickTimes.get(viewId);
        long dTime = curTime - lastTime;
        // For example, last 1000, now 2500 and interval 2000 give dTime 1500, so the press is
        // blocked and 500 ms is logged.
        if (lastTime > 0 && dTime < intervalMs) {
            Log.i("ssjjSdkLog", "onClick多次无效，还需间隔：" + (intervalMs - dTime) + "ms");
            return true;
        }
        // Only accepted presses update the time, so blocked taps do not extend the wait.
        lastClickTimes.put(viewId, curTime);
        return false;
    }
}
