package com.renvivex.ui.imagepick;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
