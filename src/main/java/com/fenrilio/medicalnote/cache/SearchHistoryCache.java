/*
 * Runtime cache entry holding a list of strings. It starts as an empty ArrayList, is persisted
 * (isSave) without change notifications (isNotify), and is stored as JSON text through Gson; for
 * example ["a","b"] decodes back to a List<String>.
 */
package com.fenrilio.medicalnote.cache;

import com.renvivex.runtimecache.RuntimeCacheItem;
import com.renvivex.utils.F;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description 搜索历史
 */
public class SearchHistoryCache  extends RuntimeCacheItem {
    @Override
    public Object getDefaultValue() {
        return new ArrayList<String>();
    }

    @Override
    public int getDataType() {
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
    @Override
    public Object decode(String svalue) {
        return F.getGson().fromJson(svalue, new TypeToken<List<String>>() {}.getType());
    }
    @Override
    public String encode(Object ovalue) {
        return F.getGson().toJson(ovalue);
    }
}
