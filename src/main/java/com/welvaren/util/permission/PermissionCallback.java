/*
 * Base callback for permission requests; subclasses receive the granted or denied names, and can
 * override title and rationale, which return localized strings from LangHelper by default.
 */
package com.welvaren.util.permission;

import com.welvaren.open.LangHelper;

public abstract class PermissionCallback {
	public abstract void onGranted(String[] requestPermission);

	public abstract void onDenied(String[] deniedPermission);

	public String title(String[] deniedPermission) {
		return LangHelper.getString("permission_request_title");
	}

	public String rationale(String[] deniedPermission) {
		return LangHelper.getString("permission_request_rationale");
	}
}
