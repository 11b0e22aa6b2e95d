/*
 * Builds an image URL by formatting a path into a template that is chosen once, at class load,
 * from the medicalnote.server system property.
 */
package com.fenrilio.medicalnote.utils;

public final class QiniuPath {
    /**
     * The property is read only during class initialization, so setting it later has no effect.
     */
    private static final String QiniuTpl = System.getProperty("medicalnote.server") == null ? "http://images.example/%s" : System.getProperty("medicalnote.server") + "/images/%s";

    public static String getQiniuPath(String imagePath) {
        return String.format(QiniuTpl, imagePath);
    }
}
