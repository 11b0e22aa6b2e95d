/*
 * Holds one image's path and whether it is selected, which is false by default.
 */
package com.renvivex.ui.imagepick;

public class ImageEntity {
    public boolean isSelected = false;
    public String path;
}
