/*
 * Typed writers that turn values into strings with String.valueOf and store them through
 * PrefsStore, in the form PrefsReader parses back. Example: true is stored as "true" and 42 as
 * "42".
 */
package com.welvaren.util.prefs;

import android.content.Context;
import android.text.TextUtils;

public class PrefsWriter {

	public static void putLong(final Context context, final String prefsName,
			final String key, final long value) {

		write(context, prefsName, key, String.valueOf(value));
	}

	public static void putString(final Context context, final String prefsName,
			final String key, final String value) {
		write(context, prefsName, key, value);
	}

	public static void putBoolean(final Context context,
			final String prefsName, final String key, final boolean value) {
		write(context, prefsName, key, String.valueOf(value));
	}

	/**
	 * The class-level lock serializes writes made through this class. Invalid arguments are
	 * dropped, and any exception from the store is swallowed.
	 */
	private static synchronized void write(final Context context,
			final String prefsName, final String key, final String value) {
		if (context != null && !TextUtils.isEmpty(prefsName)
				&& !TextUtils.isEmpty(key) && value != null) {
			try {
				PrefsStore.write(context, prefsName, key, value);
			} catch (Exception ex) {
				// ignore
			}
		}
	}

}
