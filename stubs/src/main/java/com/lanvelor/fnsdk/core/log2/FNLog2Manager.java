package com.lanvelor.fnsdk.core.log2;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the FN host framework class FNLog2Manager, written for this project.
 * Keeps the extra values that go with the host's logs; getExtData reads them back.
 */
public class FNLog2Manager {
    private static final FNLog2Manager sInstance = new FNLog2Manager();

    private final Map<String, String> mExtData = new HashMap<String, String>();

    public static FNLog2Manager getInstance() {
        return sInstance;
    }

    public synchronized void putExtData(String key, String value) {
        mExtData.put(key, value);
    }

    public synchronized String getExtData(String key) {
        return mExtData.get(key);
    }
}
