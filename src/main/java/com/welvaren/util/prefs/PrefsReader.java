/*
 * Typed readers over PrefsStore, which stores every value as a string. Each method parses the
 * stored text and returns the given default when nothing usable is stored.
 */
package com.welvaren.util.prefs;

import android.content.Context;

public class PrefsReader {
	public static long getLong(Context context, String prefsName, String key,
			long defValue) {
		// A key stored as a non-string type makes SharedPreferences.getString throw
		// ClassCastException, which falls through to the default.
		try {
			String value = PrefsStore.read(context, prefsName, key);
			if (value != null) {
				// Text that is not a number, such as "abc", throws NumberFormatException, so the
				// default is kept.
				defValue = Long.parseLong(value);
			}
		} catch (NumberFormatException ex) {
		} catch (ClassCastException ex) {
		}
		return defValue;
	}

	public static String getString(Context context, String prefsName,
			String key, String defValue) {
		try {
			String value = PrefsStore.read(context, prefsName, key);
			if (value != null) {
				defValue = value;
			}
		} catch (ClassCastException ex) {
		}
		return defValue;
	}

	public static boolean getBoolean(Context context, String prefsName,
			String key, boolean defValue) {
		try {
			String value = PrefsStore.read(context, prefsName, key);
			if (value != null) {
				// The match is case-sensitive and exact: "true" and "1" give true, while any other
				// stored text, such as "TRUE" or "yes", gives false rather than the default.
				defValue = "true".equals(value) || "1".equals(value);
			}
		} catch (ClassCastException ex) {
		}
		return defValue;
	}

}
