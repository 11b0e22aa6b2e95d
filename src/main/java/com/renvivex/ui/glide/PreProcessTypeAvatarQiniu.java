/*
 * Appends image-processing parameters to a url: a width-by-height thumbnail, centered gravity,
 * then a crop to the same size.
 */
package com.renvivex.ui.glide;

public class PreProcessTypeAvatarQiniu implements PreProcessType {
    public PreProcessTypeAvatarQiniu() {

    }

    @Override
    public String processUrl(String url, int width, int height) {
        return String.format("%s?imageMogr2/thumbnail/!%dx%dr/gravity/Center/crop/%dx%d",
                url, width, height, width, height);
    }
}
