/*
 * Link styling that paints link text in the paint's own link color, underlined.
 */
package com.xys.lib_tv_fullhtml;

import android.text.TextPaint;

/**
 * 默认链接样式
 */
public class DefaultLinkStyle implements LinkStyle {
    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(ds.linkColor);
        ds.setUnderlineText(true);
    }
}
