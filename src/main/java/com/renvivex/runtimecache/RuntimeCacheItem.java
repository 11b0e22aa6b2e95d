/*
 * Subclasses supply the default, the stored type and the save and notify flags. decode and encode
 * pass text through unless overridden.
 */
package com.renvivex.runtimecache;

import java.util.Observable;

/**
 * 缓存项, 以子类的Class作为键. 数据类型: 1 boolean, 2 float, 3 int, 4 long, 5 string, 6 object(由encode/decode转为文本)
 */
public abstract class RuntimeCacheItem extends Observable {
	public abstract Object getDefaultValue();

	public abstract int getDataType();

	public abstract boolean isSave();

	public abstract boolean isNotify();

	public Object decode(String svalue) {
		return svalue;
	}

	public String encode(Object ovalue) {
		return ovalue == null ? null : ovalue.toString();
	}

	/**
	 * setChanged must come first, or Observable's notifyObservers sends nothing.
	 */
	void notifyChanged(Object value) {
		setChanged();
		notifyObservers(value);
	}
}
