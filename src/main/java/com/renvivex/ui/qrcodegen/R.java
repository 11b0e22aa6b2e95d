package com.renvivex.ui.qrcodegen;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class layout {
        public static final int cbs_qrcodegen_main=0x7f040048;
    }
}
