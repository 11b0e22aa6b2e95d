/*
 * Declares a cache entry for a User object with a null default and data type 6 (an object stored
 * as JSON), and with isSave true and isNotify false. Its decode and encode convert between JSON
 * text and a User using the Gson returned by F.getGson().
 */
package com.renvivex.module.user.cache;

import com.renvivex.module.user.entity.User;
import com.renvivex.runtimecache.RuntimeCacheItem;
import com.renvivex.utils.F;

public class UserCache extends RuntimeCacheItem {
    @Override
    public Object getDefaultValue() {
        return null;
    }

    @Override
    public int getDataType() {
        // object, stored as JSON
        return 6;
    }

    @Override
    public boolean isSave() {
        return true;
    }

    @Override
    public boolean isNotify() {
        return false;
    }

    /**
     * Malformed JSON makes Gson's fromJson throw JsonSyntaxException.
     */
    @Override
    public Object decode(String svalue) {
        return F.getGson().fromJson(svalue, User.class);
    }

    @Override
    public String encode(Object ovalue) {
        return F.getGson().toJson(ovalue);
    }
}
