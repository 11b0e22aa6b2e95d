package com.renvivex.module.user.runtimecache;

import com.renvivex.runtimecache.RuntimeCacheItem;

/**
 * A runtime cache item mirrored to the server setting named by getSyncName(). The last sync time
 * starts at 0, so the first read fetches.
 */
public abstract class SyncedRuntimeCacheItem extends RuntimeCacheItem {
    private long lastSyncTime = 0;

    public abstract String getSyncName();

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }
}
