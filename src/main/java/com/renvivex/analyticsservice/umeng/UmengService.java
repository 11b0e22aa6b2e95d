package com.renvivex.analyticsservice.umeng;

import android.content.Context;

/**
 * Analytics. It keeps its settings and sends nothing.
 */
public class UmengService {

    private Context context;

    private boolean debug = false;

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
