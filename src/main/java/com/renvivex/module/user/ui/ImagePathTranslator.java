package com.renvivex.module.user.ui;

/**
 * Turns the stored avatar / home image keys into loadable paths.
 */
public interface ImagePathTranslator {
    String avatarPath(String path);

    String homeImagePath(String path);
}
