package com.renvivex.ui.glide;

/**
 * Rewrites an image URL for the size it is shown at, e.g. to ask the image host for a thumbnail.
 */
public interface PreProcessType {

    String processUrl(String url, int width, int height);
}
