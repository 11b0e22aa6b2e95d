package com.renvivex.widget.nospacetextview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Only the two-argument constructor, used by XML inflation, trims extra line spacing from the
 * bottom padding, and only below SDK 20.
 */
public class NoSpaceTextView extends TextView {

    public NoSpaceTextView(Context context) {
        super(context);
    }

    /**
     * getLineSpacingExtra exists only from API 16 onward.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public NoSpaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Older platforms add the extra line spacing below the last line; trim it from the bottom padding
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), (int) (getPaddingBottom() - getLineSpacingExtra()));
        }
    }

    public NoSpaceTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
