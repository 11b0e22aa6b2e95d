/*
 * Static holder for shared services. initStoreService creates a QiniuService pointed at the host
 * from Global, and getStoreService returns null until that has run.
 */
package com.fenrilio.medicalnote.utils;

import com.renvivex.applicationutils.Global;
import com.renvivex.cloudstorage.StoreService;
import com.renvivex.cloudstorage.qiniu.QiniuService;
import com.renvivex.pushservice.PushService;
import com.renvivex.runtimecache.RuntimeCache;

public class ProjectGlobal {

    private static PushService pushService;
    private static StoreService storeService;
    private static RuntimeCache locationRuntimeCache;

    /**
     * Each call replaces any earlier instance.
     */
    public static void initStoreService() {
        storeService = new QiniuService(Global.getServerHost());
    }

    public static StoreService getStoreService() {
        return storeService;
    }
}
