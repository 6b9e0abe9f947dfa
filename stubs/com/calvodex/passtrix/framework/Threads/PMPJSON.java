// Stand-in for the host's job properties holder: named values handed to a background job.
package com.calvodex.passtrix.framework.Threads;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PMPJSON {
	private final Map<String, Object> values = new LinkedHashMap<>();

	public PMPJSON put(String key, String value) {
		values.put(key, value);
		return this;
	}

	public PMPJSON put(String key, Long value) {
		values.put(key, value);
		return this;
	}

	/** Kept as a growable copy: the caller may add to it later through getArrayList. */
	public PMPJSON put(String key, List<String> value) {
		values.put(key, value == null ? null : new ArrayList<>(value));
		return this;
	}

	public PMPJSON putArrayList(String key, ArrayList<String> value) {
		return put(key, value);
	}

	public String getString(String key) {
		Object value = values.get(key);
		return value == null ? null : value.toString();
	}

	public Long getLong(String key) {
		Object value = values.get(key);
		return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
	}

	/** The stored list itself (changes to it are kept). */
	@SuppressWarnings("unchecked")
	public <T> List<T> getArrayList(String key, Class<T> type) {
		return (List<T>) values.get(key);
	}
}
