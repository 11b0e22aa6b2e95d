/*
 * Appends a width-by-height thumbnail query to the url; for example, 100 and 80 give
 * "?imageMogr2/thumbnail/!100x80r".
 */
package com.renvivex.ui.glide;

public class PreProcessTypeDefaultQiniu implements PreProcessType {
    public PreProcessTypeDefaultQiniu(){

    }

    @Override
    public String processUrl(String url, int width, int height) {
        return String.format("%s?imageMogr2/thumbnail/!%dx%dr", url, width, height);
    }
}
