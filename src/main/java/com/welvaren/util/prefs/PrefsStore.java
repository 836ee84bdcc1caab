/*
 * Reads and writes string values in the app-private SharedPreferences file named prefsName.
 * Invalid arguments make read return null and write do nothing.
 */
package com.welvaren.util.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class PrefsStore {

	static String read(final Context context, final String prefsName,
			final String key) {
		// A null context or an empty name or key returns null, which PrefsReader treats as a
		// missing value.
		if (context != null && !TextUtils.isEmpty(prefsName)
				&& !TextUtils.isEmpty(key)) {
			SharedPreferences prefs = context.getSharedPreferences(prefsName,
					Context.MODE_PRIVATE);
			return prefs.getString(key, null);
		}

		return null;

	}

	static void write(final Context context, final String prefsName,
			final String key, final String value) {
		if (context != null && !TextUtils.isEmpty(prefsName)
				&& !TextUtils.isEmpty(key) && value != null) {
			SharedPreferences.Editor editor = context.getSharedPreferences(
					prefsName, Context.MODE_PRIVATE).edit();
			editor.putString(key, value);
			// apply writes to disk asynchronously, but later reads in the same process already see
			// the new value.
			editor.apply();
		}
	}

}
