/*
 * Keeps process-wide SDK settings in one shared instance: a domain name, a server URL and an
 * on/off flag read from app meta-data. init and applyParams both merge the given map into the
 * current values, and only init refreshes the flag. A key missing from the map leaves the earlier
 * value in place.
 */
package com.welvaren.kr.custom;

import android.content.Context;
import android.text.TextUtils;

import com.welvaren.tstore.AppUtil;

import java.util.HashMap;

/**
 * 定制化配置
 */
public class CustomConfig {

	/**
	 * Starts null, but after any init or applyParams call it is never null or empty because
	 * loadDomainName falls back to "sdk-portal.example".
	 */
	private String domainName = null;

	/**
	 * Has no default: stays null until a map carries "serverUrl", and becomes "" if that entry is
	 * not a String.
	 */
	private String serverUrl = null;

	/**
	 * Stays true until init reads the meta-data; applyParams leaves it unchanged.
	 */
	private boolean appleEnabled = true;

	private enum Singleton{
		INSTANCE;

		private CustomConfig customConfig = new CustomConfig();

		public CustomConfig getInstance(){
			return customConfig;
		}
	}

	public static CustomConfig getInstance(){
		return Singleton.INSTANCE.getInstance();
	}






	/**
	 * Gives "" when the key is absent, maps to null, or maps to a non-String, so an Integer 8080
	 * yields "". extParam itself must not be null.
	 */
	private String getStringValue(HashMap<String, Object> extParam, String key) {
		String result = "";
		if (extParam.get(key) instanceof String) {
			result = (String) extParam.get(key);
		}
		return result;
	}

	/**
	 * 自定义配置的 domain name，为空时使用默认值
	 */
	private void loadDomainName(HashMap<String, Object> extParam) {

		if (extParam.containsKey("domainName")) {
			domainName = getStringValue(extParam, "domainName");
		}
		if (extParam.containsKey("serverUrl")) {
			serverUrl = getStringValue(extParam, "serverUrl");
		}
		// Example: {"domainName": 5} stores "" through getStringValue, and this check then
		// replaces it with the default.
		if(TextUtils.isEmpty(domainName)){
			domainName = "sdk-portal.example";
		}
	}

	/**
	 * 初次使用
	 */
	public void init(Context context, HashMap<String, Object> extParam) {
		loadDomainName(extParam);
		appleEnabled = AppUtil.getMetaBoolean(context, "com.welvaren.apple.enable", true);
	}

	/**
	 * 应用参数配置
	 */
	public void applyParams(HashMap<String, Object> extParam) {
		loadDomainName(extParam);
	}

	public String getDomainName() {
		return domainName;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public boolean isAppleEnabled() {
		return appleEnabled;
	}
}
