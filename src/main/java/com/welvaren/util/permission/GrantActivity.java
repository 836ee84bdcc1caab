/*
 * Receives a list of permissions in its launch intent, asks the system for them, and reports the
 * outcome to the PermissionManager singleton, which forwards it to the stored callback.
 * PermissionManager.requestIfNeeded starts it with the "requestPermission" string list.
 * handleIntent passes that list on to PermissionManager.requestPermissions. The system answers in
 * onRequestPermissionsResult, which collects the denied entries, calls notifyDenied or
 * notifyGranted, and finishes. onResume rechecks deniedPermissions only while awaitingSettings is
 * true.
 */
package com.welvaren.util.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.welvaren.tstore.SdkLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class GrantActivity extends Activity {

	/**
	 * Permissions the latest system result reported as not granted; onResume rechecks them.
	 */
	private ArrayList<String> deniedPermissions;

	/**
	 * Gate for the onResume recheck, cleared before the recheck runs so it happens at most once
	 * per set.
	 */
	private boolean awaitingSettings = false;

	private void handleIntent(Intent intent) {
		if (intent != null) {
			try {

				ArrayList<String> permissions = intent
						.getStringArrayListExtra("requestPermission");

				// A missing or empty list leaves nothing to ask for, so the request is reported as
				// granted at once.
				if (permissions == null || permissions.size() == 0) {
					PermissionManager.getInstance().notifyGranted();
				} else {
					SdkLog.logInfo("Start request permissions...");
					final String[] requestPermission = permissions
							.toArray(new String[permissions.size()]);

					// Request code 1001 is not compared in onRequestPermissionsResult, so any
					// result delivered to this activity is handled the same way.
					PermissionManager.getInstance().requestPermissions(this,
							requestPermission, 1001);
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				// Any failure while reading the extra or starting the request closes the activity.
				finish();
			}
		} else {
			finish();
		}
	}

	@Override
	public void finish() {
		// Zero animations match the zero transition PermissionManager uses when it starts this
		// activity, so it opens and closes without visible motion.
		overridePendingTransition(0, 0);
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A saved state means the activity is being recreated, so the request is not repeated and
		// the activity closes.
		if (savedInstanceState == null) {
			handleIntent(getIntent());
		} else {
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent delivered to a running instance is handled the same way as the first
		// launch.
		handleIntent(intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		SdkLog.logInfo("Hook request result...");
		if (deniedPermissions != null) {
			deniedPermissions.clear();
		}
		deniedPermissions = new ArrayList<String>(permissions.length);

		// Permissions and grantResults are matched by index. Example: {CAMERA, RECORD_AUDIO} with
		// {GRANTED, DENIED} leaves deniedPermissions as {RECORD_AUDIO}.
		for (int index = 0; index < permissions.length; index++) {
			String permission = permissions[index];
			int result = grantResults[index];

			if (result != PackageManager.PERMISSION_GRANTED) {
				deniedPermissions.add(permission);
			}
		}

		// The activity finishes after a denial as after an all-granted result. An interrupted
		// request delivers empty arrays, which count as a denial.
		if (deniedPermissions.size() > 0 || permissions.length == 0) {
			SdkLog.logInfo("Show custom request permission dialog");
			PermissionManager.getInstance().notifyDenied(
					deniedPermissions.toArray(new String[deniedPermissions
							.size()]));
			finish();
		} else {
			PermissionManager.getInstance().notifyGranted();
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (awaitingSettings && deniedPermissions != null
				&& deniedPermissions.size() > 0) {
			awaitingSettings = false;

			SdkLog.logInfo("##onResume before settings, denied permissions size: "
					+ deniedPermissions.size());

			// Grants are collected first and removed after the loop, because removing from
			// deniedPermissions while iterating over it would throw
			// ConcurrentModificationException.
			List<String> grantedPermissions = new LinkedList<String>();
			for (String permission : deniedPermissions) {
				boolean isGranted = PermissionManager.getInstance()
						.isPermissionGranted(this, permission);

				if (isGranted) {
					grantedPermissions.add(permission);
				}
			}

			deniedPermissions.removeAll(grantedPermissions);

			SdkLog.logInfo("##onResume after settings, denied permissions size: "
					+ deniedPermissions.size());

			if (deniedPermissions.size() > 0) {
				PermissionManager.getInstance().notifyDenied(
						deniedPermissions.toArray(new String[deniedPermissions
								.size()]));
			} else {
				PermissionManager.getInstance().notifyGranted();
			}

			finish();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Adds nothing to the default, so the denied list is not saved, and a recreated instance
		// finishes in onCreate.
		super.onSaveInstanceState(outState);
	}

}
