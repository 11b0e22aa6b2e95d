package com.renvivex.share;

/**
 * What is shared. getText is the text handed to the platform.
 */
public class ShareMessage {

    protected String content;

    public String getText() {
        return content;
    }
}
