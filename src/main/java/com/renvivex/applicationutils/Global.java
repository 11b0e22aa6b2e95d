/*
 * Holds settings shared across the whole process, through static getters and setters: the server
 * host, app id, version id and a shared HttpClient. The host starts empty and both ids start at
 * zero until a setter changes them.
 */
package com.renvivex.applicationutils;

import android.content.Context;

import com.renvivex.network.HttpClient;

public class Global {
	private static String serverHost;

	private static int appId;
	private static int versionId;

	/**
	 * Stays null until init or setHttpClient runs, so getHttpClient returns null before then.
	 */
	private static HttpClient httpClient;

	static {
		Global.serverHost = "";
		Global.appId = 0;
		Global.versionId = 0;
	}

	public static String getServerHost() {
		return serverHost;
	}

	public static void setServerHost(String host) {
		Global.serverHost = host;
	}

	public static int getAppId() {
		return appId;
	}

	public static void setAppId(int appId) {
		Global.appId = appId;
	}

	public static int getVersionId() {
		return versionId;
	}

	public static void setVersionId(int versionId) {
		Global.versionId = versionId;
	}

	public static HttpClient getHttpClient() {
		return httpClient;
	}

	public static void setHttpClient(HttpClient httpClient) {
		Global.httpClient = httpClient;
	}

	/**
	 * Replaces any client set earlier through setHttpClient with a freshly built one.
	 */
	public static void init(Context context) {
		Global.httpClient = new HttpClient(context, "cbshttp");
	}
}
