/*
 * Static helpers for this package: looking up resources by name, a null check that throws
 * NullPointerException, and an API level comparison.
 */
package com.welvaren.util.widget;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

public class WidgetUtils {

	public static int getResourceId(Context context, String resName,
			String type) {
		String packageName = context.getPackageName();
		Resources resources = context.getResources();
		// getIdentifier returns 0 when the app's package has no resource with that name and type.
		return resources.getIdentifier(resName, type, packageName);
	}

	public static <T> T requireNonNull(T object) {
		if (object == null) {
			throw new NullPointerException();
		}

		return object;
	}

	public static boolean isApiAtLeast(int apiLevel) {
		return Build.VERSION.SDK_INT >= apiLevel;
	}
}
