/*
 * Immutable record of an app's package ID, name, version name, version code and type, all fixed in
 * the constructor.
 */
package com.dalvefen.sg.shared.models;

public class AppInfo {
	public static final String APP_GENERAL = "General";
	public static final String APP_NAME = "app_name";

	private final String appID;
	private final String appName;
	private final String appVersion;
	private final String appVersionCode;
	private final String appType;

	public AppInfo(String appPackage, String appName, String appVersion,
			String appType, String appCode) {
		super();
		// The appPackage argument is what getAppID returns.
		this.appID = appPackage;
		this.appName = appName;
		this.appVersion = appVersion;
		this.appType = appType;
		this.appVersionCode = appCode;
	}

	public String getAppVersionCode() {
		return appVersionCode;
	}

	public String getAppID() {
		return appID;
	}

	public String getAppName() {
		return appName;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getAppType() {
		// A null type reads as APP_GENERAL ("General"), so this getter never returns null.
		return appType == null ? APP_GENERAL : appType;
	}
}
