/*
 * Static wrappers: requestStorage sends a write-storage request through PermissionManager, and
 * hasPermissions checks permissions against the package manager for the context's own package.
 */
package com.welvaren.util.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionHelper {

	public static void requestStorage(Activity activity, PermissionCallback callback) {
		String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
		PermissionManager.getInstance().request(activity,permissions,callback);
	}

	/**
	 * Returns true only when read and write storage are both granted.
	 */
	public synchronized static boolean hasStoragePermissions(Context context) {
		return hasPermissions(context,
				new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE });
	}

	public synchronized static boolean hasPermissions(Context context,
			String[] permiessions) {
		// A missing context, a null or empty list, or a missing package manager all count as
		// granted.
		if (context == null || permiessions == null || permiessions.length <= 0) {
			return true;
		}
		PackageManager packageManager = context.getPackageManager();
		if (packageManager == null) {
			return true;
		}
		// Returns false at the first permission that is not granted; returns true only when every
		// entry passes.
		for (int i = 0; i < permiessions.length; i++) {
			if (PackageManager.PERMISSION_GRANTED != packageManager
					.checkPermission(permiessions[i], context.getPackageName())) {
				return false;
			}
		}

		return true;
	}
}
