/*
 * Checks text against the built-in list by substring after lowercasing with Locale.US, so FUCK
 * matches; the word returned follows list order, not position in the text.
 */
package com.renvivex.utils.sensitivewords;

import java.util.Locale;

/**
 * 敏感词检测, 词表内置
 */
public class SensitiveWords {
	private static final String[] WORDS = {
			"傻逼", "操你", "去死", "王八蛋", "混蛋", "妈的", "贱人",
			"法轮功", "赌博", "毒品", "冰毒", "海洛因", "色情", "代开发票", "办证",
			"fuck", "shit", "bitch"
	};

	/**
	 * @return 文本中出现的第一个敏感词, 没有时返回null
	 */
	public static String verify(String text) {
		if (text == null) {
			return null;
		}
		String lower = text.toLowerCase(Locale.US);
		for (String word : WORDS) {
			if (lower.contains(word)) {
				return word;
			}
		}
		return null;
	}
}
