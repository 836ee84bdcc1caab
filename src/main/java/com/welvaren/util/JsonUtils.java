package com.welvaren.util;

import org.json.JSONObject;

public class JsonUtils {

    /**
     * @param jsonObj     the JSONObject to check
     * @param key         only trimmed key
     * @param defaultVal  default int value of the key
     * @return  default value if the key maps onto nothing
     */
    public static int getIntOrDefault (JSONObject jsonObj, String key, int defaultVal) {
        // optInt gives 0, not defaultVal, when the key exists but its value is not numeric.
        return hasValidKey(jsonObj, key) ? jsonObj.optInt(key.trim()) : defaultVal;
    }

    /**
     * @param jsonObj     the JSONObject to check
     * @param key         only trimmed key
     * @param defaultVal  default String value of the key
     * @return  default value if the key maps onto nothing
     */
    public static String getStringOrDefault(JSONObject jsonObj, String key, String defaultVal) {
        return hasValidKey(jsonObj, key) ? jsonObj.optString(key.trim()) : defaultVal;
    }

    /**
     * Checks the key exactly as given, while the getters read key.trim(), so callers pass keys
     * that are already trimmed.
     */
    private static boolean hasValidKey(JSONObject jsonObj, String key) {
        return jsonObj != null && !StringUtils.isBlank(key) && jsonObj.has(key);
    }
}
