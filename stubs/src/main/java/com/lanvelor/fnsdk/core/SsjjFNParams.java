package com.lanvelor.fnsdk.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the FN host framework class SsjjFNParams, written for this project.
 * A map of String values; get answers null for a key that was never put.
 */
public class SsjjFNParams {
    private final Map<String, String> mValues = new HashMap<String, String>();

    public String get(String key) {
        return mValues.get(key);
    }

    public void put(String key, String value) {
        mValues.put(key, value);
    }

    @Override
    public String toString() {
        return mValues.toString();
    }
}
