/*
 * Decodes a JSON body into the type given at construction, using F.getGson(). The Type form allows
 * generic targets such as lists.
 */
package com.renvivex.network.decoder;

import com.renvivex.utils.F;

import java.lang.reflect.Type;

public class GsonDecoder<T> {
	private final Type type;

	public GsonDecoder(Class<T> clazz) {
		this.type = clazz;
	}

	public GsonDecoder(Type type) {
		this.type = type;
	}

	/**
	 * @return 空body时返回null
	 */
	public T decode(String body) {
		if (body == null || body.isEmpty()) {
			return null;
		}
		return F.getGson().fromJson(body, type);
	}
}
