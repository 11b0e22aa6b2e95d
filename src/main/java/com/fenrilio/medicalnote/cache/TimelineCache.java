/*
 * Runtime cache entry holding one TimelineSelection object. It defaults to null and is persisted
 * without change notifications. decode parses the stored JSON text into a TimelineSelection, and
 * encode serializes whatever object is given.
 */
package com.fenrilio.medicalnote.cache;

import com.renvivex.runtimecache.RuntimeCacheItem;
import com.renvivex.utils.F;
import com.fenrilio.medicalnote.entry.TimelineSelection;

public class TimelineCache extends RuntimeCacheItem
{
    @Override
    public Object getDefaultValue()
    {
        return null;
    }
    
    @Override
    public int getDataType()
    {
        return 6;
    }
    
    @Override
    public boolean isSave()
    {
        return true;
    }
    
    @Override
    public boolean isNotify()
    {
        return false;
    }
    
    @Override
    public Object decode(String svalue)
    {
        return F.getGson().fromJson(svalue, TimelineSelection.class);
    }
    
    @Override
    public String encode(Object ovalue)
    {
        return F.getGson().toJson(ovalue);
    }
}
