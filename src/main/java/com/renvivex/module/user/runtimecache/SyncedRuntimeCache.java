/*
 * Mirrors user settings held on the server into a local RuntimeCache whose entries are keyed by
 * item class. Registered items map each server attribute name to a typed item. sync and getValue
 * pull values down and decode them. setValue, reset and resetAll encode values and push them up,
 * and they touch the local cache only after the server call succeeds. Each local write stamps the
 * item's last sync time, and getValue compares that time with syncLimitTime to decide whether to
 * start a background refresh.
 */
package com.renvivex.module.user.runtimecache;

import android.content.Context;

import com.renvivex.log.L;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.entity.Setting;
import com.renvivex.runtimecache.RuntimeCache;
import com.renvivex.runtimecache.RuntimeCacheItem;

import java.util.Hashtable;
import java.util.List;
import java.util.Observer;

/**
 * Runtime cache whose values are kept in sync with the user's settings on the server.
 */
public class SyncedRuntimeCache {
    private static final String TAG = SyncedRuntimeCache.class.getName();

    private RuntimeCache runtimeCache;

    /**
     * Holds one instance per registered item, keyed by its sync name, so that a server attribute
     * string leads back to the item that knows its class and data type. If two classes register
     * under the same sync name, only the later one is kept.
     */
    private Hashtable<String, SyncedRuntimeCacheItem> keyItems = new Hashtable<String, SyncedRuntimeCacheItem>();

    /**
     * Staleness threshold in milliseconds, compared with the time since an item's last sync; the
     * default of 30000 is 30 seconds.
     */
    private int syncLimitTime = 30000;

    public SyncedRuntimeCache(Context context, String name) {
        this.runtimeCache = new RuntimeCache(context, name);
    }

    public int getSyncLimitTime() {
        return syncLimitTime;
    }

    public void setSyncLimitTime(int syncLimitTime) {
        this.syncLimitTime = syncLimitTime;
    }

    /**
     * Instantiates the class through its no-argument constructor only to read its sync name. If
     * instantiation fails, the error is logged and nothing is registered, but this is still
     * returned so that calls can be chained.
     */
    public SyncedRuntimeCache register(Class<? extends SyncedRuntimeCacheItem> key) {
        try {
            final SyncedRuntimeCacheItem item = key.newInstance();
            keyItems.put(item.getSyncName(), item);
        } catch (InstantiationException e) {
            L.e(TAG, "", e);
        } catch (IllegalAccessException e) {
            L.e(TAG, "", e);
        }

        return this;
    }

    /**
     * Fetches all settings from the server. For each attribute that has a registered item, it
     * decodes the string by that item's data type, stores the value under the item's class and
     * stamps the sync time. Attributes with no registered item are ignored.
     */
    public synchronized void sync() {
        UserModule.getSettings(new ModuleHandler<List<Setting>>() {
            @Override
            public void onSuccess(List<Setting> entity) {
                for (Setting setting : entity) {
                    if (keyItems.containsKey(setting.getAttr())) {
                        final SyncedRuntimeCacheItem keyItem = keyItems.get(setting.getAttr());
                        // The runtime cache is keyed by class, so the value lands in the cache's
                        // own item and not in the instance held in keyItems.
                        Class key = keyItem.getClass();
                        Object value = decodeSetting(keyItem, setting.getValue());

                        runtimeCache.setValue(key, value);
                        ((SyncedRuntimeCacheItem) runtimeCache.getItem(key)).setLastSyncTime(System.currentTimeMillis());
                    }
                }
            }

            @Override
            public void onFailure(int code, String message) {
                L.e(TAG, String.format("code: %d\tmessage: %s", code, message));
            }

            @Override
            public void onException(Exception exception) {
                L.e(TAG, String.format("exception: %s", exception.getMessage()));
            }
        });
    }

    /**
     * Encodes the value with a fresh instance of the class and sends it to the server. The local
     * cache changes only in the success callback, so a failed request leaves the old value in
     * place. A result of true means only that the request was issued; false means the class could
     * not be instantiated.
     */
    public synchronized boolean setValue(final Class<? extends SyncedRuntimeCacheItem> key, final Object value) {
        SyncedRuntimeCacheItem item = null;
        try {
            item = key.newInstance();
        } catch (InstantiationException e) {
            L.e(TAG, "", e);
        } catch (IllegalAccessException e) {
            L.e(TAG, "", e);
        }

        boolean sent = false;

        if (item != null) {
            sent = true;

            final String attr = item.getSyncName();
            final String val = encodeSetting(item, value);
            UserModule.setSetting(attr, val, new ModuleHandler() {
                @Override
                public void onSuccess(Object entity) {
                    runtimeCache.setValue(key, value);
                    ((SyncedRuntimeCacheItem) runtimeCache.getItem(key)).setLastSyncTime(System.currentTimeMillis());
                }

                @Override
                public void onFailure(int code, String message) {
                    L.e(TAG, String.format("code: %d\tmessage: %s", code, message));
                }

                @Override
                public void onException(Exception exception) {
                    L.e(TAG, String.format("exception: %s", exception.getMessage()));
                }
            });
        }

        return sent;
    }

    /**
     * Returns whatever the local cache holds at the moment of the call. If more than syncLimitTime
     * ms have passed since the last sync (for example 45000 ms against the default 30000), it also
     * starts a server fetch. The fetched value becomes visible only to later calls. That value is
     * decoded with the item registered under the returned attribute, so the key must have been
     * registered first.
     */
    public Object getValue(final Class<? extends SyncedRuntimeCacheItem> key) {
        final SyncedRuntimeCacheItem syncedRuntimeCacheItem = (SyncedRuntimeCacheItem)runtimeCache.getItem(key);

        if (System.currentTimeMillis() - syncedRuntimeCacheItem.getLastSyncTime() > syncLimitTime) {
            UserModule.getSetting(syncedRuntimeCacheItem.getSyncName(), new ModuleHandler<Setting>() {
                @Override
                public void onSuccess(Setting entity) {
                    final RuntimeCacheItem keyItem = keyItems.get(entity.getAttr());
                    Object value = decodeSetting(keyItem, entity.getValue());

                    runtimeCache.setValue(key, value);
                    ((SyncedRuntimeCacheItem) runtimeCache.getItem(key)).setLastSyncTime(System.currentTimeMillis());
                }

                @Override
                public void onFailure(int code, String message) {
                    L.e(TAG, String.format("code: %d\tmessage: %s", code, message));
                }

                @Override
                public void onException(Exception exception) {
                    L.e(TAG, String.format("exception: %s", exception.getMessage()));
                }
            });
        }

        return runtimeCache.getValue(key);
    }

    /**
     * Works like setValue but sends the item's encoded default value, and on success resets the
     * key in the local cache instead of storing a value.
     */
    public synchronized boolean reset(final Class<? extends SyncedRuntimeCacheItem> key) {
        SyncedRuntimeCacheItem item = null;
        try {
            item = key.newInstance();
        } catch (InstantiationException e) {
            L.e(TAG, "", e);
        } catch (IllegalAccessException e) {
            L.e(TAG, "", e);
        }

        boolean sent = false;

        if (item != null) {
            sent = true;
            final String attr = item.getSyncName();
            final String val = encodeSetting(item, item.getDefaultValue());
            UserModule.setSetting(attr, val, new ModuleHandler() {
                @Override
                public void onSuccess(Object entity) {
                    runtimeCache.reset(key);
                    ((SyncedRuntimeCacheItem) runtimeCache.getItem(key)).setLastSyncTime(System.currentTimeMillis());
                }

                @Override
                public void onFailure(int code, String message) {
                    L.e(TAG, String.format("code: %d\tmessage: %s", code, message));
                }

                @Override
                public void onException(Exception exception) {
                    L.e(TAG, String.format("exception: %s", exception.getMessage()));
                }
            });
        }

        return sent;
    }

    /**
     * Reads all settings and rewrites the value of each registered one to its encoded default. It
     * then sends the whole list back, so unregistered settings go back with their current values.
     * The local cache is reset only after this second call succeeds, and true is returned whatever
     * either call's outcome.
     */
    public synchronized boolean resetAll() {
        UserModule.getSettings(new ModuleHandler<List<Setting>>() {
            @Override
            public void onSuccess(List<Setting> entity) {
                for (Setting setting : entity) {
                    SyncedRuntimeCacheItem keyItem = keyItems.get(setting.getAttr());
                    // settings without a registered item are left unchanged
                    if (keyItem == null) {
                        continue;
                    }
                    setting.setValue(encodeSetting(keyItem, keyItem.getDefaultValue()));
                }

                UserModule.setSettings(entity, new ModuleHandler() {
                    @Override
                    public void onSuccess(Object entity) {
                        runtimeCache.resetAll();
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        L.e(TAG, String.format("code: %d\tmessage: %s", code, message));
                    }

                    @Override
                    public void onException(Exception exception) {
                        L.e(TAG, String.format("exception: %s", exception.getMessage()));
                    }
                });
            }

            @Override
            public void onFailure(int code, String message) {
                L.e(TAG, String.format("code: %d\tmessage: %s", code, message));
            }

            @Override
            public void onException(Exception exception) {
                L.e(TAG, String.format("exception: %s", exception.getMessage()));
            }
        });

        return true;
    }

    public synchronized boolean addObserver(Class<? extends RuntimeCacheItem> key, Observer observer) {
        return runtimeCache.addObserver(key, observer);
    }

    public synchronized boolean deleteObserver(Class<? extends RuntimeCacheItem> key, Observer observer) {
        return runtimeCache.deleteObserver(key, observer);
    }

    // data types: 1 boolean, 2 float, 3 int, 4 long, 5 string, 6 object
    private Object decodeSetting(RuntimeCacheItem item, String value) {
        // Turns a server string into a typed value. Type 1 gives true only for exactly "1", and
        // types 2 to 4 parse numbers: "42" with type 3 gives Integer 42, and malformed text throws
        // NumberFormatException. Type 6 delegates to the item's decode, and any other type returns
        // the string unchanged.
        int dataType = item.getDataType();
        return (dataType == 1) ? value.equals("1") :
                (dataType == 2) ? Float.parseFloat(value) :
                        (dataType == 3) ? Integer.parseInt(value) :
                                (dataType == 4) ? Long.parseLong(value) :
                                        (dataType == 5) ? value :
                                                (dataType == 6) ? item.decode(value) : value;
    }

    /**
     * Inverse of decodeSetting: booleans become "1" or "0", and types 2 to 5 use toString, so
     * Float 1.5 gives "1.5", which parseFloat reads back. Type 6 uses the item's encode, and
     * unknown types fall back to toString. A null value with any type other than 6 throws
     * NullPointerException.
     */
    private String encodeSetting(RuntimeCacheItem item, Object value) {
        String val = null;

        int dataType = item.getDataType();
        if (dataType == 1) {
            val = (Boolean) value ? "1" : "0";
        } else if (dataType == 2 || dataType == 3 ||
                dataType == 4 || dataType == 5) {
            val = value.toString();
        } else if (dataType == 6) {
            val = item.encode(value);
        } else {
            val = value.toString();
        }

        return val;
    }
}
