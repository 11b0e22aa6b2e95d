/*
 * Groups small static helpers as nested classes: one shared Gson instance, local-time date
 * formatting from second timestamps, lowercase-hex MD5 digests, and Base64 encoding without line
 * breaks through the Android Base64 class.
 */
package com.renvivex.utils;

import com.google.gson.Gson;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class F {
	private static final Gson gson = new Gson();

	public static Gson getGson() {
		return gson;
	}

	public static class Date {
		/**
		 * @param seconds 秒级时间戳, 按本地时区格式化
		 */
		public static String format(long seconds, String pattern) {
			// Seconds are multiplied by 1000 because Date takes milliseconds. A new
			// SimpleDateFormat is made on each call, so no instance of that non-thread-safe class
			// is shared.
			return new SimpleDateFormat(pattern, Locale.getDefault()).format(new java.util.Date(seconds * 1000));
		}
	}

	public static class Security {
		/**
		 * @return 小写十六进制
		 */
		public static String md5(byte[] data) {
			try {
				byte[] digest = MessageDigest.getInstance("MD5").digest(data);
				StringBuilder sb = new StringBuilder();
				for (byte b : digest) {
					// Masking with 0xff turns a signed byte into 0..255, so byte -1 prints as ff
					// and not as a sign-extended value.
					sb.append(String.format("%02x", b & 0xff));
				}
				return sb.toString();
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public static class Base64 {
		/**
		 * 不换行
		 */
		public static byte[] base64Encode(byte[] data) {
			return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
		}
	}
}
