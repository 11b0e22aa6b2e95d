package com.renvivex.widget.webview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's WebView, used from layouts.
 */
public class WebView extends android.webkit.WebView {

    public WebView(Context context) {
        super(context);
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Lets desktop Chrome inspect the app's web views.
     */
    public static void setDebug(boolean debug) {
        setWebContentsDebuggingEnabled(debug);
    }
}
