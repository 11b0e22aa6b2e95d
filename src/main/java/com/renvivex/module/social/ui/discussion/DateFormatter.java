package com.renvivex.module.social.ui.discussion;

/**
 * Turns a Unix time in seconds into the text shown beside comments and replies.
 */
public interface DateFormatter {
    String format(int timestamp);
}
