/*
 * Loads HTML with two font tags and a link into TextViewForFullHtml, then checks the resulting
 * Spanned: the tags are gone from the text, each size span covers only its own font's text, the
 * first font's colour is applied, and the link keeps its URL.
 */
package com.xys.lib_tv_fullhtml;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TextViewForFullHtmlTest {
	@Test
	public void fontSizeAndColourApplyToTheirOwnText() {
		TextViewForFullHtml view = new TextViewForFullHtml(RuntimeEnvironment.getApplication());
		// The colours are signed decimal ints: -16776961 is 0xFF0000FF and -7829368 is 0xFF888888.
		view.loadContent("<font color=-16776961 size=30>Tom</font><font color=-7829368 size=20>: hi <a href=\"http://h/p\">more</a></font>");
		Spanned text = (Spanned) view.getText();
		assertEquals("Tom: hi more", text.toString());
		AbsoluteSizeSpan[] sizes = text.getSpans(0, text.length(), AbsoluteSizeSpan.class);
		assertEquals(2, sizes.length);
		assertEquals("Tom 30", span(text, sizes[0]) + " " + sizes[0].getSize());
		assertEquals(": hi more 20", span(text, sizes[1]) + " " + sizes[1].getSize());
		// The range 0..3 covers only "Tom", so the colour found here is the first font's.
		ForegroundColorSpan[] colours = text.getSpans(0, 3, ForegroundColorSpan.class);
		assertEquals(0xFF0000FF, colours[0].getForegroundColor());
		URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
		assertEquals("more http://h/p", span(text, links[0]) + " " + links[0].getURL());
	}

	/**
	 * Returns the part of the text that a span covers, for example "Tom" for the first size span.
	 */
	private static String span(Spanned text, Object span) {
		return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
	}
}
