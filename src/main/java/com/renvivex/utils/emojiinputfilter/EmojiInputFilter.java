/*
 * Strips emoji-like characters from text typed into an Android text field, walking the text by
 * code point so the two halves of a surrogate pair are dropped together.
 */
package com.renvivex.utils.emojiinputfilter;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * 过滤输入中的emoji
 */
public class EmojiInputFilter implements InputFilter {

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		StringBuilder sb = new StringBuilder();
		boolean removed = false;
		for (int i = start; i < end; ) {
			int cp = Character.codePointAt(source, i);
			int len = Character.charCount(cp);
			if (isEmoji(cp)) {
				removed = true;
			} else {
				sb.append(source, i, i + len);
			}
			i += len;
		}
		// Null tells the framework to keep the input as typed, while a returned string replaces
		// it, so a, a smiley above U+FFFF, b becomes ab.
		return removed ? sb.toString() : null;
	}

	private static boolean isEmoji(int cp) {
		// Every code point above U+FFFF counts, and the SURROGATE test catches an unpaired half,
		// which codePointAt returns as it is.
		return Character.isSupplementaryCodePoint(cp)       // 表情符号平面
				|| (cp >= 0x2600 && cp <= 0x27BF)           // 杂项符号, 装饰符号
				|| (cp >= 0x2B00 && cp <= 0x2BFF)           // 箭头, 星形等
				|| cp == 0x200D || cp == 0x20E3 || cp == 0xFE0F
				|| Character.getType(cp) == Character.SURROGATE;
	}
}
