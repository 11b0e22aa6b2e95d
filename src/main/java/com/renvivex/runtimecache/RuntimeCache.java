/*
 * Keeps item values in a Store that every RuntimeCache opened with the same name shares, keyed by
 * the item's class. getValue first looks in memory, then, for saved items, reads SharedPreferences
 * under the class name according to the item's data type; otherwise it returns the item's default.
 * setValue writes to memory and, for saved items, to the preferences. Observers are notified after
 * the store lock is released, so they run without holding it.
 */
package com.renvivex.runtimecache;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvivex.log.L;

import java.util.HashMap;
import java.util.Map;
import java.util.Observer;

/**
 * 运行时缓存. 同名的RuntimeCache共享同一份数据; isSave的项保存在同名SharedPreferences中, isNotify的项变化时通知观察者
 */
public class RuntimeCache {
	private static final String TAG = RuntimeCache.class.getName();

	/**
	 * Guarded by its own lock; each Store is then guarded by itself.
	 */
	private static final Map<String, Store> stores = new HashMap<String, Store>();

	private static class Store {
		SharedPreferences preferences;
		/**
		 * One item instance per class, created on first use by getItem. Observers live on that
		 * instance, so they survive value changes, reset and resetAll.
		 */
		Map<Class, RuntimeCacheItem> items = new HashMap<Class, RuntimeCacheItem>();
		/**
		 * Holds values already loaded or set. A key present with a null value is a real null, and
		 * it stops getValue from reading the preferences again.
		 */
		Map<Class, Object> values = new HashMap<Class, Object>();
	}

	private final Store store;

	public RuntimeCache(Context context, String name) {
		SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
		synchronized (stores) {
			Store s = stores.get(name);
			// 新的Application(测试时同一进程会先后创建多个)从它自己的SharedPreferences开始
			if (s == null || s.preferences != preferences) {
				s = new Store();
				s.preferences = preferences;
				stores.put(name, s);
			}
			store = s;
		}
	}

	public RuntimeCacheItem getItem(Class<? extends RuntimeCacheItem> key) {
		synchronized (store) {
			RuntimeCacheItem item = store.items.get(key);
			if (item == null) {
				try {
					// Needs an accessible no-argument constructor; without one the error is logged
					// and null is returned.
					item = key.newInstance();
				} catch (Exception e) {
					L.e(TAG, "", e);
					return null;
				}
				store.items.put(key, item);
			}
			return item;
		}
	}

	public Object getValue(Class<? extends RuntimeCacheItem> key) {
		synchronized (store) {
			if (store.values.containsKey(key)) {
				return store.values.get(key);
			}
			RuntimeCacheItem item = getItem(key);
			SharedPreferences sp = store.preferences;
			String k = key.getName();
			// A saved value is read only when its key exists, so unsaved items and missing keys
			// give the default, which is not cached.
			if (!item.isSave() || !sp.contains(k)) {
				return item.getDefaultValue();
			}
			Object value;
			switch (item.getDataType()) {
				// Type codes follow RuntimeCacheItem, e.g. an item of type 3 is read with getInt.
				// The fallback arguments are never used, because the key is known to exist.
				case 1: value = sp.getBoolean(k, false); break;
				case 2: value = sp.getFloat(k, 0); break;
				case 3: value = sp.getInt(k, 0); break;
				case 4: value = sp.getLong(k, 0); break;
				case 5: value = sp.getString(k, null); break;
				default: value = item.decode(sp.getString(k, null));
			}
			// Only values read from the preferences are cached; defaults are asked for again on
			// each call.
			store.values.put(key, value);
			return value;
		}
	}

	public boolean setValue(Class<? extends RuntimeCacheItem> key, Object value) {
		RuntimeCacheItem item;
		synchronized (store) {
			item = getItem(key);
			// Stored in memory even for unsaved items, so the value lasts for the life of the
			// shared Store.
			store.values.put(key, value);
			if (item.isSave()) {
				SharedPreferences.Editor editor = store.preferences.edit();
				String k = key.getName();
				// A null removes the key, so a later Store over the same preferences finds no key
				// and falls back to the default.
				if (value == null) {
					editor.remove(k);
				} else {
					switch (item.getDataType()) {
						case 1: editor.putBoolean(k, (Boolean) value); break;
						// Numbers are narrowed on save. A Double 2.5 set on a type-3 item is saved
						// as int 2, while getValue keeps returning 2.5 from memory.
						case 2: editor.putFloat(k, ((Number) value).floatValue()); break;
						case 3: editor.putInt(k, ((Number) value).intValue()); break;
						case 4: editor.putLong(k, ((Number) value).longValue()); break;
						case 5: editor.putString(k, value.toString()); break;
						default: editor.putString(k, item.encode(value));
					}
				}
				// apply writes in the background, so later reads in this process rely on the
				// in-memory value.
				editor.apply();
			}
		}
		if (item.isNotify()) {
			item.notifyChanged(value);
		}
		return true;
	}

	public boolean reset(Class<? extends RuntimeCacheItem> key) {
		RuntimeCacheItem item;
		synchronized (store) {
			item = getItem(key);
			store.values.remove(key);
			// Removes the saved key even for an unsaved item. Observers are then told the default,
			// not null.
			store.preferences.edit().remove(key.getName()).apply();
		}
		if (item.isNotify()) {
			item.notifyChanged(item.getDefaultValue());
		}
		return true;
	}

	public boolean resetAll() {
		RuntimeCacheItem[] items;
		synchronized (store) {
			store.values.clear();
			// Clears every key in the named preferences, not only the ones this cache wrote.
			store.preferences.edit().clear().apply();
			// Copies the items under the lock so the notification loop can run after it without
			// the map changing underneath.
			items = store.items.values().toArray(new RuntimeCacheItem[0]);
		}
		for (RuntimeCacheItem item : items) {
			if (item.isNotify()) {
				item.notifyChanged(item.getDefaultValue());
			}
		}
		return true;
	}

	public boolean addObserver(Class<? extends RuntimeCacheItem> key, Observer observer) {
		RuntimeCacheItem item = getItem(key);
		// Comparing counts shows whether the observer was new. Observable skips an observer
		// already added, so the method then returns false.
		int count = item.countObservers();
		item.addObserver(observer);
		return item.countObservers() > count;
	}

	public boolean deleteObserver(Class<? extends RuntimeCacheItem> key, Observer observer) {
		RuntimeCacheItem item = getItem(key);
		int count = item.countObservers();
		item.deleteObserver(observer);
		// False when the observer was not registered.
		return item.countObservers() < count;
	}
}
