/*
 * Stand-in for the ad plug-in that AdvWrapper loads by class name (a separate module that plays
 * rewarded videos from ad networks). No network is reached and nothing is drawn: startLoad reads the
 * placements (channel, placementId) from the ad config's result.content and marks one video loaded
 * for each; show plays the first loaded video at once (events "show" and "close" to the event
 * listener, the reward, channel and placementId, to the show listener), uses it up and loads the
 * next one for its placement. Without a loaded video, the listeners hear CODE_FAILED.
 */
package com.welvaren.kr.adv.plugin;

import android.app.Activity;

import com.welvaren.kr.adv.AbstractAdvSDK;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KrAdvPlugin implements AbstractAdvSDK {

    /** The loaded videos, oldest first: channel, placementId and loadedTime (ms). */
    private final List<Map<String, String>> loaded = new ArrayList<>();
    private AdvListener showListener;
    private AdvListener eventListener;
    /** Kept for the reward; nothing here reports it. */
    private String uid;

    @Override
    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public void startLoad(Activity context) {
    }

    @Override
    public void startLoad(Activity context, String extra) {
        try {
            JSONArray content = new JSONObject(extra).getJSONObject("result").getJSONArray("content");
            for (int i = 0; i < content.length(); i++) {
                JSONObject placement = content.getJSONObject(i);
                load(placement.optString("channel"), placement.optString("placementId"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startLoad(Activity context, String placementId, String extra) {
    }

    private synchronized void load(String channel, String placementId) {
        Map<String, String> video = new HashMap<>();
        video.put("channel", channel);
        video.put("placementId", placementId);
        video.put("loadedTime", String.valueOf(System.currentTimeMillis()));
        loaded.add(video);
    }

    @Override
    public void setAvailableListener(AdvListener listener) {
    }

    @Override
    public void setShowListener(AdvListener listener) {
        showListener = listener;
    }

    @Override
    public void setEventListener(AdvListener listener) {
        eventListener = listener;
    }

    @Override
    public void setListener(AdvListener listener) {
    }

    @Override
    public void isRewardedVideoAvailable(AdvListener listener) {
        Map<String, String> video = next();
        if (video == null) {
            listener.onCallback(AdvListener.CODE_FAILED, "no video loaded", null);
        } else {
            listener.onCallback(AdvListener.CODE_SUCCEED, "video loaded", placement(video));
        }
    }

    @Override
    public void show() {
        Map<String, String> video;
        synchronized (this) {
            video = next();
            if (video != null) {
                loaded.remove(video);
            }
        }
        if (video == null) {
            if (showListener != null) {
                showListener.onCallback(AdvListener.CODE_FAILED, "no video loaded", null);
            }
            return;
        }
        event(video, "show");
        event(video, "close");
        if (showListener != null) {
            showListener.onCallback(AdvListener.CODE_SUCCEED, "rewarded", placement(video));
        }
        load(video.get("channel"), video.get("placementId"));
    }

    private synchronized Map<String, String> next() {
        return loaded.isEmpty() ? null : loaded.get(0);
    }

    private static Map<String, String> placement(Map<String, String> video) {
        Map<String, String> params = new HashMap<>();
        params.put("channel", video.get("channel"));
        params.put("placementId", video.get("placementId"));
        return params;
    }

    private void event(Map<String, String> video, String action) {
        if (eventListener != null) {
            Map<String, String> params = new HashMap<>(video);
            params.put("action", action);
            eventListener.onCallback(AdvListener.CODE_SUCCEED, action, params);
        }
    }

    @Override
    public synchronized void release() {
        loaded.clear();
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }
}
