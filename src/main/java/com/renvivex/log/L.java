/*
 * Static logging wrapper that drops messages below a threshold before passing them to
 * android.util.Log. Each level has a short form that calls the Throwable form with null.
 */
package com.renvivex.log;

import android.util.Log;

/**
 * 日志, 只输出优先级不低于logLevel的日志 (android.util.Log的VERBOSE 2 ... ERROR 6)
 */
public final class L {
	/**
	 * The default VERBOSE prints everything; Log.WARN (5) drops debug and info, and Log.ASSERT (7)
	 * silences every method here.
	 */
	private static int logLevel = Log.VERBOSE;

	private L() {
	}

	public static void setLogLevel(int level) {
		logLevel = level;
	}

	public static void d(String tag, String msg) {
		d(tag, msg, null);
	}

	public static void d(String tag, String msg, Throwable tr) {
		if (logLevel <= Log.DEBUG) {
			Log.d(tag, msg, tr);
		}
	}

	public static void i(String tag, String msg) {
		i(tag, msg, null);
	}

	public static void i(String tag, String msg, Throwable tr) {
		if (logLevel <= Log.INFO) {
			Log.i(tag, msg, tr);
		}
	}

	public static void w(String tag, String msg) {
		w(tag, msg, null);
	}

	public static void w(String tag, String msg, Throwable tr) {
		if (logLevel <= Log.WARN) {
			Log.w(tag, msg, tr);
		}
	}

	public static void e(String tag, String msg) {
		e(tag, msg, null);
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (logLevel <= Log.ERROR) {
			Log.e(tag, msg, tr);
		}
	}

	/**
	 * 分隔线
	 */
	public static void ws(String tag) {
		// Logged at warn level, so it is hidden once the threshold is above WARN.
		w(tag, "------------------------------------------------------------");
	}
}
