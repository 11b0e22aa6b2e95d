/*
 * Shows HTML with per-font pixel sizes and styled links, in two passes. loadContent first rewrites
 * each sized font tag to add an inner fontsize marker and records its size in opening order.
 * Html.fromHtml then calls SizeTagHandler, which takes those sizes in the same order and spans
 * each marker's text with AbsoluteSizeSpan. Afterwards every URLSpan is swapped for a
 * StyledURLSpan, which asks linkStyle for its paint.
 */
package com.xys.lib_tv_fullhtml;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 显示 HTML 的 TextView。Besides what Html.fromHtml shows, it honours the size attribute of
 * font tags as a size in px, e.g. {@code <font color=-16776961 size=28>name</font>}, and styles
 * links with a LinkStyle.
 */
public class TextViewForFullHtml extends TextView {

    /**
     * Group 1 holds the slash of a closing tag and group 2 the attributes; the \b keeps tags such
     * as <fonts> out.
     */
    private static final Pattern FONT_TAG = Pattern.compile("<(/?)font\\b([^>]*)>", Pattern.CASE_INSENSITIVE);

    /**
     * Only plain digits match, so a relative size like +2 leaves the tag untouched.
     */
    private static final Pattern SIZE_ATTR = Pattern.compile("\\s*size\\s*=\\s*[\"']?(\\d+)[\"']?", Pattern.CASE_INSENSITIVE);

    /**
     * Marks the text of a sized font tag for the tag handler.
     */
    private static final String SIZE_TAG = "fontsize";

    private LinkStyle linkStyle = new DefaultLinkStyle();

    public TextViewForFullHtml(Context context) {
        super(context);
    }

    public TextViewForFullHtml(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewForFullHtml(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void loadContent(String html) {
        // Html ignores a font's size, so each sized font gets an inner SIZE_TAG whose size the
        // handler takes from the list, in the order the tags open.
        List<Integer> sizes = new ArrayList<Integer>();
        // One flag per open font records whether it got a marker, so each close knows what to
        // emit. For <font size=28><font color=red>x</font></font>, the first close pops false and
        // stays as it is; the second pops true and becomes </fontsize></font>.
        Deque<Boolean> sized = new ArrayDeque<Boolean>();
        // StringBuffer is used because Matcher's appendReplacement and appendTail take one.
        StringBuffer marked = new StringBuffer();
        Matcher tag = FONT_TAG.matcher(html);
        while (tag.find()) {
            String replacement = tag.group();
            if (tag.group(1).isEmpty()) {
                Matcher size = SIZE_ATTR.matcher(tag.group(2));
                sized.push(size.find());
                if (sized.peek()) {
                    sizes.add(Integer.valueOf(size.group(1)));
                    // The size attribute is cut from the attributes and the marker is added: <font
                    // color=-16776961 size=28> becomes <font color=-16776961><fontsize>, and 28 is
                    // recorded.
                    replacement = "<font" + size.replaceFirst("") + "><" + SIZE_TAG + ">";
                }
            } else if (!sized.isEmpty() && sized.pop()) {
                replacement = "</" + SIZE_TAG + "></font>";
            }
            // quoteReplacement keeps any $ or backslash in the tag text literal.
            tag.appendReplacement(marked, Matcher.quoteReplacement(replacement));
        }
        tag.appendTail(marked);

        SpannableStringBuilder text = new SpannableStringBuilder(
                Html.fromHtml(marked.toString(), null, new SizeTagHandler(sizes)));
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        for (URLSpan link : links) {
            int start = text.getSpanStart(link);
            int end = text.getSpanEnd(link);
            // The old link span is removed before the styled one is set over the same range.
            text.removeSpan(link);
            text.setSpan(new StyledURLSpan(link.getURL()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Links respond to taps only with LinkMovementMethod, so it is set when at least one link
        // exists.
        if (links.length > 0) {
            setMovementMethod(LinkMovementMethod.getInstance());
        }
        setText(text);
    }

    private static class SizeTagHandler implements Html.TagHandler {

        private final List<Integer> sizes;
        /**
         * Index of the next size to hand out. It lines up because the markers open in the same
         * order in which their sizes were recorded.
         */
        private int next = 0;
        private final Deque<int[]> open = new ArrayDeque<int[]>();

        SizeTagHandler(List<Integer> sizes) {
            this.sizes = sizes;
        }

        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
            if (!SIZE_TAG.equalsIgnoreCase(tag)) {
                return;
            }
            if (opening) {
                // Stores where the marker's text starts, and its size, until the close arrives.
                open.push(new int[]{output.length(), sizes.get(next++)});
            } else if (!open.isEmpty()) {
                int[] start = open.pop();
                // The span covers all text emitted between the marker's open and close.
                output.setSpan(new AbsoluteSizeSpan(start[1]), start[0], output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * The class is inner rather than static so each span reads the view's current linkStyle when
     * it draws.
     */
    private class StyledURLSpan extends URLSpan {

        StyledURLSpan(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            linkStyle.updateDrawState(ds);
        }
    }
}
