/*
 * Shared base for the request-driven user operations. Each subclass gets the context, a runtime
 * cache under UserModule's cache name, and a clone of the global HTTP client with UserModule's
 * debug flag, and implements start to send its request.
 */
package com.renvivex.module.user.usermodule;

import android.content.Context;

import com.renvivex.applicationutils.Global;
import com.renvivex.module.user.UserModule;
import com.renvivex.network.HttpClient;
import com.renvivex.runtimecache.RuntimeCache;

public abstract class ModuleBase {
    protected Context context;
    protected RuntimeCache runtimeCache;
    protected HttpClient httpClient;

    public ModuleBase(Context context) {
        this.context = context;
        this.runtimeCache = new RuntimeCache(context, UserModule.RuntimeCacheName);
        this.httpClient = Global.getHttpClient().clone();
        this.httpClient.setDebug(UserModule.isDebug());
    }

    public abstract void start();
}
