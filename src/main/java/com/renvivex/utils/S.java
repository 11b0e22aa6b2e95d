/*
 * Gives the current Unix time in whole seconds and the app's version name, or an empty string when
 * the package lookup fails.
 */
package com.renvivex.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class S {
	/**
	 * @return 当前时间, 单位秒
	 */
	public static long getTimeStamp() {
		return System.currentTimeMillis() / 1000;
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
