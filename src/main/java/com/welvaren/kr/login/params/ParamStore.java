/*
 * Holds int, string and object values in three separate insertion-ordered maps, so one key can
 * hold a value of each kind. Puts with a null key are ignored.
 */
package com.welvaren.kr.login.params;

import java.util.LinkedHashMap;
import java.util.Map;

public class ParamStore {
    private final Map<String, Integer> intValues = new LinkedHashMap<String, Integer>();
    private final Map<String,String> stringValues = new LinkedHashMap<String, String>();
    private final Map<String,Object> objectValues = new LinkedHashMap<String, Object>();

    public int getInt(String key) {
        // A missing or null key makes get return null, and unboxing that null throws
        // NullPointerException.
        return intValues.get(key);
    }

    
    /**
     * Empties only the string and object maps; int values stay.
     */
    public void clear() {
		stringValues.clear();
		objectValues.clear();
	}
    
    public void putInt(String key, int value) {
        if (key != null) {
            intValues.put(key, value);
        }
    }
    
    public void putObject(String key, Object value) {
        if (key != null) {
        	objectValues.put(key, value);
        }
    }

	public void putString(String key, String value) {
        if (key != null) {
            stringValues.put(key, value);
        }
    }

    public String getString(String key) {
        // A missing key and a stored null value both return null.
        return key == null ? null : stringValues.get(key);
    }
    
    public Object getObject(String key) {
        return key == null ? null : objectValues.get(key);
    }
}
