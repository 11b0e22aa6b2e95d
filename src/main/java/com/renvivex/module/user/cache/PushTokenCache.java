/*
 * Declares a push token cache entry with the same settings as the device id entry: an empty-string
 * default, data type 5 (string), isSave true and isNotify false.
 */
package com.renvivex.module.user.cache;

import com.renvivex.runtimecache.RuntimeCacheItem;

public class PushTokenCache extends RuntimeCacheItem {
    @Override
    public Object getDefaultValue() {
        return "";
    }

    @Override
    public int getDataType() {
        // string
        return 5;
    }

    @Override
    public boolean isSave() {
        return true;
    }

    @Override
    public boolean isNotify() {
        return false;
    }

}
