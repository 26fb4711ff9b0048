package com.torrerex.hnem.electric.bean;

/**
 * This app's package name and version code, sent when the latest version is asked for.
 */
public class PackageInfoBean {

	private String packageName;	// 包名
	private int versionCode;	// 版本号

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}
}
