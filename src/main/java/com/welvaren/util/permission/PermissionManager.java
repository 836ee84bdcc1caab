/*
 * A process-wide singleton that handles one permission request at a time. request stores the
 * callback and the permission array. If the device or the app's target SDK is below API 23, it
 * reports the permissions as granted at once; otherwise it checks each one and launches
 * GrantActivity with any that are missing. GrantActivity calls back into requestPermissions,
 * notifyGranted and notifyDenied; the notify methods post to the main thread and clear the
 * callback, so each request is reported once. A new request replaces the callback and permissions
 * of one still pending.
 */
package com.welvaren.util.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;

import com.welvaren.util.CommonUtils;

import java.util.ArrayList;

public class PermissionManager {

	/**
	 * Tied to the main looper, so callbacks always run on the UI thread.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());
	private static PermissionManager instance;

	private String[] requestedPermissions;

	private PermissionCallback callback;

	private PermissionManager() {
	}

	/**
	 * Created lazily; the second null check inside the lock stops a thread that waited on the lock
	 * from creating another instance.
	 */
	public static PermissionManager getInstance() {
		if (instance == null) {
			synchronized (PermissionManager.class) {
				if (instance == null) {
					instance = new PermissionManager();
				}
			}
		}

		return instance;
	}

	/**
	 * Runs synchronously on the caller's thread, unlike the notify methods, and leaves the
	 * callback set.
	 */
	private void grantDirectly(final Activity activity,
			final String[] permissions) {
		callback.onGranted(permissions);
	}

	private boolean shouldCheckPermissions(final Context context) {
		// Runtime checks apply only when the device runs API 23 or later and the app also targets
		// 23 or later. Example: an app targeting 22 on an API 26 device is granted directly.
		return isMarshmallowOrLater() && getTargetSdkVersion(context) >= Build.VERSION_CODES.M;
	}

	private int getTargetSdkVersion(final Context context) {
		// Stays -1 if the package lookup fails, which makes shouldCheckPermissions return false.
		int targetSdkVersion = -1;

		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			if (info != null) {
				targetSdkVersion = info.applicationInfo.targetSdkVersion;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return targetSdkVersion;
	}

	private void requestIfNeeded(final Activity activity,
			final String[] requiredPermission) {
		ArrayList<String> permissionsList = new ArrayList<String>(
				requiredPermission.length);

		for (String permission : requiredPermission) {
			// Defaults to granted, so a permission whose check throws is not requested.
			int checkState = PackageManager.PERMISSION_GRANTED;
			try {
				checkState = ActivityCompat.checkSelfPermission(activity,
						permission);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			boolean isDenied = checkState != PackageManager.PERMISSION_GRANTED;
			if (isDenied) {
				permissionsList.add(permission);
			}
		}

		// Only the missing permissions go to GrantActivity, but notifyGranted reports the full
		// stored array. Example: with {A, B} requested and A already held, only B is asked for,
		// yet onGranted receives {A, B}.
		if (permissionsList.size() > 0) {
			Intent intent = new Intent();
			intent.setClass(activity, GrantActivity.class);

			intent.putStringArrayListExtra("requestPermission", permissionsList);
			activity.startActivity(intent);
			activity.overridePendingTransition(0, 0);
		} else {
			// Everything is already held, so the callback is invoked synchronously and stays set.
			callback.onGranted(requiredPermission);
		}
	}

	private boolean isMarshmallowOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	void requestPermissions(final Activity activity, final String[] permissions,
			final int requestCode) {
		try {
			ActivityCompat.requestPermissions(activity, permissions,
					requestCode);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void request(final Activity activity, final String[] permissions,
			final PermissionCallback callback) {
		this.callback = CommonUtils.requireNonNull(callback);
		this.requestedPermissions = CommonUtils.requireNonNull(permissions);

		if (shouldCheckPermissions(activity)) {
			requestIfNeeded(activity, permissions);
		} else {
			grantDirectly(activity, permissions);
		}
	}

	void notifyDenied(final String[] denied) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The check and the clearing run when the posted task executes, so a second
				// notification after the first does nothing.
				if (callback != null) {
					callback.onDenied(denied);
					callback = null;
				}
			}
		});
	}

	public boolean isPermissionGranted(Context context, String permission) {
		// Defaults to true, so a check that throws counts as granted.
		boolean result = true;
		try {
			result = ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	void notifyGranted() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					// Reports the array passed to request, not only the permissions GrantActivity
					// asked for.
					callback.onGranted(requestedPermissions);
					callback = null;
				}
			}
		});
	}

}
