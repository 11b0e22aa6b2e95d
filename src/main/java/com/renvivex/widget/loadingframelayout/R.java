package com.renvivex.widget.loadingframelayout;

public final class R {

    public static final class attr {
        public static final int maskColor = 0x7f010048;
        public static final int loadingIcon = 0x7f010049;
    }

    public static final class color {
        public static final int cbs_loadingframelayout_maskcolor = 0x7f0d003b;
    }

    public static final class anim {
        public static final int cbs_loadingframelayout_loading = 0x7f050011;
    }

    public static final class drawable {
        public static final int cbs_loadingframelayout_loading = 0x7f02007b;
    }

    public static final class styleable {
        /**
         * Attributes that can be used with a LoadingFrameLayout.
         * <p>Includes the following attributes:</p>
         * <table><colgroup><col width="25%" /><col width="75%" /></colgroup>
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #LoadingFrameLayout_loadingIcon com.renvivex.widget.loadingframelayout:loadingIcon}</code></td><td></td></tr>
         * <tr><td><code>{@link #LoadingFrameLayout_maskColor com.renvivex.widget.loadingframelayout:maskColor}</code></td><td></td></tr>
         * </table>
         *
         * @see #LoadingFrameLayout_loadingIcon
         * @see #LoadingFrameLayout_maskColor
         */
        public static final int[] LoadingFrameLayout = {
                0x7f010048, 0x7f010049
        };
        /**
         * <p>This symbol is the offset where the
         * {@link com.renvivex.widget.loadingframelayout.R.attr#loadingIcon}
         * attribute's value can be found in the {@link #LoadingFrameLayout} array.
         */
        public static final int LoadingFrameLayout_loadingIcon = 1;
        /**
         * <p>This symbol is the offset where the
         * {@link com.renvivex.widget.loadingframelayout.R.attr#maskColor}
         * attribute's value can be found in the {@link #LoadingFrameLayout} array.
         */
        public static final int LoadingFrameLayout_maskColor = 0;
    }

}
