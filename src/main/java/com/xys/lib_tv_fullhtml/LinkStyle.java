/*
 * Lets a caller set the paint that each TextViewForFullHtml link draws with.
 */
package com.xys.lib_tv_fullhtml;

import android.text.TextPaint;

/**
 * 链接样式
 */
public interface LinkStyle {
    void updateDrawState(TextPaint ds);
}
