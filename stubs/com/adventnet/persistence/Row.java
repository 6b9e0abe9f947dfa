// Stand-in for the host's row: column values of one table row, by case-insensitive column name.
package com.adventnet.persistence;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Row {
	private final String tableName;
	private final Map<String, Object> values = new LinkedHashMap<>();
	/** Values as read from the database; null for a row not read from the database. */
	Map<String, Object> original;

	public Row(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public Object get(String columnName) {
		return values.get(columnName.toUpperCase());
	}

	public void set(String columnName, Object value) {
		values.put(columnName.toUpperCase(), value);
	}

	public Long getLong(String columnName) {
		Object v = get(columnName);
		if (v == null || v instanceof Long) {
			return (Long) v;
		}
		return v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString().trim());
	}

	public String getString(String columnName) {
		Object v = get(columnName);
		return v == null ? null : v.toString();
	}

	public Boolean getBoolean(String columnName) {
		Object v = get(columnName);
		if (v == null || v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).intValue() != 0;
		}
		return "true".equalsIgnoreCase(v.toString().trim()) || "1".equals(v.toString().trim());
	}

	public Timestamp getTimestamp(String columnName) {
		Object v = get(columnName);
		if (v == null || v instanceof Timestamp) {
			return (Timestamp) v;
		}
		if (v instanceof java.util.Date) {
			return new Timestamp(((java.util.Date) v).getTime());
		}
		if (v instanceof Number) {
			return new Timestamp(((Number) v).longValue());
		}
		return Timestamp.valueOf(v.toString().trim());
	}

	/** The names (upper case) of the columns that hold a value or were set. */
	public List<String> getColumns() {
		return new ArrayList<>(values.keySet());
	}

	Map<String, Object> values() {
		return values;
	}

	@Override
	public String toString() {
		return tableName + values;
	}
}
