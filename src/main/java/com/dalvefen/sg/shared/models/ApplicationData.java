/*
 * Mutable, Serializable holder for one app entry's path, name, icon, size, md5h, apkid, version
 * code and update flag. Values go in through setters and come back through getters with no checks
 * or conversion.
 */
package com.dalvefen.sg.shared.models;

import java.io.Serializable;

public class ApplicationData implements Serializable {
	private String path;
	private String name;
	private String icon;
	/**
	 * Backs setSize and getSize. Like every string here, it stays null until set.
	 */
	private String sz;
	private String md5h;
	private String apkid;
	private String versionCode;
	/**
	 * Starts false, so an entry reports no update until setUpdateAvailable(true) is called.
	 */
	private boolean isUpdateAvailable = false;

	public void setUpdateAvailable(boolean isUpdateAvailable) {
		this.isUpdateAvailable = isUpdateAvailable;
	}

	public boolean isUpdateAvailable() {
		return isUpdateAvailable;
	}

	public String getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}

	public String getApkid() {
		return apkid;
	}

	public void setApkid(String apkid) {
		this.apkid = apkid;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setSize(String sz) {
		this.sz = sz;
	}

	public void setMd5h(String md5h) {
		this.md5h = md5h;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	public String getIcon() {
		return icon;
	}

	public String getSize() {
		return sz;
	}

	public String getMd5h() {
		return md5h;
	}

}
