package com.renvivex.module.social.ui.discussion;

/**
 * Turns a stored avatar key into a loadable path.
 */
public interface ImagePathTranslator {
    String avatarPath(String path);
}
