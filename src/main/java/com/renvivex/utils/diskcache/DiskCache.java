/*
 * Keeps one static cache directory, set by initDefaultCachePath from the context's cache dir.
 * getFormattedCacheSize and clearCache both walk that directory recursively. Until it is set, the
 * size reads 0.0B and clearing deletes no files.
 */
package com.renvivex.utils.diskcache;

import android.content.Context;

import com.renvivex.applicationutils.Global;

import java.io.File;
import java.util.Locale;

/**
 * 应用缓存目录(图片缓存, http缓存等)的大小统计和清理
 */
public class DiskCache {
	private static File cachePath;

	public static void initDefaultCachePath(Context context) {
		cachePath = context.getCacheDir();
	}

	public static String getFormattedCacheSize() {
		double size = size(cachePath);
		String[] units = {"B", "KB", "MB", "GB"};
		int i = 0;
		// Divides by 1024 until the value is below 1024 or the unit is GB, the last one: 1536
		// bytes gives 1.5KB, and 500 gives 500.0B.
		while (size >= 1024 && i < units.length - 1) {
			size /= 1024;
			i++;
		}
		// Locale.US keeps the decimal separator a dot whatever the device locale.
		return String.format(Locale.US, "%.1f%s", size, units[i]);
	}

	/**
	 * 删除缓存文件, 目录保留
	 */
	public static void clearCache() {
		if (Global.getHttpClient() != null) {
			Global.getHttpClient().clearCache();
		}
		delete(cachePath);
	}

	private static long size(File file) {
		if (file == null) {
			return 0;
		}
		if (file.isFile()) {
			return file.length();
		}
		long size = 0;
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				size += size(f);
			}
		}
		return size;
	}

	private static void delete(File file) {
		if (file == null) {
			return;
		}
		if (file.isFile()) {
			file.delete();
			return;
		}
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				delete(f);
			}
		}
	}
}
